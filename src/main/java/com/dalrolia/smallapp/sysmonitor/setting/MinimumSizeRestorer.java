/*
 * Lowers the window's minimum size back to the default dimension after restoreWindowLength has
 * raised it to the saved length, touching only the axis that was restored.
 */
package com.dalrolia.smallapp.sysmonitor.setting;

import android.content.Context;

import com.dalrolia.smallapp.sysmonitor.R;
import com.dalrolia.util.DebugLog;
import com.sony.smallapp.SmallAppWindow;

class MinimumSizeRestorer implements Runnable {

    private final SmallAppWindow window;
    private final boolean portrait;
    private final Context context;

    MinimumSizeRestorer(final SmallAppWindow window,
            final boolean portrait, final Context context) {
        this.window = window;
        this.portrait = portrait;
        this.context = context;
    }

    @Override
    public void run() {
        // A null window or null attributes make this a no-op.
        if (window != null) {
            DebugLog.log("Restoring Minimum From Preference");
            final SmallAppWindow.Attributes attrs = window.getAttributes();
            if (attrs != null) {
                // Portrait means the vertical axis, so minHeight is reset, and otherwise minWidth;
                // the current height or width stays as it was set.
                if (portrait) {
                    attrs.minHeight = context.getResources()
                            .getDimensionPixelSize(
                                    R.dimen.default_height_portrait);
                } else {
                    attrs.minWidth = context.getResources()
                            .getDimensionPixelSize(
                                    R.dimen.default_width_landscape);
                }
                window.setAttributes(attrs);
            }
        }
    }

}
