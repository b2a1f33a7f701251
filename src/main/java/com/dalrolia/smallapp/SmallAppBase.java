/*
 * Abstract base for a small-app window that turns the window's focus and state callbacks into five
 * simpler hooks for subclasses, and gives them a low-priority worker thread plus a main-thread
 * handler for posting tasks. onCreate builds both handlers and registers this object as the
 * window's listener, so the post and remove methods must not be called before it, and onDestroy
 * stops the worker thread. The focus and state callbacks use pendingFocusRestore and windowState
 * to choose which hook to fire. The root view found from the first minimized view is the target
 * for later background color changes.
 */
package com.dalrolia.smallapp;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;

import com.dalrolia.util.DebugLog;
import com.dalrolia.R;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;

import java.util.Locale;

public abstract class SmallAppBase extends SmallApplication implements SmallAppWindow.OnWindowFocusChangeListener,
                                                                   SmallAppWindow.OnWindowStateChangeListener {
    /**
     * Root of the first minimized view, found by findRootView; while null,
     * setWindowBackgroundColor does nothing.
     */
    private View backgroundView = null;

    /**
     * Runs tasks on the HandlerThread made in onCreate; both handlers stay null until then.
     */
    private Handler workerHandler = null;
    private Handler mainHandler = null;

    private HandlerThread handlerThread;
    /**
     * Display name of the last locale seen, compared in onSmallAppConfigurationChanged to detect a
     * change.
     */
    private String displayLocale = null;

    /**
     * While pendingFocusRestore is set, focus losses are ignored and the next focus gain clears it
     * and fires onFocused.
     */
    private boolean focused, pendingFocusRestore = false;
    /**
     * State from the previous onWindowStateChanged call; null before the first one, and used to
     * tell a restore from a plain state change.
     */
    private SmallAppWindow.WindowState windowState;

    public abstract void onFitStateChanged(boolean fitState);
    public abstract void onUnfocused();
    public abstract void onFocused();
    public abstract void onMinimized();
    public abstract void onRestored();

    /**
     * On SDK API level 2 or lower, walks exactly three parents up from the view and returns that
     * ancestor; it returns null on later levels, or when a parent that is not a View is met before
     * three steps. For example, view→A→B→C gives C, while view→A→B, where B's parent is not a
     * View, gives null.
     */
    protected static View findRootView(View view) {
        View rootView = view;
    	if (SdkInfo.VERSION.API_LEVEL <= 2) {
            int i;
            for (i = 0; i < 3; i++) {
                ViewParent parent = rootView.getParent();

                if (!(parent instanceof View)) {
                    break;
                }

                rootView = (View)parent;
            }

            // i reaches 3 only when the loop ran every step without breaking.
            if (3 != i) {
            	rootView = null;
            }
        } else {
            rootView = null;
        }

    	return rootView;
    }
    
    /**
     * Returns false when there is no window.
     */
    public boolean isMinimized() {
        SmallAppWindow window = getWindow();
        return ((window != null) && (window.getWindowState() == SmallAppWindow.WindowState.MINIMIZED));
    }

    public void minimize() {
        SmallAppWindow window = getWindow();
        if (window != null) {
            window.setWindowState(SmallAppWindow.WindowState.MINIMIZED);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored so that a later configuration change can be compared against it.
        displayLocale = Locale.getDefault().getDisplayName();

        // create the main thread callbacks handler
        mainHandler = new Handler(Looper.getMainLooper());

        // The looper exists only after start, so the worker handler is created after the thread
        // starts.
        handlerThread = new HandlerThread("RemoteThread");
        handlerThread.setPriority(Thread.MIN_PRIORITY);
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());

        // Clears the restore flag as the first task the worker looper runs.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                pendingFocusRestore = false;
            }
        });

        // Without a window no listener is set, and the focus and state hooks never fire.
        SmallAppWindow window = getWindow();
        if (window != null) {
       		window.setOnWindowFocusChangeListener(this);
       		window.setOnWindowStateChangeListener(this);
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	
        if (null != handlerThread) {
            // quitSafely, available from API 18, lets messages that are already due run before
            // stopping; older versions use quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        	handlerThread = null;
        }
    }
    
    /**
     * Returns false only when the locale's display name differs from the stored one, after storing
     * the new name; any other configuration change returns true.
     */
    @Override
    public boolean onSmallAppConfigurationChanged (Configuration newConfig) {
    	// check for Locale change
        boolean result = true;
        String newLocale = newConfig.locale.getDisplayName();

        if (!newLocale.equals(displayLocale)) {
            DebugLog.log("Locale has been changed to: " + newLocale);
            displayLocale = newLocale;
            result = false;
        }

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * While a restore is pending, a focus loss is ignored and the first gain clears the flag and
     * calls onFocused. Otherwise a gain calls onFocused, and a loss calls onUnfocused unless the
     * window is minimized, since minimizing is reported through onMinimized instead.
     */
    @Override
    public void onWindowFocusChanged(final boolean isFocused) {
        DebugLog.log("SMAPP: onWindowFocusChanged " + isFocused);

        focused = isFocused;
        if (pendingFocusRestore) {
            if (isFocused) {
                pendingFocusRestore = false;
                onFocused();
            }
        } else {
            if (isFocused) {
                onFocused();
            } else if (!isMinimized()) {
                onUnfocused();
            }
        }
    }

    /**
     * Compares the new state with the previous one. Entering MINIMIZED calls onMinimized. Leaving
     * MINIMIZED calls onRestored, plus onFitStateChanged(true) when the new state is FITTED. Any
     * other change to FITTED or NORMAL reports true or false. For example, MINIMIZED to NORMAL
     * gives only onRestored, with no fit report.
     */
    @Override
    public void onWindowStateChanged(SmallAppWindow.WindowState newWindowState) {
        if (newWindowState == SmallAppWindow.WindowState.MINIMIZED) {
            onMinimized();
        } else if (windowState == SmallAppWindow.WindowState.MINIMIZED) {
            onRestored();

            if (newWindowState == SmallAppWindow.WindowState.FITTED) {
                onFitStateChanged(true);
            }
        } else if (newWindowState == SmallAppWindow.WindowState.FITTED) {
            onFitStateChanged(true);
        } else if (newWindowState == SmallAppWindow.WindowState.NORMAL) {
            onFitStateChanged(false);
        }

        // Stored last, so that the next call compares against this state.
        windowState = newWindowState;
    }

    public void removeWorkerCallbacks(Runnable runnable) {
    	workerHandler.removeCallbacks(runnable); 
    }
    
    public void removeMainCallbacks(Runnable runnable) {
    	mainHandler.removeCallbacks(runnable); 
    }
    
    /**
     * Removing first keeps at most one queued copy of the runnable, so repeated posts collapse
     * into a single run.
     */
    public void postToWorker(Runnable runnable) {
        workerHandler.removeCallbacks(runnable);
        workerHandler.post(runnable);
    }
    
    /**
     * Rescheduling the same runnable replaces its earlier delay instead of queueing a second run;
     * the delay is in milliseconds.
     */
    public void postWorkerDelayed(Runnable runnable, int delay) {
        workerHandler.removeCallbacks(runnable);
        workerHandler.postDelayed(runnable, delay);
    }

    /**
     * Same single-copy posting as postToWorker, but on the main looper.
     */
    public void postToMain(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
        mainHandler.post(runnable);
    }
    
    public void postMainDelayed(Runnable runnable, int delay) {
        mainHandler.removeCallbacks(runnable);
        mainHandler.postDelayed(runnable, delay);
    }

    /**
     * Loads the background drawable. If it is a layer list, this recolors its background_base
     * layer and sets the whole drawable on the root view; otherwise it fills the view with the
     * plain color.
     */
    @SuppressLint("NewApi")
	public void setWindowBackgroundColor(int backgroundColorArgb) {
        if (null != backgroundView) {
            Drawable drawable = getResources().getDrawable(R.drawable.smallapp_bg_drawable);

            // have layer drawable?
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layerDrawable = (LayerDrawable)drawable;
                GradientDrawable gradientDrawable
                    = (GradientDrawable)layerDrawable.findDrawableByLayerId(R.id.background_base);
                // The layer with that id must be a GradientDrawable, or the cast throws.
                gradientDrawable.setColor(backgroundColorArgb);

                // setBackground exists from API 16; older versions use setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    backgroundView.setBackground(drawable);
                } else {
                    backgroundView.setBackgroundDrawable(drawable);    
                }
            } else {
            	backgroundView.setBackgroundColor(backgroundColorArgb);
            }
        }
    }

    /**
     * Only the first minimized view passed here sets the background target; later views keep the
     * earlier root.
     */
    @Override
    public void setMinimizedView(View minimizedView) {
        super.setMinimizedView(minimizedView);
        
        if (null == backgroundView) {
           backgroundView = findRootView(minimizedView);
        }
    }

	/**
	 * Inflates with the application's own context and goes through the View overload so that the
	 * root view is captured; it falls back to the superclass only when no inflater is returned.
	 */
	@Override
    public void setMinimizedView(int layoutResourceId) {
        // inflate with this application's context
        LayoutInflater inflater = LayoutInflater.from(this);

        if (inflater != null) {
            setMinimizedView(inflater.inflate(layoutResourceId, null));
        } else {
            super.setMinimizedView(layoutResourceId);
        }
    }
}
