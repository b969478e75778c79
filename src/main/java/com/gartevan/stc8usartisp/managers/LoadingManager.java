/*
 * Shows and hides a loading overlay found in an Activity layout, and hides it by itself if it
 * stays visible for 15 seconds. init must be called first; until then both showLoading and
 * hideLoading do nothing.
 */
package com.gartevan.stc8usartisp.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.gartevan.stc8usartisp.R;

public class LoadingManager {

    /**
     * Auto-hide delay in milliseconds: 15000 ms is 15 s.
     */
    private static final long MAX_LOADING_TIME = 15000;

    private static LoadingManager instance;
    private LinearLayout loadingLayout;
    private Handler mainHandler;
    private Runnable timeoutRunnable;

    public static LoadingManager getInstance() {
        if (instance == null) {
            instance = new LoadingManager();
        }
        return instance;
    }

    private LoadingManager() {
        mainHandler = new Handler(Looper.getMainLooper());
        // One shared Runnable instance lets removeCallbacks cancel exactly the timeout that was
        // scheduled.
        timeoutRunnable = this::hideLoading;
    }

    public void init(Activity activity) {
        loadingLayout = activity.findViewById(R.id.loading_layout);
    }

    public void showLoading() {
        if (loadingLayout != null) {
            mainHandler.removeCallbacks(timeoutRunnable); // 清除之前的定时任务
            loadingLayout.post(() -> {
                loadingLayout.setVisibility(View.VISIBLE);
                // The timer is armed only after the overlay becomes visible, so each showLoading
                // restarts the full 15 s.
                mainHandler.postDelayed(timeoutRunnable, MAX_LOADING_TIME); // 重新设置定时任务
            });
        }
    }

    public void hideLoading() {
        if (loadingLayout != null) {
            mainHandler.removeCallbacks(timeoutRunnable); // 清除之前的定时任务
            loadingLayout.post(() -> loadingLayout.setVisibility(View.GONE));
        }
    }
}
