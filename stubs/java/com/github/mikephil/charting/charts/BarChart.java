// Stand-in for the MPAndroidChart bar chart library: only the members ProtectionStatisticDialog calls.
// It draws one plain bar an entry, an optional right-axis label of the highest value, or the
// no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {
    private final Legend legend = new Legend();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String noDataText = "";
    private String description;
    private boolean touchEnabled = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Legend ᴵ() {
        return legend;
    }

    public YAxis ˑ() {
        return leftAxis;
    }

    public YAxis ˍ() {
        return rightAxis;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setData(BarData data) {
        this.data = data;
    }

    public BarData getData() {
        return data;
    }

    /** Redraws the chart. */
    public void ʹ() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
        if (data == null || data.dataSet.entries.isEmpty()) {
            paint.setColor(0xff808080);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        final float labelWidth = rightAxis.enabled ? 32 * density : 0;
        final float width = getWidth() - labelWidth;
        final float height = getHeight();
        final float max = Math.max(1f, data.getYMax());
        final int count = data.xLabels.length > 0 ? data.xLabels.length : data.dataSet.entries.size();
        final float slot = width / count;
        final int[] colors = data.dataSet.colors;
        for (BarEntry e : data.dataSet.entries) {
            paint.setColor(colors[e.xIndex % colors.length]);
            final float top = height - height * e.value / max;
            canvas.drawRect(e.xIndex * slot + slot * 0.1f, top, (e.xIndex + 1) * slot - slot * 0.1f, height, paint);
        }
        if (rightAxis.enabled) {
            paint.setColor(rightAxis.textColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rightAxis.format(max), getWidth(), paint.getTextSize(), paint);
        }
    }
}
