/*
 * A horizontal LinearLayout showing an icon, a title and a number inflated from
 * fsms_numbered_setting_item. The number starts as "0" and is changed through setItemNumber. XML
 * attributes resolved through fsmsNumberedSettingItemStyle and a default style set the title and
 * icon, and the inset values go to UiHelper.setLayerInsets.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;

public class FsmsNumberedSettingItem extends LinearLayout {
    @Override
    public void setEnabled(boolean enabled) {
        iconView.setAlpha(enabled ? 1.0f : 0.3f);
        titleView.setEnabled(enabled);
        numberView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    // Log tag for this class
    private final String logTag = FsmsNumberedSettingItem.class.getSimpleName();

    // Inflated view layout containing widgets
    private TextView titleView;
    private ImageView iconView;
    private TextView numberView;

    public FsmsNumberedSettingItem(Context context) {
        // A null AttributeSet skips styling, leaving the "0" number and zero insets.
        this(context, null);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs) {
        // Uses the theme attribute as the default style.
        this(context, attrs, R.attr.fsmsNumberedSettingItemStyle);
    }

    public FsmsNumberedSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);

        inflate(getContext(), R.layout.fsms_numbered_setting_item, this);

        /* Initialize children */
        iconView = (ImageView) findViewById(R.id.fsms_numbered_setting_item_icon);
        titleView = (TextView) findViewById(R.id.fsms_numbered_setting_item_title);
        numberView = (TextView) findViewById(R.id.fsms_numbered_setting_item_number);
        // Set before attributes are applied, so the item shows 0 until setItemNumber is called.
        numberView.setText("0");
        applyAttributes(attrs, defStyle);
    }

    /**
     * Writes the decimal form; for example 12 becomes "12" and -3 becomes "-3".
     */
    public void setItemNumber(int number) {
        numberView.setText(String.valueOf(number));
    }

    /**
     * Unlike the basic item, a null or absent icon leaves the icon view's visibility as the layout
     * defines it.
     */
    private void applyAttributes(AttributeSet attrs, int defStyle) {
        int marginLeft = 0;
        int marginRight = 0;
        if (attrs != null) {
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FsmsNumberedSettingItem, defStyle, R.style.Fsms_Numbered_Setting_item_default);
            for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
                int attr = styledAttrs.getIndex(i);
                switch (attr) {
                case R.styleable.FsmsNumberedSettingItem_fsmsNumberedSettingTitle:
                    titleView.setText(styledAttrs.getString(attr));
                    break;
                case R.styleable.FsmsNumberedSettingItem_fsmsNumberedSettingLayerInsetLeft:
                    marginLeft = styledAttrs.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.FsmsNumberedSettingItem_fsmsNumberedSettingLayerInsetRight:
                    marginRight = styledAttrs.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.FsmsNumberedSettingItem_fsmsNumberedSettingIcon:
                    Drawable icon = styledAttrs.getDrawable(attr);
                    if (icon != null) {
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(icon);
                        // change text left padding
                        titleView.setPadding(
                                getResources().getDimensionPixelSize(R.dimen.fsms_ui_settings_item_min_width), titleView.getPaddingTop(),
                                titleView.getPaddingRight(), titleView.getPaddingBottom());
                    }
                    break;
                }
            }
            styledAttrs.recycle();
        }
        // Applied even when attrs is null, giving 0 on both sides.
        UiHelper.setLayerInsets(this, marginLeft, marginRight);
    }

}
