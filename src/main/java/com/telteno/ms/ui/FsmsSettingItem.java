/*
 * A LinearLayout with a title, an optional description and a checkbox chosen by the checkBoxType
 * attribute; Checkable is implemented by delegating to that checkbox. Instead of a live state
 * list, the checkbox gets a single drawable resolved from fsms_ui_check_box_theme. That drawable
 * is recomputed on every check change and every setEditable call. setEditable also fixes the text
 * colours, using the disabled colours unless the item is both editable and enabled.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;

public class FsmsSettingItem extends LinearLayout implements CompoundButton.OnCheckedChangeListener, Checkable {
    // Inflated view layout containing widgets
    private boolean initialized;
    private TextView titleView;
    private TextView descriptionView;
    private CheckBox checkBox;
    /**
     * Read by onCheckedChanged so a check change keeps the current editable look.
     */
    boolean editable;

    public FsmsSettingItem(Context context) {
        super(context);

        initialize(null);
    }

    public FsmsSettingItem(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialize(attributeSet);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Null or empty text hides the description; for example "" gives GONE, and "On" gives VISIBLE.
     */
    public void setDescription(String description) {
        descriptionView.setText(description);
        int visibility = (description == null || description.length() == 0) ? View.GONE : View.VISIBLE;
        descriptionView.setVisibility(visibility);
    }

    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    /**
     * Colours are resolved once from the colour state lists for the enabled or empty state, with a
     * fallback colour when the list has no match. Fixed colours are then set, so a later
     * setEnabled call does not change the text colour until setEditable runs again.
     */
    public synchronized void setEditable(boolean editable) {
        // set text color according editable status
        Resources res = getContext().getResources();
        int titleColor;
        int descriptionColor;
        if (editable && isEnabled()) {
            titleColor = res.getColorStateList(R.color.fsms_ui_settings_item_title).getColorForState(ENABLED_STATE_SET,
                    res.getColor(R.color.fsms_ui_basic_common));
            descriptionColor = res.getColorStateList(R.color.fsms_ui_settings_item_description).getColorForState(ENABLED_STATE_SET,
                    res.getColor(R.color.fsms_ui_basic_gray2));
        } else {
            titleColor = res.getColorStateList(R.color.fsms_ui_settings_item_title).getColorForState(EMPTY_STATE_SET,
                    res.getColor(R.color.divider_grey_disabled));
            descriptionColor = res.getColorStateList(R.color.fsms_ui_settings_item_description).getColorForState(EMPTY_STATE_SET,
                    res.getColor(R.color.divider_grey_disabled));
        }
        titleView.setTextColor(titleColor);
        descriptionView.setTextColor(descriptionColor);
        updateCheckDrawable(editable);
        this.editable = editable;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores views other than this item's checkbox.
        if (buttonView.getId() == checkBox.getId()) {
            updateCheckDrawable(editable);
        }
    }

    /**
     * For example, editable and checked gives {state_enabled, state_checked}; not editable and
     * unchecked gives {0, 0}. Without a checkbox it returns early.
     */
    private void updateCheckDrawable(boolean editable) {
        if (checkBox == null) {
            return;
        }
        int currentState[] = new int[2];
        int i = 0;
        if (editable) {
            currentState[i++] = android.R.attr.state_enabled;
        }
        if (checkBox.isChecked()) {
            currentState[i++] = android.R.attr.state_checked;
        }

        Drawable bg = getContext().getResources().getDrawable(R.drawable.fsms_ui_check_box_theme);
        if (bg instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) bg;
            int stateIndex = stateListDrawable.findStateDrawableIndex(currentState);
            Drawable resolvedDrawable = stateListDrawable.getStateDrawable(stateIndex);
            checkBox.setButtonDrawable(resolvedDrawable);
        }
    }

    private void initialize(AttributeSet attributeSet) {
        if (initialized) {
            return;
        }
        // attachToRoot is true, so the inflated children become children of this item.
        LayoutInflater.from(getContext()).inflate(R.layout.fsms_setting_item, this, true);

        /* Initialize children */
        titleView = (TextView) findViewById(R.id.fsms_setting_item_title);
        descriptionView = (TextView) findViewById(R.id.fsms_setting_item_description);
        // Must run before the block below, because readAttributes is what assigns checkBox.
        readAttributes(attributeSet);
        // Only a chosen checkbox is shown and listened to. Its drawable stays as the layout
        // defines it until the first check change or setEditable.
        if (checkBox != null) {
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnCheckedChangeListener(this);
        }

        editable = true;
        initialized = true;
    }

    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet == null) {
            return;
        }
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attributeSet, R.styleable.FsmsSettingItem);
        for (int i = 0; i < styledAttrs.getIndexCount(); i++) {
            int attr = styledAttrs.getIndex(i);
            switch (attr) {
            case R.styleable.FsmsSettingItem_fsmsSettingTitle:
                setTitle(styledAttrs.getString(attr));
                break;
            case R.styleable.FsmsSettingItem_fsmsSettingDescription:
                setDescription(styledAttrs.getString(attr));
                break;
            case R.styleable.FsmsSettingItem_checkBoxType:
                // 1 selects the first checkbox and 2 the second; any other value leaves checkBox
                // null.
                int checkBoxTag = styledAttrs.getInt(attr, 0);
                if (checkBoxTag == 1) {
                    checkBox = (CheckBox) findViewById(R.id.fsms_setting_item_checkbox);
                } else if (checkBoxTag == 2) {
                    checkBox = (CheckBox) findViewById(R.id.fsms_setting_item_checkbox2);
                }
                break;
            default:
                break;
            }
        }
        styledAttrs.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        titleView.setEnabled(enabled);
        descriptionView.setEnabled(enabled);
        if (checkBox != null) {
            checkBox.setAlpha(enabled ? 1.0f : 0.3f);
            checkBox.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
}
