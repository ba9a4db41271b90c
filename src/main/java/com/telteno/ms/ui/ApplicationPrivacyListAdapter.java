package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

/**
 * Group rows use layout i both collapsed and expanded, and child rows use layout j for the last
 * child too. The cursor stays null until one is supplied.
 */
public abstract class ApplicationPrivacyListAdapter extends SimpleCursorTreeAdapter
{

    public ApplicationPrivacyListAdapter(BaseFullScreenActivity basefullscreenactivity, String as[], int ai[], String as1[], int ai1[], int i, int j)
    {
        super(basefullscreenactivity, null, i, i, as, ai, j, j, as1, ai1);
        activity = basefullscreenactivity;
    }

    /**
     * Levels 1 to 3 each get their own background tinted with their own color. Any other value
     * hides the view.
     */
    public static void applyPrivacyIcon(Resources resources, ImageView imageview, int i)
    {
        switch (i)
        {
        default:
            imageview.setVisibility(View.GONE);
            return;

        case 1:
            imageview.setBackgroundResource(R.drawable.ic_privacy_rating_1);
            // mutate() keeps the tint on this view's drawable instead of the state shared with
            // other views using the same resource.
            imageview.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_1_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 2:
            imageview.setBackgroundResource(R.drawable.ic_privacy_rating_2);
            imageview.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_2_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 3:
            imageview.setBackgroundResource(R.drawable.ic_privacy_rating_3);
            imageview.getBackground().mutate().setColorFilter(resources.getColor(R.color.privacy_rating_3_tint), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;
        }
        imageview.setVisibility(View.VISIBLE);
    }

    protected final BaseFullScreenActivity activity;
}
