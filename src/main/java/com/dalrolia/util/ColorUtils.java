package com.dalrolia.util;

import android.content.res.Resources;
import android.graphics.Color;

public class ColorUtils {
    @SuppressWarnings("deprecation")
    public static int getColor(Resources res, int id) {
        return res.getColor(id);
    }

    /**
     * alpha (0..255) replaces the colour's own alpha.
     */
    public static int applyAlpha(int alpha, int color) {
        return (color & 0x00ffffff) | ((alpha & 0xff) << 24);
    }

    /**
     * The window background, transLevel as its alpha: dark behind the white text that
     * black_or_white true gives, light behind the black text otherwise.
     */
    public static int getBackgroundColor(int transLevel, boolean blackOrWhite) {
        return applyAlpha(transLevel, blackOrWhite ? Color.BLACK : Color.WHITE);
    }
}
