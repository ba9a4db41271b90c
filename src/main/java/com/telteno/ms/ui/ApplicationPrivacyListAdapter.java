package com.telteno.ms.ui;

import android.content.res.Resources;
import android.graphics.PorterDuff;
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
            imageview.setVisibility(8);
            return;

        case 1:
            imageview.setBackgroundResource(0x7f0200c6);
            // mutate() keeps the tint on this view's drawable instead of the state shared with
            // other views using the same resource.
            imageview.getBackground().mutate().setColorFilter(resources.getColor(0x7f09003b), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 2:
            imageview.setBackgroundResource(0x7f0200c7);
            imageview.getBackground().mutate().setColorFilter(resources.getColor(0x7f09003f), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;

        case 3:
            imageview.setBackgroundResource(0x7f0200c8);
            imageview.getBackground().mutate().setColorFilter(resources.getColor(0x7f09003a), android.graphics.PorterDuff.Mode.MULTIPLY);
            break;
        }
        imageview.setVisibility(0);
    }

    protected final BaseFullScreenActivity activity;
}
