/*
 * Loads a raw resource fully into memory by copying it through a 1 KB buffer, then decodes all of
 * the collected bytes as UTF-8 at once.
 */
package com.dalrolia.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResources {
    /**
     * The whole text of a raw resource, read as UTF-8.
     */
    public static String readRaw(Context context, int id) throws IOException {
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding only at the end keeps a multibyte character intact when its bytes are split
            // between two reads.
            return out.toString("UTF-8");
        }
    }
}
