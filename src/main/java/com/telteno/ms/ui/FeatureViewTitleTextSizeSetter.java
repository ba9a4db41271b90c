/*
 * Sizes feature titles so that the longest single word among a fixed set of title strings fits
 * across a title view. The first call for a style derives a density-based minimum size and side
 * margin, then measures the view, waiting for the next layout pass if its width is still 0. It
 * shrinks the view's current size until the word fits, caches the result per style and applies it.
 * Later calls reuse the cached size until clearCache empties the cache.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.EnumMap;

class FeatureViewTitleTextSizeSetter {

    /**
     * Written by applyTextSize before each fitTextSize call that follows it; fitTextSize reads
     * both, so it must not run before they are set.
     */
    private static int minTextSize;
    private static int featureMargin;
    /**
     * One size per style, shared by every view of that style; a missing entry or a stored 0 both
     * force a new measurement.
     */
    private static EnumMap<TitleStyle, Float> sizeCache = new EnumMap<TitleStyle, Float>(TitleStyle.class);

    private static int baseTextSizeDp = 16;
    private static final int[] titleStringIds = new int[] { R.string.title_finder, R.string.title_backup,
        R.string.title_content_control, R.string.title_safe_login, R.string.title_virus_scanner,
        R.string.title_wifi_auditor, R.string.title_browsing_protection };

    enum TitleStyle {
        STATUS,
        FEATURE
    }

    private static void applyTextSize(final TitleStyle style, final TextView textView) {
        if (sizeCache.get(style) == null || sizeCache.get(style) == 0) {
            // Example: at 320 ydpi the margin is 320 / 160 * 16 = 32 px, and the minimum size
            // below is also 32 px.
            featureMargin = Math.round(textView.getContext().getResources().getDisplayMetrics().ydpi / 160f * 16f);
            // The minimum text size adjusted by display density
            minTextSize = Math.round(baseTextSizeDp * (textView.getContext()
                .getResources().getDisplayMetrics().ydpi / 160f));

            Context context = textView.getContext();

            // Longest by character count, not by rendered width.
            final String longestWord = findMaxWord(context);

            // The layout size is not always known when launching fragment, if
            // the measuredWidth comes as 0 then we need wait and then return
            if (textView.getMeasuredWidth() == 0) {
                ViewTreeObserver observer = textView.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver obs = textView.getViewTreeObserver();
                        // Removed on its first call, so the size is fitted once, from the first
                        // layout that reports a width.
                        obs.removeGlobalOnLayoutListener(this);

                        float textSize = fitTextSize(textView.getTextSize(), textView.getMeasuredWidth(),
                            longestWord, textView.getTypeface());
                        sizeCache.put(style, textSize);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    }
                });
                return;
            }

            float textSize = fitTextSize(textView.getTextSize(), textView.getMeasuredWidth(),
                longestWord, textView.getTypeface());
            sizeCache.put(style, textSize);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            return;

        }
        // Cache hit: no measuring, the stored pixel size is applied directly.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeCache.get(style));
    }

    public static void clearCache() {
        sizeCache.clear();
    }

    public static void setStatusTextSize(final TextView textView) {
        applyTextSize(TitleStyle.STATUS, textView);
    }

    public static void setFeatureTextSize(final TextView textView) {
        applyTextSize(TitleStyle.FEATURE, textView);
    }

    private static float fitTextSize(final float aTextViewDefaultSize, final float aViewWidth,
            final String aLongestWord, final Typeface defaultTypeface) {
        float textSize = aTextViewDefaultSize;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        // Measured in the bold form of the view's typeface, whatever style the view itself uses.
        paint.setTypeface(Typeface.create(defaultTypeface, Typeface.BOLD));
        float longestWordWidth = paint.measureText(aLongestWord);
        // Shrinks 1 px at a time until the word is narrower than width minus margin, or the size
        // reaches the minimum. Example: 48 px start, 400 px width and 32 px margin means the word
        // must measure under 368 px. A start size at or below the minimum is returned unchanged.
        while (textSize > minTextSize && longestWordWidth >= aViewWidth - featureMargin) {
            textSize = textSize - 1;
            paint.setTextSize(textSize);
            longestWordWidth = paint.measureText(aLongestWord);
        }
        return textSize;
    }

    private static String findMaxWord(final Context aContext) {
        String maxWord = "";
        for (int titleStringId : titleStringIds) {
            String title = aContext.getString(titleStringId);
            // Splits on single spaces only; on equal lengths the earlier word is kept.
            for (String word : title.split(" ")) {
                if (word.length() > maxWord.length()) { maxWord = word; }
            }
        }
        return maxWord;
    }

}
