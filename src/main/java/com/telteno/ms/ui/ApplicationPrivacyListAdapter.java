/*
 * Abstract base for expandable list adapters backed by cursor trees, keeping the owning
 * full-screen activity for subclasses. A static helper picks and tints a privacy-rating icon, or
 * hides it, from a numeric rating.
 */
package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Group rows use groupLayout both collapsed and expanded, and child rows use childLayout for the
 * last child too. The cursor stays null until one is supplied.
 */
public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter
{

    public ApplicationPrivacyListAdapter(BaseFullScreenActivity activity, String groupFrom[], int groupTo[], String childFrom[], int childTo[], int groupLayout, int childLayout)
    {
        super(activity, null, groupLayout, groupLayout, groupFrom, groupTo, childLayout, childLayout, childFrom, childTo);
        // Kept so subclasses can reach the activity when binding rows.
        this.activity = activity;
    }

    /**
     * Ratings 1, 2 and 3 each get their own drawable and tint, then become visible; any other
     * value, such as 0 or 4, hides the icon and returns early. Example: rating 2 sets
     * ic_privacy_rating_2 multiplied by privacy_rating_2_tint.
     */
    public static void applyPrivacyIcon(Resources resources, ImageView icon, int rating)
    {
        switch (rating)
        {
        default:
            icon.setVisibility(View.GONE);
            return;

        case 1:
            icon.setBackgroundResource(R.drawable.ic_privacy_rating_1);
            // mutate gives this view its own drawable state, so the colour filter does not spread
            // to other users of the same resource.
            icon.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_1_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 2:
            icon.setBackgroundResource(R.drawable.ic_privacy_rating_2);
            icon.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_2_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 3:
            icon.setBackgroundResource(R.drawable.ic_privacy_rating_3);
            icon.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_3_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;
        }
        // Only ratings 1 to 3 reach this line, because the default case returns.
        icon.setVisibility(View.VISIBLE);
    }

    protected final BaseFullScreenActivity activity;
}
