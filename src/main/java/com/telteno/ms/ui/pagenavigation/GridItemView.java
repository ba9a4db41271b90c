/*
 * A grid cell that shows an image above a text label from grid_item_layout, with an exclamation
 * mark that can be shown or hidden. The image and text come from XML attributes or the setters.
 * onDraw tints the image and colours the label green while the cell is pressed; otherwise it uses
 * grey and white, drawn at 0.4 opacity after setDimmed(true).
 */
package com.telteno.ms.ui.pagenavigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;

public class GridItemView extends LinearLayout {

    private boolean dimmed;
    private String text;
    private ImageView itemImage;
    private int itemImageResId;
    private LightingColorFilter pressedColorFilter;
    private LightingColorFilter normalColorFilter;
    private int pressedTextColor;
    private TextView label;
    private int normalTextColor;

    public GridItemView(Context context) {
        // All constructors end in the three-argument form, which uses gridItemTheme as the default
        // style attribute.
        this(context, null);
    }

    public GridItemView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.gridItemTheme);
    }

    public GridItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // Values are resolved from the XML attributes, then from the theme's default style,
            // then from GridItemDefaultStyle; -1 marks a missing image.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GridItemView, defStyle, R.style.GridItemDefaultStyle);
            itemImageResId = a.getResourceId(R.styleable.GridItemView_item_image, -1);
            text = a.getString(R.styleable.GridItemView_item_text);
            a.recycle();
        }

        inflate(getContext(), R.layout.grid_item_layout, this);

        itemImage = (ImageView) findViewById(R.id.item_image);
        label = (TextView) findViewById(R.id.label);

        if (itemImageResId != -1) {
            setItemImage(itemImageResId);
        }

        setText(text);
        // The state list has only a transparent pressed state, so no background is drawn in any
        // state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        int[] drawableStates = {android.R.attr.state_pressed};
        stateListDrawable.addState(drawableStates, getResources().getDrawable(android.R.color.transparent));
        setBackgroundDrawable(stateListDrawable);

        pressedTextColor = getResources().getColor(R.color.green_highlight);
        // Multiplying by zero and adding the colour makes every image pixel solid green while
        // keeping its alpha.
        pressedColorFilter = new LightingColorFilter(0x000000, pressedTextColor);

        normalTextColor = getResources().getColor(R.color.white);
        normalColorFilter = new LightingColorFilter(0x000000, getResources().getColor(R.color.light_grey));

    }

    public void setItemImage(int resId) {
        itemImage.setImageResource(resId);
    }

    public void setText(int textResId) {
        label.setText(textResId);
    }

    public void setText(String text) {
        label.setText(text);
    }

    public void setExclamationVisibility(int visibility) {
        ImageView exclamation = (ImageView) findViewById(R.id.exclamatory_mark);
        exclamation.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // onDraw runs before the child views are drawn, so the colours set here take effect in the
        // same frame.
        if (isPressed()) {
            // The pressed branch does not set alpha, so a dimmed item keeps the opacity from its
            // last unpressed draw.
            itemImage.setColorFilter(pressedColorFilter);
            label.setTextColor(pressedTextColor);
        } else {
            itemImage.setColorFilter(normalColorFilter);

            final float alpha = dimmed ? 0.4f : 1.0f;
            itemImage.setAlpha(alpha);

            label.setTextColor(normalTextColor);
            label.setAlpha(alpha);
        }
        super.onDraw(canvas);
    }

    /**
     * The view does not redraw itself here; the new opacity appears on the next draw.
     */
    public void setDimmed(boolean flag) {
        dimmed = flag;
    }
}
