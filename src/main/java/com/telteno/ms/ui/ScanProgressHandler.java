/*
 * Mirrors the scan counters kept by a ScanStateHandler onto whichever progress bars and text views
 * are currently bound. Views are held through weak references, so every update reads each
 * reference and skips views that are gone or not yet bound. bindViews swaps in a new set of views
 * and calls refresh. Depending on whether the state handler reports an active scan, refresh clears
 * the counters, redraws the last progress or hides the bars. The state handler also calls
 * updateProgress directly as poll results arrive.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telteno.antivirus.InfectionManager;
import com.telteno.common.FileNameUtilities;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.lang.ref.WeakReference;

public class ScanProgressHandler {
    /**
     * Source of processedFiles, totalFiles, progressMax and infectedFileUri, which are read on
     * every update.
     */
    private ScanStateHandler stateHandler;
    /**
     * Remembers the last showInfectedFile flag passed to updateProgress, so refresh can redraw the
     * file line the same way after views are rebound.
     */
    private boolean completed;

    // as gui elements can change, weak references are needed !
    private WeakReference<TextView> titleView;
    /**
     * Package-visible, unlike the other references, and not set by bindViews, so it stays empty
     * unless something assigns it.
     */
    WeakReference<ProgressBar> primaryProgressBar;
    private WeakReference<ProgressBar> secondaryProgressBar;
    private WeakReference<TextView> filesCountView;
    private WeakReference<TextView> infectionsCountView;
    private WeakReference<TextView> threatsCountView;
    private WeakReference<TextView> infectedFileView;

    /**
     * Each reference starts out wrapping null, so the update methods can call get() and test the
     * view without first checking whether the reference exists.
     */
    ScanProgressHandler(ScanStateHandler stateHandler) {
        this.stateHandler = stateHandler;
        this.titleView = new WeakReference<TextView>(null);
        this.primaryProgressBar = new WeakReference<ProgressBar>(null);
        this.secondaryProgressBar = new WeakReference<ProgressBar>(null);
        this.filesCountView = new WeakReference<TextView>(null);
        this.infectionsCountView = new WeakReference<TextView>(null);
        this.threatsCountView = new WeakReference<TextView>(null);
        this.infectedFileView = new WeakReference<TextView>(null);
    }

    final void bindViews(TextView title, ProgressBar progress, TextView filesCount, TextView infectionsCount,
                         TextView threatsCount, TextView infectedFileView) {
        // The new references replace the old ones outright, so views from an earlier binding are
        // no longer updated.
        this.titleView = new WeakReference<TextView>(title);
        this.secondaryProgressBar = new WeakReference<ProgressBar>(progress);
        this.filesCountView = new WeakReference<TextView>(filesCount);
        this.infectionsCountView = new WeakReference<TextView>(infectionsCount);
        this.threatsCountView = new WeakReference<TextView>(threatsCount);
        this.infectedFileView = new WeakReference<TextView>(infectedFileView);

        // Redraws straight away only when a progress bar is supplied; text views bound without a
        // bar stay untouched until the next update.
        if (progress != null) {
            refresh();
        }
    }

    final void refresh() {
        // hasActiveScan may itself query the scan job provider and switch the state to
        // SCANNING_FILES, so a refresh can also resume a scan started earlier.
        if (stateHandler.hasActiveScan()) {
            setProgressVisible(true);
            // Zero processed files means no file has been reported yet, so the counters are shown
            // as zero and the file line flag is cleared.
            if (stateHandler.processedFiles == 0) {
                completed = false;
                resetCounters();
            }
            else {
                setProgressMax(stateHandler.progressMax);
                updateProgress(completed);
            }
        } else {
            // With no active scan, the stored flag is cleared so the next scan starts without the
            // file line, and the bars are hidden.
            completed = false;
            setProgressVisible(false);
        }
    }

    /**
     * Makes each bound bar determinate with the given maximum; the state handler keeps progressMax
     * at -1 until a poll computes it.
     */
    private void setProgressMax(int max) {
        if (primaryProgressBar.get() != null) {
            this.primaryProgressBar.get().setVisibility(View.VISIBLE);
            this.primaryProgressBar.get().setIndeterminate(false);
            this.primaryProgressBar.get().setMax(max);
        }

        if (secondaryProgressBar.get() != null) {
            this.secondaryProgressBar.get().setVisibility(View.VISIBLE);
            this.secondaryProgressBar.get().setIndeterminate(false);
            this.secondaryProgressBar.get().setMax(max);
        }
    }

    public final void updateProgress(boolean showInfectedFile) {
        completed = showInfectedFile;
        final MobileSecurityApplication app = MobileSecurityApplication.getInstance();
        final InfectionManager manager = RuntimeEngine.getInstance().infectionManager;

        // Uses the processed count while it is below the total, and otherwise jumps to
        // progressMax. For example, totalFiles 200 gives progressMax 202: 150 processed files
        // draws 150 of 202, and 200 processed files draws 202 of 202, a full bar.
        final int pos =
                stateHandler.processedFiles < stateHandler.totalFiles ? stateHandler.processedFiles : stateHandler.progressMax;

        if (primaryProgressBar.get() != null) {
            // The maximum is set again on every update because each poll recomputes progressMax.
            this.setProgressMax(stateHandler.progressMax);
            primaryProgressBar.get().setProgress(pos);
        }

        if (secondaryProgressBar.get() != null) {
            this.setProgressMax(stateHandler.progressMax);
            secondaryProgressBar.get().setProgress(pos);
        }

        if (titleView.get() != null) {
            titleView.get().setText(app.getString(R.string.scanning_device_memory));
        }

        if (infectedFileView.get() != null) {
            // The state handler's poll passes true once no counter has changed for more than ten
            // seconds, and then the current file's truncated name is shown; Html.fromHtml lets the
            // formatted string carry markup.
            if (showInfectedFile) {
                String progressDetails =
                        app.getString(R.string.last_scanned_file_location,
                                FileNameUtilities.truncateName(FileNameUtilities.getFileName(app, stateHandler.
                                        infectedFileUri)));
                infectedFileView.get().setText(Html.fromHtml(progressDetails));

                infectedFileView.get().setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the view's space in the layout, unlike GONE.
                infectedFileView.get().setVisibility(View.INVISIBLE);
            }
        }

        if (filesCountView.get() != null) {
            filesCountView.get().setText(
                    app.getString(R.string.text_message_common_files_scanned, stateHandler.
                            processedFiles));
        }
        if (infectionsCountView.get() != null) {
            infectionsCountView.get().setText(
                    app.getString(R.string.text_message_common_infections,
                            manager.infectedCount +
                            manager.suspectCount - manager.suspectCount));
        }
        if (threatsCountView.get() != null) {
            threatsCountView.get().setText(
                    app.getString(R.string.text_message_common_threats,
                            manager.suspectCount));
        }
    }

    /**
     * Shows all three counters as zero and makes the bars visible, without touching the bar
     * position or maximum.
     */
    private void resetCounters() {
        this.setProgressVisible(true);
        final Context context = MobileSecurityApplication.getInstance();
        if (filesCountView.get() != null) {
            filesCountView.get().setText(
                    context.getString(R.string.text_message_common_files_scanned,
                            0));
        }
        if (infectionsCountView.get() != null) {
            infectionsCountView.get().setText(
                    context.getString(R.string.text_message_common_infections,
                            0));
        }
        if (threatsCountView.get() != null) {
            threatsCountView.get().setText(
                    context.getString(R.string.text_message_common_threats, 0));
        }
    }

    public final void setProgressVisible(boolean shouldBeVisible) {
        if (primaryProgressBar.get() != null) {
            primaryProgressBar.get().setVisibility(
                shouldBeVisible ? View.VISIBLE : View.INVISIBLE);
        }

        if (secondaryProgressBar.get() != null) {
            secondaryProgressBar.get().setVisibility(
                shouldBeVisible ? View.VISIBLE : View.INVISIBLE);
        }

        if (infectedFileView.get() != null) {
            infectedFileView.get().setVisibility( View.VISIBLE );
        }
    }
}
