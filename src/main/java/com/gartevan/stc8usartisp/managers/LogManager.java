/*
 * Keeps a numbered, auto-scrolling log in a TextView, capped at the most recent 500 lines, and can
 * clear it or copy it to the clipboard. add and clear hand their work to the UI thread through the
 * Activity, so they can be called from a background thread.
 */
package com.gartevan.stc8usartisp.managers;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogManager {

    private static final int MAX_LOG_LINES = 500; // 定义最大日志行数
    private final Activity activity;
    private final ScrollView scrollView;
    private final TextView logText;
    private final StringBuilder logBuilder = new StringBuilder();
    private boolean isManualScrolling = false;
    /**
     * Counts every added line. clear does not reset it, so numbering continues after a clear.
     */
    int lineIndex = 0;

    public LogManager(Activity activity, ScrollView scrollView, TextView logText) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.logText = logText;
    }

    public void add(String message) {
        activity.runOnUiThread(() -> {
            lineIndex++;
            // The index is zero-padded to at least three digits: 7 becomes [007], while 1234 stays
            // [1234].
            String line = "[" + String.format("%03d", lineIndex) + "] " + message + "\n";
            logBuilder.append(line);

            // 检查日志行数是否超过最大值
            String[] lines = logBuilder.toString().split("\n");
            // Splitting the whole text on every add finds the line count. With 501 lines the loop
            // starts at index 1, which drops only the oldest line and keeps the last 500.
            if (lines.length > MAX_LOG_LINES) {
                logBuilder.setLength(0); // 清空 StringBuilder
                // 只保留最后的 MAX_LOG_LINES 行
                for (int i = lines.length - MAX_LOG_LINES; i < lines.length; i++) {
                    logBuilder.append(lines[i]).append("\n");
                }
            }

            logText.setText(logBuilder.toString());
            logText.requestLayout();
            scrollView.requestLayout();

            if (!isManualScrolling) {
                // Posting twice delays the scroll by two turns of the message queue, so it runs
                // after the layout requested above.
                scrollView.post(() ->
                        scrollView.post(() ->
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
                        )
                );
            }
        });
    }

    public void clear() {
        activity.runOnUiThread(() -> {
            logBuilder.setLength(0);
            // The placeholder exists only in the view. logBuilder stays empty, so the next add
            // replaces it and copy finds nothing to copy.
            logText.setText("日志已清空\n");
            scrollView.scrollTo(0, 0);
        });
    }

    public void showToast(String message){
        ToastManager.getInstance().showToast(activity, message);
    }

    public void copy() {
        String fullLog = logBuilder.toString();
        if (!fullLog.isEmpty()) {
            copyToClipboard("日志内容", fullLog);
            showToast("日志已复制到剪贴板");
        }
    }

    public void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, text);
        clipboard.setPrimaryClip(clip);
    }
}
