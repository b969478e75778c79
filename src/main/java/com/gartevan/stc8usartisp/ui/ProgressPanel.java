/*
 * A compound view pairing a progress bar with a percentage label, kept in step by setProgress. All
 * constructors route through init, which inflates the layout into this view and binds both
 * children.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevan.stc8usartisp.R;

public class ProgressPanel extends RelativeLayout {
    private ProgressBar progressBar;  // 进度条
    private TextView progressText;    // 进度文字

    public ProgressPanel(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.progress_panel, this);
        
        // 获取视图引用
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
    }

    /**
     * 设置进度
     * @param progress 进度值(0-100)
     */
    public void setProgress(int progress) {
        // The label shows the raw argument, while ProgressBar clamps to its own range. So a value
        // like 150 can read "150%" while the bar sits at its maximum.
        progressBar.setProgress(progress);
        progressText.setText(progress + "%");
    }

    /**
     * 获取当前进度
     * @return 当前进度值(0-100)
     */
    public int getProgress() {
        // Reads the value back from the bar, so it reflects any clamping rather than always the
        // last argument.
        return progressBar.getProgress();
    }
}
