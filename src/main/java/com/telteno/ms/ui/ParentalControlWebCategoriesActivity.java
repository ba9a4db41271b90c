/*
 * Shows the web content categories as a multi-choice list built from WebContentCategoryToUiHelper
 * items. onResume sets each check mark from the stored category map, looked up by category code. A
 * tap reads the item's stored int value, derives a flag from it, and passes that flag to
 * getBooleanSetting for the item's category and each of its extra categories.
 */
package com.telteno.ms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telteno.core.feature.parentalcontrol.IParentalControlSettings;
import com.telteno.ms.R;
import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.tracking.TrackableActivity;
import com.telteno.parentalcontrol.ParentalControlSettings;

import java.util.Hashtable;

public class ParentalControlWebCategoriesActivity extends TrackableActivity implements AdapterView.OnItemClickListener {

	private ListView categoryList;
	private WebContentCategoryToUiHelper categoryHelper;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parental_control_web_activity_layout);

		UiHelper.lockOrientationOnSmallScreen(this);

		categoryHelper = new WebContentCategoryToUiHelper(this);
		titleView = (TextView) findViewById(R.id.web_category_page_title);
		categoryList = (ListView) findViewById(R.id.web_category_list);
		categoryList.setAdapter(new ArrayAdapter(this, R.layout.pc_multichoice_list_item,
				categoryHelper.items));
		// Multiple choice mode lets the ListView keep its own checked state per row. That state is
		// filled from settings in onResume.
		categoryList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		categoryList.setOnItemClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		titleView.setText(R.string.pc_web_control_title);
		// Fill check box selections
		Hashtable<String, Boolean> categories = ParentalControlSettings.getInstance().getCategoryMap();
		for (int i = 0; i < categoryHelper.items.size(); ++i) {
			// Entries are looked up by each item's main category code; the extra categories are
			// not read here.
			Boolean state = categories.get(categoryHelper.items.get(i).category.code);
			categoryList.setItemChecked(i, state);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Guards against taps on rows past the end of the helper's item list.
		if (categoryHelper == null || position >= categoryHelper.items.size()) {
			return;
		}

		IParentalControlSettings settings = ParentalControlSettings.getInstance();
		WebContentCategoryToUiHelper.CategoryItem issueItem = categoryHelper.items.get(position);
		int currentValue = settings.getIntSetting(issueItem.category.code);
		// Ignore categories that have no stored setting
		if (currentValue == -1) {
			return;
		}

		// The flag is true only when the stored value is 0. For example, a stored 1 gives false.
		boolean isAllowedCategory = currentValue == 0;

		settings.getBooleanSetting(issueItem.category.code, isAllowedCategory);
		// Update its friends
		for (OrspCommon.OrspCategory extraCat : issueItem.extraCategories) {
			settings.getBooleanSetting(extraCat.code, isAllowedCategory);
		}
	}
}
