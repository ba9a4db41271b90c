/*
 * Composite list row that inflates an icon, a label and a checkbox into a horizontal LinearLayout,
 * and exposes the checkbox state through the Checkable interface. The constructor inflates the
 * layout first, registers itself as the checkbox listener, and then applies the styled XML
 * attributes, so readAttributes can rely on the child views existing. Checkbox changes are passed
 * on to the single registered OnCheckedChangeListener. setEnabled fades the icon and passes the
 * enabled state on to the label and the checkbox.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteno.ms.telteno_pc.R;

public class FsmsSimpleSwitchItem extends LinearLayout
		implements Checkable, CompoundButton.OnCheckedChangeListener {

	private final String TAG = "FsmsSimpleSwitchItem";

	private ImageView icon;

	TextView label;

	private CheckBox checkBox;

	private OnCheckedChangeListener changeListener;

	public FsmsSimpleSwitchItem(Context context, AttributeSet attrs) {
		// Uses the theme attribute fsmsSimpleSwitchItemStyle as the default style, so items
		// inflated from XML pick up the theme's styling.
		this(context, attrs, R.attr.fsmsSimpleSwitchItemStyle);
	}

	public FsmsSimpleSwitchItem(Context context) {
		// With null attrs, readAttributes skips all styled attributes and only applies zero
		// insets.
		this(context, null);
	}

	public FsmsSimpleSwitchItem(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		setOrientation(HORIZONTAL);

		// Inflates with this view as the parent, so the children are attached here and the
		// findViewById calls below can find them.
		inflate(getContext(), R.layout.include_fsms_simple_switch_item, this);
		icon = (ImageView) findViewById(R.id.fsms_switch_item_icon);
		label = (TextView) findViewById(R.id.fsms_switch_item_label);

		checkBox = (CheckBox) findViewById(R.id.fsms_switch_item_checkbox);
		// The listener is registered before readAttributes runs, so any checked-state change from
		// here on goes through onCheckedChanged.
		checkBox.setOnCheckedChangeListener(this);

		readAttributes(attrs, defStyle);
	}

	/**
	 * Only one listener is kept: a later call replaces the earlier one, and passing null stops
	 * notifications.
	 */
	public void setOnCheckedChangedListener(OnCheckedChangeListener listener) {
		changeListener = listener;
	}

	private void readAttributes(AttributeSet attrs, int defStyle) {
		int paddingLeft = 0;
		int paddingRight = 0;

		if (attrs != null) {
			// Values come first from the explicit attrs, then from the defStyle theme attribute,
			// then from the FsmsSimpleSwitchItem style resource.
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.FsmsSimpleSwitchItem, defStyle,
					R.style.FsmsSimpleSwitchItem);

			// Collects only the attribute indices present in the resolved set; when there are
			// none, the array stays null and the loop is skipped.
			int [] ATTRS = a.getIndexCount() > 0 ? new int[a.getIndexCount()] : null;
			if (ATTRS != null) {
				for (int i = 0; i < ATTRS.length; i++) {
					ATTRS[i] = a.getIndex(i);
				}
			}
			if (ATTRS != null && ATTRS.length > 0) {
				for (int index : ATTRS) {
					// Indices into R.styleable.FsmsSimpleSwitchItem
					switch (index) {
					case 0:
						// A missing resource id falls back to TextAppearance_IconTitleNormal.
						int labelAppearance = a.getResourceId(index,
								R.style.TextAppearance_IconTitleNormal);
						label.setTextAppearance(getContext(), labelAppearance);
						break;
					case 1:
						paddingLeft = a.getDimensionPixelSize(index, 0);
						break;
					case 2:
						paddingRight = a.getDimensionPixelSize(index, 0);
						break;
					case 3:
						Drawable drawable = a.getDrawable(index);
						if (drawable != null) {
							icon.setImageDrawable(drawable);
							int dimension = getResources()
									.getDimensionPixelSize(
											R.dimen.fsms_list_icon_size);
							// Moves the label's left padding to the list icon size so the text
							// clears the icon, and keeps the top, right and bottom padding.
							label.setPadding(dimension, label.getPaddingTop(),
									label.getPaddingRight(),
									label.getPaddingBottom());
						} else {
							// An icon attribute that resolves to no drawable hides the icon
							// instead of leaving an empty slot.
							icon.setVisibility(GONE);
						}
						break;
					case 4:
						String text = a.getString(index);
						label.setText(text);
						break;
					case 6:
						boolean visible = a.getBoolean(index, true);
						checkBox.setVisibility(visible ? VISIBLE : GONE);
						break;
					default:
						break;
					}
				}
			}
			a.recycle();
		}

		// Runs outside the attrs check, so both insets are always applied, with 0 for any padding
		// that was not given.
		UiHelper.setLayerInsets(this, paddingLeft, paddingRight);
	}

	public static interface OnCheckedChangeListener {

		public void onSwitchChecked(FsmsSimpleSwitchItem object,
				boolean isChecked);

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The id check limits events to this item's own checkbox, and the listener receives the
		// whole item rather than the checkbox.
		if (buttonView.getId() == checkBox.getId() && changeListener != null) {
			changeListener.onSwitchChecked(this, isChecked);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		// A disabled item dims the icon to 30% alpha; an enabled one restores full opacity.
		icon.setAlpha(enabled ? 1f : 0.3f);
		label.setEnabled(enabled);
		checkBox.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	@Override
	public boolean isChecked() {
		return checkBox.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		// Goes through the checkbox, so a real state change here also fires onCheckedChanged and
		// the registered listener.
		checkBox.setChecked(checked);
	}

	@Override
	public void toggle() {
		checkBox.toggle();
	}
}
