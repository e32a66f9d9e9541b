package com.prinodex.app.frame.badge;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;

import java.lang.reflect.Field;

/**
 * Tab item made of a radio button carrying the icon, a title and a badge text. index holds the
 * position set by TabButtonGroup.
 */
public class TabButton extends RelativeLayout {
    private RadioButton radioButton;
    private TextView badgeTextView;
    private TextView titleTextView;
    private int index;
    private String resourceName;

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    /**
     * mainBg must be the name of a field in R.drawable; it is resolved by reflection.
     */
    public TabButton(Context context, String text, String mainBg) {
        this(context, null);
        this.resourceName = mainBg;
        initView(text,mainBg);
    }

    private void initView(String text,String mainBg) {
        titleTextView.setText(text);
        int resId = getResId(mainBg);
        Drawable drawable = getResources().getDrawable(resId);
        radioButton.setBackground(drawable);
    }

    private void initLayout(Context context) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View inflate=layoutInflater.inflate(R.layout.tab_button_layout, this);

        radioButton = inflate.findViewById(R.id.rb);
        badgeTextView = inflate.findViewById(R.id.badge);
        titleTextView=inflate.findViewById(R.id.title);
    }

    public void setText(String title){
        titleTextView.setText(title);
    }

    public void setBadge(String text) {
        if(badgeTextView==null){
            return;
        }
        // Both empty and "0" hide the badge. INVISIBLE keeps its space, so the layout does not
        // shift.
        if (TextUtils.isEmpty(text) || "0".equals(text)) {
            badgeTextView.setText("");
            badgeTextView.setVisibility(View.INVISIBLE);
        } else {
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(text);
        }
    }

    public void hideBadge() {
        badgeTextView.setVisibility(View.INVISIBLE);
    }

    public void setChecked(boolean checked) {
        radioButton.setChecked(checked);
        // The title color follows the checked state, using tab_checked or tab_unchecked.
        if (checked) {
            titleTextView.setTextColor(MainApplication.getMainApp().getResources().getColor(R.color.tab_checked));
        } else {
            titleTextView.setTextColor(MainApplication.getMainApp().getResources().getColor(R.color.tab_unchecked));
        }
    }

    public boolean isChecked() {
        return radioButton.isChecked();
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns -1 when R.drawable has no field with this name. The field is static, so the object
     * passed to getInt is ignored.
     */
    private int getResId(String resourceName) {
        try {
            Class<?> clazz = R.drawable.class;
            Field field = clazz.getDeclaredField(resourceName);

            return field.getInt(field);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
