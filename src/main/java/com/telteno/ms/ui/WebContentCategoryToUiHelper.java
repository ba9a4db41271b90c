/*
 * Builds the ordered list of web content categories that the filter UI shows. Each entry pairs a
 * primary category with a localized label and optional extra categories grouped under the same
 * entry. The list is filled once, in the constructor, from the activity's string resources, so
 * labels match the locale at construction time.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.telteno.ms.reputation.OrspCommon;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;

import java.util.ArrayList;

public class WebContentCategoryToUiHelper {
	
	/**
	 * Inner, non-static class, so instances exist only through a helper instance.
	 */
	public class CategoryItem {
		public final OrspCommon.OrspCategory category;
		public final ArrayList<OrspCommon.OrspCategory> extraCategories;
		private String label;
		
		CategoryItem(OrspCommon.OrspCategory category, String label, OrspCommon.OrspCategory... extra)
		{
			this.label = label;
			this.category = category;
			// Copies the varargs into a list. With no extras the list is empty rather than null.
			this.extraCategories = new ArrayList<OrspCommon.OrspCategory>();
			for (OrspCommon.OrspCategory categoryExtra : extra ) {
				this.extraCategories.add(categoryExtra);
			}
		}
		
		/**
		 * Returning the label lets widgets that display objects through toString, such as an
		 * ArrayAdapter, show the item directly.
		 */
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	/**
	 * Insertion order is the display order; the field is package-private and the list itself is
	 * mutable.
	 */
	final ArrayList<CategoryItem> items = new ArrayList<WebContentCategoryToUiHelper.CategoryItem>();
	
	public WebContentCategoryToUiHelper(FragmentActivity activity) {
		Resources resources = activity.getResources();
		items.add(new CategoryItem(OrspCategory.ADULT,						resources.getString(R.string.fsecm_webfilter_category_adult)));
		items.add(new CategoryItem(OrspCategory.CHAT,						resources.getString(R.string.fsecm_webfilter_category_chat)));
		items.add(new CategoryItem(OrspCategory.WEBMAIL,					resources.getString(R.string.fsecm_webfilter_category_email)));
		items.add(new CategoryItem(OrspCategory.WEAPONS,					resources.getString(R.string.fsecm_webfilter_category_weapons)));
		items.add(new CategoryItem(OrspCategory.GAMBLING,					resources.getString(R.string.fsecm_webfilter_category_gambling)));
		items.add(new CategoryItem(OrspCategory.DRUGS,						resources.getString(R.string.fsecm_webfilter_category_drugs)));
		items.add(new CategoryItem(OrspCategory.DATING,						resources.getString(R.string.fsecm_webfilter_category_dating)));
		items.add(new CategoryItem(OrspCategory.SOCIAL_NETWORKING,			resources.getString(R.string.fsecm_webfilter_category_social)));
		items.add(new CategoryItem(OrspCategory.FORUM,						resources.getString(R.string.fsecm_webfilter_category_forums)));
		items.add(new CategoryItem(OrspCategory.BLOGS,						resources.getString(R.string.fsecm_webfilter_category_blogs)));
		// One entry covers both shopping and auctions, so choosing it applies to both categories.
		items.add(new CategoryItem(OrspCategory.SHOPPING,					resources.getString(R.string.fsecm_webfilter_category_shopping), OrspCategory.AUCTIONS ));
		items.add(new CategoryItem(OrspCategory.CULTS,						resources.getString(R.string.fsecm_webfilter_category_cults)));
		items.add(new CategoryItem(OrspCategory.ALCOHOL_AND_TOBACCO,		resources.getString(R.string.fsecm_webfilter_category_alchtobacco)));
		// Hate and violence share one entry in the same way.
		items.add(new CategoryItem(OrspCategory.HATE,						resources.getString(R.string.fsecm_webfilter_category_hate), OrspCategory.VIOLENCE ));
		items.add(new CategoryItem(OrspCategory.WAREZ,						resources.getString(R.string.fsecm_webfilter_category_warez)));
		items.add(new CategoryItem(OrspCategory.ANONYMIZERS,				resources.getString(R.string.fsecm_webfilter_category_anonymizers)));
		
		// unknown is the last always
		items.add(new CategoryItem(OrspCategory.UNKNOWN,					resources.getString(R.string.fsecm_webfilter_category_unknown)));
	}
}
