/*
 * Abstract AsyncTask that fixes the params, progress and result types to Object, which leaves
 * casting to subclasses.
 */
package com.dalrolia.util;

import android.os.AsyncTask;

public abstract class BaseAsyncTask extends AsyncTask<Object, Object, Object> {
}
