/*
 * Custom view that shows one of three checkbox images as its background, chosen by its state. The
 * state comes from the layout attribute at construction time or from setState. Its measured size
 * is the padding plus the minimum size that the background suggests.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.telteno.ms.telteno_pc.R;

/**
 * Custom checkbox element that may be Off, On, or Locked.
 */
public class LockableCheckBox extends View
{
    public enum CheckBoxState
    {
        Off(0),
        On(1),
        Locked(2);

        final int value;
        /**
         * Maps each constant's value back to the constant and is filled by the static block below.
         */
        private static final SparseArray<CheckBoxState> valueMap = new SparseArray<CheckBoxState>();
        CheckBoxState(int value) 
        {
            this.value = value;
        }
        
        public static CheckBoxState fromValue(int value)
        {
            final CheckBoxState returnValue = valueMap.get(Integer.valueOf(value));
            // Unknown values fall back to Off; for example, fromValue(7) returns Off.
            if(returnValue == null) return Off;            
            return returnValue;
        }
        
        static
        {
            for(CheckBoxState item : CheckBoxState.values())
            {
                valueMap.put(item.value, item);
            }            
        }
    }
    

	private CheckBoxState state = CheckBoxState.Off;

    public LockableCheckBox(Context context) 
    {
		super(context);
	}

    public LockableCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        final TypedArray themeAttrs = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.LockableCheckBox, 0, 0);
        // Only the attributes actually set in the layout are visited, so if the state attribute is
        // absent, setState is never called here and state keeps its Off initial value.
        for(int i = 0; i < themeAttrs.getIndexCount(); ++i)
        {
            int attr = themeAttrs.getIndex(i);
            switch(attr)
            {
                // Checkbox state attribute
                case 0:
                    // The integer from the attribute goes through fromValue, so a value outside 0
                    // to 2 becomes Off.
                    setState(CheckBoxState.fromValue(themeAttrs.getInt(attr, CheckBoxState.Off.value)));
            }
        }
        // The TypedArray must be recycled once its values have been read.
        themeAttrs.recycle();
    }

    public void setState(CheckBoxState state)
    {
        this.state = state;
        int drawable;
        switch (state)
        {
            case Off:
                drawable = R.drawable.checkbox_off;
                break;

            case On:
                drawable = R.drawable.checkbox_on;
                break;

            case Locked:
                drawable = R.drawable.checkbox_locked;
                break;

            default:
                drawable = R.drawable.checkbox_off;
        }

        // Replacing the background also changes getSuggestedMinimumWidth and
        // getSuggestedMinimumHeight, which onMeasure relies on.
        setBackgroundResource(drawable);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // For example, left and right padding of 4 with a 32 pixel wide drawable give 40; under an
        // AT_MOST spec of 30, resolveSizeAndState returns 30, and under EXACTLY the spec size
        // wins.
        final int preferredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        final int preferredHeight = getPaddingTop() + getPaddingBottom() + getSuggestedMinimumHeight();
        setMeasuredDimension(
                resolveSizeAndState(preferredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(preferredHeight, heightMeasureSpec, 0));
    }
}
