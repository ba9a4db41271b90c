/*
 * A compound LinearLayout showing an icon and a title inflated from fsms_basic_setting_item. Both
 * short constructors chain to the three-argument one, which inflates the children and then reads
 * XML attributes resolved through fsmsBasicSettingItemStyle and a default style. The inset
 * attributes are collected and handed to UiHelper.setLayerInsets.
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

public class FsmsBasicSettingItem extends LinearLayout {
    @Override
    public void setEnabled(boolean enabled) {
        iconView.setAlpha(enabled ? 1.0f : 0.3f);
        titleView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    // Log tag for this class
    private final String logTag = FsmsBasicSettingItem.class.getSimpleName();

    // Inflated view layout containing widgets
    private TextView titleView;

    private ImageView iconView;

    public FsmsBasicSettingItem(Context context) {
        // A null AttributeSet makes applyAttributes skip styling and apply zero insets.
        this(context, null);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs) {
        // Uses the theme attribute as the default style, so themed values apply when XML omits
        // them.
        this(context, attrs, R.attr.fsmsBasicSettingItemStyle);
    }

    public FsmsBasicSettingItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attaching the layout to this view makes its children findable through findViewById
        // below.
        inflate(getContext(), R.layout.fsms_basic_setting_item, this);

        /* Initialize children */
        titleView = (TextView) findViewById(R.id.fsms_basic_setting_item_title);
        iconView = (ImageView) findViewById(R.id.fsms_basic_setting_item_icon);
        applyAttributes(attrs, defStyle);
    }

    /**
     * Only attributes actually present are visited, so an absent icon attribute leaves the icon
     * view as the layout defines it. A present icon that resolves to null hides it.
     */
    private void applyAttributes(AttributeSet attrs, int defStyle) {
        int marginLeft = 0;
        int marginRight = 0;
        if (attrs != null) {
            TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                    R.styleable.FsmsBasicSSettingItem, defStyle, R.style.Fsms_Basic_Setting_item_default);
            for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
                int attr = styledAttrs.getIndex(i);
                switch (attr) {
                case R.styleable.FsmsBasicSSettingItem_fsmsBasicSettingTitleAppearance:
                    // Falls back to Text_Headline1 when no resource id can be read.
                    int titleAppearance = styledAttrs.getResourceId(attr, R.style.Text_Headline1);
                    titleView.setTextAppearance(getContext(), titleAppearance);
                    break;
                case R.styleable.FsmsBasicSSettingItem_fsmsBasicSettingLayerInsetLeft:
                    marginLeft = styledAttrs.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.FsmsBasicSSettingItem_fsmsBasicSettingLayerInsetRight:
                    marginRight = styledAttrs.getDimensionPixelSize(attr, 0);
                    break;
                case R.styleable.FsmsBasicSSettingItem_fsmsBasicSettingIcon:
                    Drawable icon = styledAttrs.getDrawable(attr);
                    if (icon != null) {
                        iconView.setImageDrawable(icon);
                        iconView.setVisibility(View.VISIBLE);
                    } else {
                        iconView.setVisibility(View.GONE);
                    }
                    break;
                case R.styleable.FsmsBasicSSettingItem_fsmsBasicSettingTitle:
                    titleView.setText(styledAttrs.getString(attr));
                    break;
                }
            }
            styledAttrs.recycle();
        }
        // Runs even when attrs is null, applying 0 on both sides.
        UiHelper.setLayerInsets(this, marginLeft, marginRight);
    }
}
