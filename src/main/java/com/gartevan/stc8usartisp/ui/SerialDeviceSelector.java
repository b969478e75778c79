/*
 * A compound view combining a label with a Spinner of serial devices. It forwards adapter,
 * listener and selection queries straight to that spinner. init inflates the layout and binds both
 * views. When the view is created from XML, init also applies the optional labelText attribute.
 * getSpinner exposes the Spinner itself for anything the wrappers do not cover.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.gartevan.stc8usartisp.R;

/**
 * 串口设备选择器视图
 * 显示设备列表和选择功能
 */
public class SerialDeviceSelector extends LinearLayout {
    private TextView labelTextView;
    private Spinner deviceSpinner;

    public SerialDeviceSelector(Context context) {
        super(context);
        init(context, null);
    }

    public SerialDeviceSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SerialDeviceSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * 初始化视图
     * @param context 上下文
     * @param attrs 属性集
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_serial_device_selector, this, true);
        
        // 初始化视图
        labelTextView = findViewById(R.id.labelTextView);
        deviceSpinner = findViewById(R.id.deviceSpinner);
        
        // attrs is non-null only for XML inflation; a missing labelText leaves whatever text the
        // layout itself defines.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SerialDeviceSelector);
            
            // 获取自定义属性
            String labelText = a.getString(R.styleable.SerialDeviceSelector_labelText);
            if (labelText != null) {
                setLabelText(labelText);
            }
            
            // The label string was already read out, so the TypedArray can be recycled; it must
            // not be used afterwards.
            a.recycle();
        }
    }

    /**
     * 设置标签文本
     * @param text 标签文本
     */
    public void setLabelText(String text) {
        labelTextView.setText(text);
    }

    /**
     * 获取设备选择器控件
     * @return Spinner实例
     */
    public Spinner getSpinner() {
        return deviceSpinner;
    }

    /**
     * 设置设备列表适配器
     * @param adapter 适配器
     */
    public void setAdapter(SpinnerAdapter adapter) {
        // The spinner takes its item list from this adapter, so calling this again replaces the
        // shown devices.
        deviceSpinner.setAdapter(adapter);
    }

    /**
     * 设置选择监听器
     * @param listener 监听器
     */
    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        deviceSpinner.setOnItemSelectedListener(listener);
    }

    /**
     * 获取当前选中的位置
     * @return 选中的位置
     */
    public int getSelectedItemPosition() {
        // Returns AdapterView.INVALID_POSITION (-1) when nothing is selected, for example with an
        // empty adapter.
        return deviceSpinner.getSelectedItemPosition();
    }

    /**
     * 获取当前选中的项目
     * @return 选中的项目
     */
    public Object getSelectedItem() {
        // Returns null when nothing is selected, so callers must check before casting to their
        // item type.
        return deviceSpinner.getSelectedItem();
    }
}
