/*
 * Shows a full-screen dialog with two bar charts covering the last 30 days, one for anti-virus
 * results and one for browsing protection, each with summary totals. onCreateView styles both
 * charts, fills in the date range, hides the container of any disabled feature and then asks the
 * local tracker to load statistics, passing this dialog as the callback. Results arrive in
 * onStatisticsLoaded, which switches to the UI thread and, for each non-null array, builds one
 * coloured bar per day, sums the counts into the summary texts and hands the bars to setChartData.
 * The OK button sets an OK result and dismisses the dialog.
 */
package com.telteno.ms.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telteno.core.RuntimeEngine;
import com.telteno.core.feature.Feature;
import com.telteno.ms.telteno_pc.R;
import com.telteno.ms.tracking.local.AvDayResult;
import com.telteno.ms.tracking.local.BpDayResult;
import com.telteno.ms.tracking.local.LocalStatsManager;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;

public class ProtectionStatisticDialog extends BaseDialog implements View.OnClickListener,
        LocalStatsManager.ICallBack {

    /**
     * Both charts are kept in fields because onStatisticsLoaded fills them later, after
     * onCreateView has returned.
     */
    private BarChart antiVirusChart;
    private BarChart browsingChart;
    /**
     * Kept so the callback can find the summary text views after the view has been built.
     */
    private View rootView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme works together with onStart, which stretches the window to match
        // its parent in both directions.
        setStyle(STYLE_NORMAL, R.style.MyFullScreenDialogTheme);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.protection_statistics_dialog, container);

        rootView.findViewById(R.id.ok_button).setOnClickListener(this);

        if (!Feature.ANTI_VIRUS.isEnabled(getActivity())) {
            Feature.BROWSING_PROTECTION.isEnabled(getActivity());
        }

        // Exactly one of the two header elements stays visible: the headline when the flag is
        // false, the large shield when it is true.
        if (getResources().getBoolean(R.bool.hide_status_headline)) {
            ((TextView) rootView.findViewById(R.id.status_widget_headline)).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.shield_large).setVisibility(View.GONE);
        }

        antiVirusChart = (BarChart) rootView.findViewById(R.id.antiVirusChart);

        // The chart is still styled below even when its container is hidden, so the callback can
        // fill it without checking the feature again.
        if (!Feature.ANTI_VIRUS.isEnabled(getActivity())) rootView.findViewById(R.id.antiVirusChartContainer).setVisibility(View.GONE);

        setupChart(antiVirusChart);

        browsingChart = (BarChart) rootView.findViewById(R.id.browsingChart);

        if (!Feature.BROWSING_PROTECTION.isEnabled(getActivity())) rootView.findViewById(R.id.browsingChartContainer).setVisibility(View.GONE);

        setupChart(browsingChart);

        int color = getResources().getColor(R.color.light_grey);
        // Multiplying by zero and adding the colour turns every pixel of the icons solid light
        // grey while keeping their alpha.
        LightingColorFilter colorFilter = new LightingColorFilter(0x000000, color);
        ((ImageView) rootView.findViewById(R.id.antiVirusChartIcon)).setColorFilter(colorFilter);
        ((ImageView) rootView.findViewById(R.id.browsingChartIcon)).setColorFilter(colorFilter);

        Calendar date = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.getDefault());

        String endDate = format.format(date.getTime());
        // Stepping back 29 days gives a 30-day range that includes today; for example, if today is
        // the 30th of a month, the start is the 1st.
        date.add(Calendar.DAY_OF_MONTH, -29); // 30 days total back
        String startDate = format.format(date.getTime());

        // The same range is shown as the loading text until data arrives.
        String formattedString = String.format("%s - %s", startDate, endDate);

        TextView avDate = (TextView) rootView.findViewById(R.id.antiVirusLoadingText);
        avDate.setText(formattedString);

        ((TextView) rootView.findViewById(R.id.antiVirusStartDate)).setText(startDate);
        ((TextView) rootView.findViewById(R.id.antiVirusEndDate)).setText(endDate);
        ((TextView) rootView.findViewById(R.id.browsingStartDate)).setText(startDate);
        ((TextView) rootView.findViewById(R.id.browsingEndDate)).setText(endDate);

        RuntimeEngine.getInstance();
        // No chart data exists until the tracker calls onStatisticsLoaded on this dialog; until
        // then the charts show the no-data text set in setupChart.
        RuntimeEngine.getLocalTracker().loadStatistics(this);

        return rootView;
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog() can return null, for instance when the fragment is not shown as a dialog, so
        // the window is only resized when one exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        // The OK button is the only view this dialog registers as a click source.
        if (v.getId() == R.id.ok_button) {
            setResultCode(Activity.RESULT_OK);
            dismiss();
        }
    }

    /**
     * Applies the same styling to both charts; touch, pinch zoom and double-tap zoom are turned
     * off, so the charts are static pictures.
     */
    private void setupChart(BarChart chart) {
        chart.setDrawGridBackground(false);
        chart.setDoubleTapToZoomEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawBarShadow(false);
        chart.setTouchEnabled(false);

        // General setup
        chart.setDescription(null);

        chart.ᴵ().ʻ();

        int color = getResources().getColor(R.color.grey_50_alpha);

        YAxis leftAxis = chart.ˑ();
        leftAxis.ʽ();
        leftAxis.ˊ(color);

        YAxis rightAxis = chart.ˍ();
        rightAxis.ˋ(color);
        rightAxis.ˊ(color);
        rightAxis.ˊ();
        rightAxis.ʼ();
        rightAxis.setValueFormatter(new YAxisValueFormatter() {
            @Override
            public String ˊ(float v) {
                // Rounds axis values to whole numbers, for example 2.4 becomes "2" and 2.5 becomes
                // "3".
                return Integer.toString(Math.round(v));
            }
        });

        XAxis xAxis = chart.getXAxis();
        xAxis.ˊ();
        xAxis.ˋ();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        chart.setNoDataText(getString(R.string.statistics_no_data));
    }

    /**
     * The entries list holds BarEntry objects, and colors must be parallel to it: colors[i] paints
     * the bar whose x index is i.
     */
    private static void setChartData(LinkedList entries, int [] colors, BarChart chart) {
        BarDataSet dataSet = new BarDataSet(entries, "");
        dataSet.setColors(colors);
        dataSet.ʼ();

        // One empty x-axis label per entry
        String [] dateLabels = new String[entries.size()];

        for (int i = 0; i < dateLabels.length; ++i) {
            dateLabels[i] = "";
        }

        // BarData takes one x label per entry, so the label array has the same length as the
        // entries and every bar has a slot with blank text.
        BarData barData = new BarData(dateLabels, dataSet);

        chart.setData(barData);
        chart.ʹ();
    }

    @Override
    public final void onStatisticsLoaded(final AvDayResult[] avResults, final BpDayResult[] bpResults) {

        Activity activity = getActivity();

        // If the dialog has already left its activity, the results are dropped, because there is
        // no activity to post to or views to update.
        if (activity == null || !isAdded()) {
            return;
        }

        final ProtectionStatisticDialog dialog = this;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Checked again because the dialog can be detached between posting the runnable
                // and running it.
                if (dialog.getActivity() == null || !dialog.isAdded()) {
                    return;
                }

                // The same variable serves as the loop index for both arrays.
                int type = 0;

                if (avResults != null) {
                    LinkedList barEntries = new LinkedList();

                    int [] colors = new int[avResults.length];

                    Resources resources = getResources();

                    int safeDays = 0;
                    int warnings = 0;
                    int outbreaks = 0;

                    // Each array element becomes one bar, with its array position as the x index
                    // and its colour at the same index in colors.
                    for (type = 0; type < avResults.length; ++type) {

                        final AvDayResult result = avResults[type];
                        final int days = result.detectionCount;
                        // The safe-days total is the sum of detectionCount over all days; for
                        // example, counts 1, 0 and 2 give 3.
                        safeDays += days;
                        final int warnCount = result.suspectCount;
                        warnings += warnCount;
                        final int outbreakCount = result.infectionCount;
                        outbreaks += outbreakCount;

                        final int pos = type;
                        // The bar height is the day's detectionCount, and pos is its slot on the x
                        // axis.
                        BarEntry entry = new BarEntry(days, pos);

                        barEntries.add(entry);

                        int colorId;

                        // Orange takes precedence over red: a day with 1 suspect and 2 infections
                        // is orange, and only a day with no suspects and at least one infection is
                        // red.
                        if (warnCount > 0) {
                            colorId = R.color.warn_orange;
                        } else if (outbreakCount > 0) {
                            colorId = R.color.red_neon;
                        } else {
                            colorId = R.color.grey_50_alpha;
                        }

                        final int color = resources.getColor(colorId);
                        colors[type] = color;
                    }

                    TextView safeDaysText = (TextView) rootView.findViewById(R.id.antiVirusSafeDays);
                    // The totals are inserted into format strings, so each resource must accept a
                    // single integer argument.
                    String text = getString(R.string.av_statistics_number_of_safe_days, safeDays);
                    safeDaysText.setText(text);

                    TextView warningText = (TextView) rootView.findViewById(R.id.antiVirusWarnings);
                    text = getString(R.string.av_statistics_number_of_warnings, warnings);
                    warningText.setText(text);

                    TextView outbreaksText = (TextView) rootView.findViewById(R.id.antiVirusOutbreaks);
                    text = getString(R.string.av_statistics_number_of_outbreaks, outbreaks);
                    outbreaksText.setText(text);

                    setChartData(barEntries, colors, antiVirusChart);
                }

                if (bpResults != null) {
                    LinkedList barEntries = new LinkedList();

                    int [] colors = new int[bpResults.length];

                    Resources resources = getResources();

                    int safeDays = 0;
                    int warnings = 0;

                    // Browsing results use only two colours: orange for days with blocked pages
                    // and grey for all other days.
                    for (type = 0; type < bpResults.length; ++type) {
                        final BpDayResult result = bpResults[type];

                        final int days = result.safeBrowsingCount;
                        safeDays += days;
                        final int warnCount = result.blockedPageCount;
                        warnings += warnCount;

                        final int pos = type;
                        // The bar height is the day's safeBrowsingCount.
                        BarEntry entry = new BarEntry(days, pos);

                        barEntries.add(entry);

                        int colorId;
                        if (warnCount > 0) {
                            colorId = R.color.warn_orange;
                        } else {
                            colorId = R.color.grey_50_alpha;
                        }

                        final int color = resources.getColor(colorId);
                        colors[type] = color;
                    }

                    TextView safeDaysText = (TextView) rootView.findViewById(R.id.browsingSafeDays);
                    String text = getString(R.string.browsing_statistics_number_of_safe_days, safeDays);
                    safeDaysText.setText(text);

                    TextView warningText = (TextView) rootView.findViewById(R.id.browsingWarnings);
                    text = getString(R.string.browsing_statistics_number_of_warnings, warnings);
                    warningText.setText(text);

                    // Called only after the totals are set, so an empty array still updates the
                    // texts and produces a chart with no bars.
                    setChartData(barEntries, colors, browsingChart);
                }
            }
        });
    }
}
