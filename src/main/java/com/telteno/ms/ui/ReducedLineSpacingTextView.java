/*
 * A TextView that shrinks its text to fit. On width or text changes it measures the longest word,
 * or the whole text when single-line, and binary-searches the largest size narrower than the
 * content width. onPreDraw lowers the size by 3 px each frame while the laid-out text is taller
 * than the space, and onMeasure adds height when the font's line spacing exceeds getLineHeight.
 * transformedText caches the measured string until the text changes.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.method.TransformationMethod;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ReducedLineSpacingTextView extends TextView
{
    private final String logTag = "ReducedLineSpacingTextView";

    /**
     * Only recorded for getTextToMeasure; super.setSingleLine is not called.
     */
    private boolean singleLine;
    private Paint paint;
    private final float lineSpacingMultiplier = 1.5f;

    final private String fontPath = "fonts/fsecuresans-bold-webfont.ttf";
    private String transformedText;

    public ReducedLineSpacingTextView(Context context)
    {
        super(context);
        initView(context);
    }

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView(context);
    }

    public ReducedLineSpacingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context)
    {
        paint = new Paint();

        // The bold face is applied only when the resource flag is true and the lookup returns a
        // typeface.
        if (context.getResources().getBoolean(R.bool.fs_bold_font_enabled))
        {
            Typeface typeface = Typefaces.getTypeface(context, fontPath);

            if (typeface != null)
            {
                setTypeface(typeface);
            }
        }
    }

    @Override
    public void setSingleLine(boolean singleLine)
    {
        this.singleLine = singleLine;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();

        if (needsShrink(width))
        {
            fitTextToWidth(width);
        }

        // getFontMetricsInt(null) returns the font's line spacing; if it is 40 and getLineHeight
        // is 36, the height grows by 4 px.
        int fontLineHeight = getPaint().getFontMetricsInt(null);
        int diff = fontLineHeight - getLineHeight();

        if (diff > 0)
        {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight()+diff);
        }
    }

    // binary search for the largest text size at which the text fits the width
    private void fitTextToWidth(int width)
    {
        // The search runs from 2 up to 2 × the current size − 2 and stops once the gap is 1.5 or
        // less. smallerSize is always a size whose width fits, or the minimum. For a 20 px size
        // the range is 2–38 and the first probe is 20.
        String text = getTextToMeasure();
        int contentWidth = width-getPaddingLeft()-getPaddingRight();

        paint.set(getPaint());
        float textHeight = paint.getTextSize();
        float minTextSize = 2.f;
        float maxTextSize = 2.f * textHeight - 2.f;

        float smallerSize, biggerSize;

        smallerSize = minTextSize;
        biggerSize = maxTextSize;

        while ((biggerSize - smallerSize) > 1.5f)
        {
            float middleSize = 0.5f * (biggerSize + smallerSize);
            float textWidth;

            paint.setTextSize(middleSize);

            textWidth = paint.measureText(text);

            if (textWidth < contentWidth)
            {
                smallerSize = middleSize;
            }
            else
            {
                biggerSize = middleSize;
            }
        }

        setTextSize(TypedValue.COMPLEX_UNIT_PX, smallerSize);
    }

    private boolean needsShrink(int width)
    {
        // Returns false before layout (content width 0 or less) and for null text, so no resize
        // happens then.
        int contentWidth = width-getPaddingLeft()-getPaddingRight();

        if (contentWidth <= 0)
        {
            return false;
        }

        if (getText() == null)
        {
            return false;
        }

        String text = getTextToMeasure();

        float textWidth = getPaint().measureText(text);

        return (textWidth > contentWidth);
    }

    @Override
    public boolean onPreDraw()
    {
        boolean shouldDraw = super.onPreDraw();

        if (shouldDraw)
        {
            // Returning false cancels this frame; each pass removes 3 px while the size is above
            // 20, so from 30 it goes 27, 24, 21, 18 and then stops.
            int availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();

            boolean tooBig = (availableHeight > 0 && getText() != null && getLayout() != null) && (getLayout().getHeight() > availableHeight);

            if (tooBig)
            {
                float textSize = getTextSize();
                int decrementSize = 3;
                int minSize = 20;

                if (textSize > minSize)
                {
                    shouldDraw = false;
                    textSize -= decrementSize;
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }

        return shouldDraw;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        // Clearing the cache makes the next measurement use the new text.
        transformedText = null;
        // Before layout getWidth is 0, so needsShrink returns false and nothing changes.
        int width = getWidth();

        if (needsShrink(width))
        {
            fitTextToWidth(width);
        }
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // Only width changes can make the text wider than its space, so height-only changes are
        // ignored.
        if (w != oldw)
        {
            if (needsShrink(w))
            {
                fitTextToWidth(w);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Clears the shared Typefaces cache whenever any instance is detached.
        Typefaces.clearCache();

        super.onDetachedFromWindow();
    }

    /**
     * Null text gives "". Otherwise it takes the longest space-separated word, keeping the first
     * on ties, so "Hello wonderful world" gives "wonderful". That word is passed through the
     * transformation method because the transformed form is what gets drawn.
     */
    private String getTextToMeasure()
    {
        if (getText() == null)
        {
            transformedText = "";
        }
        else if (transformedText == null)
        {
            if (singleLine)
            {
                transformedText = getText().toString();
            }
            else
            {
                String text = getText().toString();
                String[] words = text.split(" ");
                String longest = "";

                for (String word : words)
                {
                    if (word.length() > longest.length())
                    {
                        longest = word;
                    }
                }

                TransformationMethod transformationMethod = getTransformationMethod();

                if (transformationMethod != null)
                {
                    transformedText = transformationMethod.getTransformation(longest, this).toString();
                }
                else
                {
                    transformedText = longest;
                }
            }
        }

        return transformedText;
    }

    /**
     * Span that sets the given typeface on the paint for both drawing and measuring; the family
     * passed to super is not used by these overrides.
     */
    static class CustomTypefaceSpan extends TypefaceSpan
    {
        private final Typeface typeface;

        public CustomTypefaceSpan(String family, Typeface typeface)
        {
            super(family);

            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint ds)
        {
            ds.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint)
        {
            paint.setTypeface(typeface);
        }
    }
}
