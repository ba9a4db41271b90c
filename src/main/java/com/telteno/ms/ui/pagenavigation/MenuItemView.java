/*
 * A menu row built from menu_item_layout, with an optional icon, a text label and a status badge.
 * The constructor reads the icon, text and an extra flag from XML attributes. onDraw chooses the
 * label colour by state and applies the same opacity to the label, icon and badge, using 0.4 after
 * setDimmed(true).
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.ui.UiHelper;

public class MenuItemView extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private final ImageView badge;

    private int normalTextColor;
    private int pressedTextColor;
    private int selectedTextColor;

    private boolean dimmed;

    /**
     * Read once from the item_extra attribute and defaults to false.
     */
    final boolean showExtra;

    public MenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The defStyle argument is not used in this lookup, so values come only from the XML
        // attributes and the theme.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.MenuItemView, 0, 0);
        int iconResId = attrArray.getResourceId(R.styleable.MenuItemView_item_icon, -1);
        String labelText = attrArray.getString(R.styleable.MenuItemView_item_text);
        showExtra = attrArray.getBoolean(R.styleable.MenuItemView_item_extra, false);
        attrArray.recycle();

        inflate(context, R.layout.menu_item_layout, this);

        label = (TextView)findViewById(R.id.menu_item_label);
        // Without an icon, the icon area is hidden and icon stays null, which is why onDraw checks
        // it; the label colour is passed through UiHelper.toTranslucentColor instead.
        if (iconResId == -1) {
            final View iconView = findViewById(R.id.menu_item_icon_layout);
            iconView.setVisibility(GONE);
            icon = null;

            normalTextColor = UiHelper.toTranslucentColor(getResources().getColor(R.color.menu_item_text));
        } else {
            icon = (ImageView)findViewById(R.id.menu_item_icon);
            icon.setImageResource(iconResId);
            normalTextColor = getResources().getColor(R.color.menu_item_text);
        }

        pressedTextColor = getResources().getColor(R.color.green_highlight);
        selectedTextColor = getResources().getColor(R.color.light_grey);

        label.setText(labelText);

        badge = (ImageView)findViewById(R.id.menu_item_badge);

        // Transparent background while pressed
        StateListDrawable stateListDrawable = new StateListDrawable();
        int[] drawableStates = { android.R.attr.state_pressed };
        stateListDrawable.addState(drawableStates, getResources().getDrawable(android.R.color.transparent));
        setBackgroundDrawable(stateListDrawable);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.menuItemTheme);
    }

    public MenuItemView(Context context) {
        this(context, null, R.attr.menuItemTheme);
    }

    /**
     * Physically show the status as invisible or not.
     *
     * @param status true shows the status
     */
    public void setStatus(boolean status) {
        // INVISIBLE keeps the badge's space in the layout, so the label does not shift when the
        // status changes.
        badge.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed takes priority over selected, and selected takes priority over the normal
        // colour.
        if (isPressed()) {
            label.setTextColor(pressedTextColor);
        } else if(isSelected()) {
            label.setTextColor(selectedTextColor);
        } else {
            label.setTextColor(normalTextColor);
        }

        final float alpha = dimmed ? 0.4f : 1.0f;
        label.setAlpha(alpha);

        if (icon != null) {
            icon.setAlpha(alpha);
        }

        badge.setAlpha(alpha);

        super.onDraw(canvas);
    }

    /**
     * The view does not redraw itself here; the new opacity appears on the next draw.
     */
    public void setDimmed(boolean flag) {
        dimmed = flag;
    }
}
