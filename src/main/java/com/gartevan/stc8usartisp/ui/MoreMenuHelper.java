/*
 * Builds and shows a drop-down popup menu with help, version-check and logout entries, and also
 * provides URL opening and dotted-version comparison. showMoreMenu inflates the popup, fills in
 * the installed app version, wires the click handlers and anchors the popup below a view. Every
 * handler dismisses the popup first. The version check asks the API for the server's version
 * string, compares it with the installed versionName through isSameVersion, and posts back to the
 * UI thread before touching the screen.
 */
package com.gartevan.stc8usartisp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.gartevan.stc8usartisp.LoginActivity;
import com.gartevan.stc8usartisp.R;
import com.gartevan.stc8usartisp.managers.ToastManager;
import com.gartevan.stc8usartisp.services.ApiClient;
import com.gartevan.stc8usartisp.services.AuthService;

import java.io.IOException;

public class MoreMenuHelper {
    /**
     * Several paths cast this to Activity, to call runOnUiThread, finish, or show a dialog, so the
     * helper has to be given an Activity.
     */
    private final Context mContext;
    public static final String HELP_URL = "https://h5.ispvendor.example/#guide";
    private static final String DOWNLOAD_URL = "https://h5.ispvendor.example/#android";
    
    // 回调接口
    public interface OnMoreMenuItemClickListener {
        void onHelpClick();
    }
    
    // 监听器
    private OnMoreMenuItemClickListener mListener;

    public MoreMenuHelper(Context context) {
        mContext = context;
    }

    public void showMoreMenu(View anchor) {
        // Inflated with a null parent because the PopupWindow hosts the view and sizes it through
        // WRAP_CONTENT.
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.popup_more_menu, null);
        PopupWindow popupWindow = createPopupWindow(popupView);
        
        // 初始化版本号信息
        initVersionInfo(popupView);
        
        bindMenuEvents(popupView, popupWindow);

        popupWindow.showAsDropDown(anchor, 0, 10);
    }

    private PopupWindow createPopupWindow(View popupView) {
        // The last argument, true, makes the popup focusable, so it receives touches and key
        // events; together with setOutsideTouchable, a tap outside it closes it.
        PopupWindow popupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
        );
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setAnimationStyle(R.style.PopupMenuAnimation);
        return popupWindow;
    }
    
    private void initVersionInfo(View popupView) {
        TextView tvVersion = popupView.findViewById(R.id.menu_version);
        try {
            // Reads the installed package's versionName; if the package lookup fails, the label
            // shows an unknown marker instead.
            PackageInfo packageInfo = mContext.getPackageManager()
                .getPackageInfo(mContext.getPackageName(), 0);
            tvVersion.setText("版本号: " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            tvVersion.setText("版本号: 未知");
        }
    }

    private void bindMenuEvents(View popupView, PopupWindow popupWindow) {
        // 帮助
        popupView.findViewById(R.id.menu_help).setOnClickListener(v -> {
            popupWindow.dismiss();
            // Help goes to the listener when one is set; otherwise HELP_URL opens through openUrl.
            if (mListener != null) {
                mListener.onHelpClick();
            } else {
                openUrl(HELP_URL);
            }
        });

        // 检查版本
        popupView.findViewById(R.id.menu_version).setOnClickListener(v -> {
            popupWindow.dismiss();
            try {
                PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
                // The response body is treated as the server's version string. The callback may
                // run off the main thread, so all UI work inside it goes through runOnUiThread.
                ApiClient.getInstance().get("/Version/android", false, new ApiClient.ApiCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        ((Activity) mContext).runOnUiThread(() -> {
                            // For example, installed "1.2" against server "1.2.0" counts as the
                            // same and shows the latest-version toast. Installed "1.2" against
                            // "1.3" opens a confirm dialog, and confirming opens DOWNLOAD_URL.
                            if (isSameVersion(packageInfo.versionName, data)) {
                                ToastManager.getInstance().showToast(mContext, "当前版本为最新版本");
                            } else {
                                UIHelper.showYesNoAlertDialog((Activity) mContext, "新版本", "发现新版本去官网下载",
                                    () -> openUrl(DOWNLOAD_URL));
                            }
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        ((Activity) mContext).runOnUiThread(() -> ToastManager.getInstance().showToast(mContext, "当前版本为最新版本"));
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                ToastManager.getInstance().showToast(mContext, "当前版本为最新版本");
            }
        });

        // 退出登录
        popupView.findViewById(R.id.menu_logout).setOnClickListener(v -> {
            popupWindow.dismiss();
            showLogoutConfirmDialog();
        });
    }

    /**
     * Confirming logs out through AuthService, then starts the login screen with CLEAR_TASK plus
     * NEW_TASK so the existing back stack is discarded, and finishes the current activity.
     */
    private void showLogoutConfirmDialog() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setTitle("确认登出")
            .setMessage("确定要退出当前账号吗？")
            .setPositiveButton("确定", (dialogInterface, which) -> {
                new AuthService(mContext).logout();
                Intent intent = new Intent(mContext, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                ((Activity) mContext).finish();
            })
            .setNegativeButton("取消", null)
            .show();

        // The button colours are set after show() because getButton returns the buttons only once
        // the dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(mContext.getResources().getColor(R.color.txtColor));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            .setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
    }

    /**
     * Any exception from startActivity, such as no app being able to handle the view intent, is
     * caught and reported with a short toast instead of propagating.
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(mContext, "无法打开帮助页面，请检查浏览器是否正常", Toast.LENGTH_SHORT).show();
        }
    }

    // 版本比较工具方法
    public static boolean isSameVersion(String version1, String version2) {
        if (version1 == null && version2 == null) {
            return true;
        }
        if (version1 == null || version2 == null) {
            return false;
        }
        
        String[] v1Parts = version1.split("\\.");
        String[] v2Parts = version2.split("\\.");
        int maxLength = Math.max(v1Parts.length, v2Parts.length);
        
        for (int i = 0; i < maxLength; i++) {
            int v1Part = i < v1Parts.length ? parseInt(v1Parts[i]) : 0;
            int v2Part = i < v2Parts.length ? parseInt(v2Parts[i]) : 0;
            
            if (v1Part != v2Part) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Trims surrounding whitespace and maps any non-numeric part to 0. So "1.2a" becomes 1 then 0,
     * and compares equal to "1.0" and to "1".
     */
    private static int parseInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

}
