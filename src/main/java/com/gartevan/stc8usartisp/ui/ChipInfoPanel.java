/*
 * A compound view that inflates a fixed layout into itself and shows six labelled chip properties
 * as text. Every constructor routes through init, so the text view references are bound before any
 * setter can run. Each setter puts a fixed English label in front of the given string. Only the
 * UID is also kept in a field, so getUid can return it.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gartevan.stc8usartisp.R;

public class ChipInfoPanel extends RelativeLayout {

    private TextView chipCodeTextView;
    private TextView mcuTypeTextView;
    private TextView protocolTextView;
    private TextView fwVersionTextView;
    private TextView foscTextView;
    private TextView uidTextView;
    /**
     * Holds the last UID given to setUid; before the first call, getUid returns this initial value
     * rather than null.
     */
    private String uid = "9527";

    public ChipInfoPanel(Context context) {
        super(context);
        init(context, null);
    }

    public ChipInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ChipInfoPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Inflating with attachToRoot true makes the layout's children children of this panel, which
     * is why findViewById on this view finds them. attrs is accepted but not read.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.chipinfo_panel, this, true);
        chipCodeTextView = findViewById(R.id.chip_code);
        mcuTypeTextView = findViewById(R.id.chip_mcuType);
        protocolTextView = findViewById(R.id.chip_protocol);
        fwVersionTextView = findViewById(R.id.chip_fwVersion);
        foscTextView = findViewById(R.id.chip_fosc);
        uidTextView = findViewById(R.id.chip_uid);
    }

    /**
     * The label and value are joined with plain string concatenation, so a null argument shows as
     * the text "null" after the label; the other setters behave the same way.
     */
    public void setChipCode(String chipCode) {
        chipCodeTextView.setText("Chip Code:" + chipCode);
    }

    public void setMcuType(String mcuType) {
        mcuTypeTextView.setText("MCU Type:" + mcuType);
    }

    public void setProtocol(String protocol) {
        protocolTextView.setText("Protocol:" + protocol);
    }

    public void setFwVersion(String fwVersion) {
        fwVersionTextView.setText("FW Version:" + fwVersion);
    }

    public void setFosc(String fosc) {
        foscTextView.setText("Chip Fosc:" + fosc);
    }
    /**
     * Updates both the stored field and the display, so getUid always matches what the panel
     * shows.
     */
    public void setUid(String uid) {
        this.uid = uid;
        uidTextView.setText("Chip UID:" + uid);
    }
    public String getUid() {
        return uid;
    }
}
