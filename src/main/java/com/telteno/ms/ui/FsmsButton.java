/*
 * A Button with an editable mode. setEditable switches the text colour and either restores the
 * full state-list background or freezes one state drawable taken from it. A styled attribute
 * chooses which of two drawables is used. initialize runs the attribute read once and then marks
 * the button editable.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.telteno.ms.telteno_pc.R;

public class FsmsButton extends Button {
    private boolean initialized;
    boolean editable;
    /**
     * Stays false when the attribute is absent; the default of true in readAttributes applies only
     * when the attribute is present but unreadable.
     */
    private boolean editableDrawable;

    public FsmsButton(Context context) {
        super(context);

        initialize(null);
    }

    public FsmsButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(attributeSet);
    }

    public FsmsButton(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        initialize(attributeSet);
    }

    public void setEditable(boolean editable) {
        setTextColor(editable ? getResources().getColor(R.color.fsms_ui_basic_action_text)
                : getResources().getColor(R.color.fsms_ui_font_disabled));
        // Holds up to three states; unused slots remain 0.
        int currentState[] = new int[3];
        int i = 0;
        if (editable) {
            currentState[i++] = android.R.attr.state_enabled;
        }
        if (isPressed()) {
            currentState[i++] = android.R.attr.state_pressed;
        }
        if (isFocused()) {
            currentState[i++] = android.R.attr.state_focused;
        }

        int drawableId = editableDrawable ? R.drawable.fsms_button_ui_basic_action
                : R.drawable.fsms_button_ui_basic_action_support_background;
        Drawable bg = getContext().getResources().getDrawable(drawableId);
        // If the resource is not a StateListDrawable, the background is left as it was.
        if (bg instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) bg;
            if (editable) {
                setBackgroundDrawable(stateListDrawable);
            } else {
                setBackgroundDrawable(stateListDrawable.getStateDrawable(stateListDrawable.findStateDrawableIndex(currentState)));
            }
        }
        this.editable = editable;
    }

    private void initialize(AttributeSet attributeSet) {
        if (initialized) {
            return;
        }
        readAttributes(attributeSet);

        // The button starts editable without setEditable having applied colours or a background.
        editable = true;
        initialized = true;
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attributeSet, R.styleable.FsmsButton);
        for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
            int attr = styledAttrs.getIndex(i);
            switch (attr) {
            case R.styleable.FsmsButton_fsmsSettingItemEditableDrawable:
                editableDrawable = styledAttrs.getBoolean(attr, true);
            default:
                break;
            }
        }
        styledAttrs.recycle();
    }
}
