/*
 * A compound view showing three icon-and-label pairs whose text colours and drawables switch
 * between a white variant and a normal variant. init inflates the layout and binds the six views.
 * When the view is inflated from XML, init also reads the isWhite attribute and applies it through
 * setTextColor. Callers can call setTextColor later to swap the whole set at runtime. A panel
 * built in code gets no variant applied until they do.
 */
package com.gartevan.stc8usartisp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartevan.stc8usartisp.R;

public class IconPanel extends LinearLayout {
    /**
     * These references are resolved once in init, and setTextColor checks each for null before
     * using it.
     */
    private TextView tvSecurity,tvPerformance,tvFunction;
    private ImageView ivSecurity,ivPerformance,ivFunction;
    public IconPanel(Context context) {
        super(context);
        init(context, null);
    }

    public IconPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IconPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(R.layout.layout_icon_panel, this, true);
        tvSecurity = findViewById(R.id.tv_security);
        tvPerformance = findViewById(R.id.tv_performance);
        tvFunction = findViewById(R.id.tv_function);
        ivSecurity = findViewById(R.id.iv1);
        ivPerformance = findViewById(R.id.iv2);
        ivFunction = findViewById(R.id.iv3);
        // Only XML inflation passes attrs; the one-argument constructor passes null, so the
        // colours and drawables declared in the layout file stay as they are.
        if(attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.IconPanel);
            boolean isWhite = array.getBoolean(R.styleable.IconPanel_isWhite, false);
            // The boolean has already been copied out, so the TypedArray can be recycled here; it
            // must not be read after recycle.
            array.recycle();
            setTextColor(isWhite);
        }
    }
    /**
     * Resolves both colours against the current theme, then picks one per view. For example,
     * isWhite true gives white text and the "_2" drawables, while false gives txtColor text and
     * the plain drawables. A view that is null is skipped instead of throwing.
     */
    public void setTextColor(boolean isWhite) {
        int whiteColor = getResources().getColor(R.color.white, getContext().getTheme());
        int txtColor = getResources().getColor(R.color.txtColor, getContext().getTheme());
        if (tvSecurity != null) {
            tvSecurity.setTextColor(isWhite ? whiteColor : txtColor);
        }
        if (tvPerformance != null) {
            tvPerformance.setTextColor(isWhite ? whiteColor : txtColor);
        }
        if (tvFunction != null) {
            tvFunction.setTextColor(isWhite ? whiteColor : txtColor);
        }
        if (ivSecurity != null) {
            ivSecurity.setImageResource(isWhite ? R.drawable.ic_security_2 : R.drawable.ic_security);
        }
        if (ivPerformance != null) {
            ivPerformance.setImageResource(isWhite ? R.drawable.ic_performance_2 : R.drawable.ic_performance);
        }
        if (ivFunction != null) {
            ivFunction.setImageResource(isWhite ? R.drawable.ic_function_2 : R.drawable.ic_function);
        }
    }
}
