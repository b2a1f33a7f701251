/*
 * Stand-in for the small-app framework's floating window (a host program that is not rebuilt
 * here). It shows the content view, or the minimized view while minimized, in an overlay window of
 * the attributes' size, kept within their minimum and maximum.
 */
package com.sony.smallapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class SmallAppWindow {
    public enum WindowState { NORMAL, MINIMIZED, FITTED }

    public interface OnWindowStateChangeListener {
        void onWindowStateChanged(WindowState windowState);
    }

    public interface OnWindowFocusChangeListener {
        void onWindowFocusChanged(boolean hasFocus);
    }

    public static class Attributes {
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
        public int flags;
    }

    final FrameLayout frame;
    private final WindowManager windowManager;
    private View contentView;
    private View minimizedView;
    private Attributes attributes = new Attributes();
    private WindowState windowState = WindowState.NORMAL;
    private OnWindowStateChangeListener stateListener;
    private boolean shown;

    SmallAppWindow(Context context) {
        frame = new FrameLayout(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public void setAttributes(Attributes attrs) {
        attrs.width = clamp(attrs.width, attrs.minWidth, attrs.maxWidth);
        attrs.height = clamp(attrs.height, attrs.minHeight, attrs.maxHeight);
        attributes = attrs;
        if (shown) {
            windowManager.updateViewLayout(frame, layoutParams());
        }
    }

    private static int clamp(int size, int min, int max) {
        size = Math.max(size, min);
        return max > 0 ? Math.min(size, max) : size;
    }

    public WindowState getWindowState() {
        return windowState;
    }

    public void setWindowState(WindowState state) {
        windowState = state;
        showViewOfState();
        if (stateListener != null) {
            stateListener.onWindowStateChanged(state);
        }
    }

    public void setOnWindowStateChangeListener(OnWindowStateChangeListener listener) {
        stateListener = listener;
    }

    public void setOnWindowFocusChangeListener(final OnWindowFocusChangeListener listener) {
        frame.getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        listener.onWindowFocusChanged(hasFocus);
                    }
                });
    }

    @SuppressWarnings("deprecation")
    public void setBackgroundDrawable(Drawable drawable) {
        frame.setBackgroundDrawable(drawable);
    }

    void setContentView(View view) {
        frame.removeView(contentView);
        contentView = view;
        frame.addView(view, 0);
        showViewOfState();
    }

    void setMinimizedView(View view) {
        frame.removeView(minimizedView);
        minimizedView = view;
        frame.addView(view);
        showViewOfState();
    }

    private void showViewOfState() {
        boolean minimized = windowState == WindowState.MINIMIZED;
        if (contentView != null) {
            contentView.setVisibility(minimized ? View.GONE : View.VISIBLE);
        }
        if (minimizedView != null) {
            minimizedView.setVisibility(minimized ? View.VISIBLE : View.GONE);
        }
    }

    void show() {
        shown = true;
        windowManager.addView(frame, layoutParams());
    }

    void hide() {
        shown = false;
        windowManager.removeView(frame);
    }

    private WindowManager.LayoutParams layoutParams() {
        return new WindowManager.LayoutParams(attributes.width, attributes.height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT);
    }
}
