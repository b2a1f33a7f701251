/*
 * Stand-in for the in-app billing service (not rebuilt here). It answers unpaid: setup succeeds,
 * the inventory holds no purchase and a purchase flow fails, unless a test has marked the SKU as
 * bought through IabHelper.setBought.
 */
package com.dalrolia.util;

public class IabResult {
    private final boolean success;
    private final String message;

    public IabResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
