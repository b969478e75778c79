/*
 * Stateless static helpers for common UI chores: dimming disabled buttons, applying colour strings
 * to buttons and the status bar, toggling logo views from the session state, and showing dialogs
 * and toasts. The dialog and toast helpers first check that the activity is still usable and
 * silently return otherwise, so callers in asynchronous callbacks need not check themselves.
 * Colour arguments go through Color.parseColor, which throws IllegalArgumentException for an
 * unrecognised string.
 */
package com.gartevan.stc8usartisp.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.gartevan.stc8usartisp.R;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.services.SessionManager;

public class UIHelper {
    /**
     * 设置按钮可用状态
     * @param button 按钮
     * @param enabled true为可用，false为不可用
     */
    public static void setButtonEnabled(Button button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        // Halving the alpha makes a disabled button look disabled even when its background has no
        // disabled state of its own.
        button.setAlpha(enabled ? 1.0f : 0.5f);
    }

    /**
     * 设置按钮颜色
     * @param button 按钮
     * @param color 颜色值(如 "#FF0000" 或 "red")
     */
    public static void setButtonColor(Button button, String color) {
        if (button == null) {
            return;
        }
        // Only a null button is guarded; an unparseable colour such as "#12" throws from
        // parseColor.
        button.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * 设置窗口颜色
     * @param window 窗口
     * @param color 颜色值(如 "#FF0000" 或 "red")
     */
    public static void setWindowColor(Window window, String color) {
        // 设置状态栏颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the
        // translucent-status flag cleared, hence the two flag changes first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.parseColor(color));
    }

    /**
     * 使用默认颜色设置窗口颜色
     * @param window 窗口
     */
    public static void setWindowColor(Window window) {
        setWindowColor(window, "#2196F3");
    }

    /**
     * 更新logo的可见性
     * @param activity 调用此方法的Activity
     * @param logoView logo视图
     * @param defaultView 默认视图，与logo相反显示
     * @param besideLogoView 与logo一起显示的视图
     */
    public static void updateLogoVisibility(Activity activity,
                                            View logoView,
                                            View defaultView,
                                            View besideLogoView) {
        if (activity == null) return;


        // Starts hidden and reads the user's flag only when authenticated, so a signed-out session
        // always shows defaultView and hides logoView.
        boolean showLogo = false;

        // 检查是否登录以及是否有logo图片设置
        if (SessionManager.isAuthenticated()) {
            showLogo = SessionManager.getCurrentUser().isShowLogo();
        }

        // 设置默认图片和logo图片的可见性
        if (logoView != null) {
            // Each view argument is optional; a null one is skipped and the others are still
            // updated.
            logoView.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        }
        if (defaultView != null) {
            defaultView.setVisibility(showLogo ? View.GONE : View.VISIBLE);
        }

        // 设置另一个视图的可见性，与logoView保持一致
        if (besideLogoView != null) {
            // Kept in step with logoView, while defaultView always shows the opposite
            // state.
            besideLogoView.setVisibility(showLogo ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * 显示确认对话框
     *
     * @param activity 调用此方法的Activity
     * @param title 对话框标题
     * @param message 对话框消息内容
     * @param callback 确认后的回调函数
     */
    public static void showYesNoAlertDialog(Activity activity, String title, String message, AlertDialogCallback callback) {
        // 检查activity是否存在且未被销毁
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            // Showing a dialog for a finishing or destroyed activity can fail with a bad window
            // token, so this returns without showing anything.
            return;
        }

        // Built non-cancelable, so back presses and outside taps do not close it. Only the two
        // buttons close it, and only the confirm button runs the callback.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", (dialogInterface, which) -> {
                dialogInterface.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            })
            .setNegativeButton("取消", (dialogInterface, which) -> {
                dialogInterface.dismiss();
            })
            .setCancelable(false)
            .create();

        // 显示对话框
        dialog.show();

        // 设置按钮颜色
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton is read after show() because the buttons exist only once the dialog has been
        // shown.
        if (positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    /**
     * 确认对话框的回调接口
     */
    public interface AlertDialogCallback {
        /**
         * 用户点击确定按钮时的回调
         */
        void onConfirm();
    }

    /**
     * 显示警告对话框
     *
     * @param activity 调用此方法的Activity
     * @param title 对话框标题
     * @param message 对话框消息内容
     * @param callback 确定后的回调函数
     */
    public static void showAlertDialog(Activity activity, String title, String message, AlertDialogCallback callback) {
        // 检查activity是否存在且未在结束
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // A single-button, non-cancelable dialog: it closes only through confirm, which then runs
        // the callback if one was given.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("确定", (dialogInterface, which) -> {
                dialogInterface.dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            })
            .setCancelable(false)
            .create();

        // 显示对话框
        dialog.show();

        // 设置按钮颜色
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }
    }

    public static void showToast(Activity activity, String message) {
        // 检查 activity 是否存在且未在结束
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Delegates to ToastManager only after the liveness check above.
        ToastManager.getInstance().showToast(activity, message);
    }

    public static void showLongToast(Activity activity, String message) {
        // 检查 activity 是否存在且未在结束
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ToastManager.getInstance().showLongToast(activity, message);
    }
}
