package com.telteno.ufo.scanner;

import com.telteno.ufo.contentprovider.ContentProviderHelper;
import com.telteno.ufo.notifications.NotificationHelper;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Abstract superclass for any class designated to take care of processing pending Job elements
 * from a job queue
 */
public abstract class AJobRunner implements Runnable {

  protected final ContentProviderHelper contentHelper;
  private final NotificationHelper notifier;
  private boolean busy;
  final LinkedBlockingQueue<AJob> jobQueue;
  public final Thread thread;
  private volatile AJob currentJob = null;
  boolean stopRequested = false;

  /**
   * The worker thread is created and named here but not started; run() only consumes the queue
   * once the owner starts thread.
   */
  public AJobRunner(NotificationHelper notificationHelper, String runnerName,
      ContentProviderHelper contentHelper) {
    this.notifier = notificationHelper;
    this.contentHelper = contentHelper;
    busy = false;
    jobQueue = new LinkedBlockingQueue<>();
    thread = new Thread(this);
    thread.setName(runnerName);
  }

  /**
   * Notifies subclasses they may consider aborting the job being processed.
   * Note: this method will be called via cancelAll() and via cancelJob() if the job cancelled is
   * being processed
   */
  protected abstract void onAbort();

  /**
   * Notifies subclasses that a Job has been taken from the queue and is about to be processed
   * @param job the Job that is about to be processed
   */
  protected abstract void onJobStart(AJob job);

  /**
   * Notifies subclasses that all processing has ended for a Job
   * @param job the Job that was processed
   */
  protected abstract void onJobDone(AJob job);

  /**
   * Kicks off processing an individual job
   * @param job the Job object to process
   */
  protected abstract void executeJob(AJob job);

  /**
   * Worker loop. It takes jobs one at a time until the thread is interrupted, shows the
   * notification when work begins and releases it once the queue is drained.
   */
  @Override
  public final void run() {
    while (true) {
      // Reset for each job so that a stop requested for the previous job does not skip this one.
      stopRequested = false;
      // Release only after a job has finished and nothing is queued, so back-to-back jobs keep a
      // single notification shown.
      if ((busy) && (jobQueue.size() == 0)) {
        notifier.release();
        busy = false;
      }

      if (Thread.currentThread().isInterrupted()) {
        break;
      }
      AJob job;
      try {
        // Blocks while the queue is empty; an interrupt while waiting ends the loop.
        job = jobQueue.take();
        this.currentJob = job;
      } catch (InterruptedException e) {
        // take() clears the interrupt flag, so it is set again before leaving the loop.
        Thread.currentThread().interrupt();
        break;
      }

      if (!busy) {
        notifier.show();
        busy = true;
      }

      onJobStart(job);
      // A stop requested during onJobStart skips executeJob, but onJobDone still runs, so every
      // started job is closed out.
      synchronized (this) {
        if (stopRequested) {
          currentJob = null;
          onJobDone(job);
          continue;
        }
      }
      this.executeJob(job);
      synchronized (this) {
        currentJob = null;
      }
      onJobDone(job);
    }
  }

  /* Checks whether we have received a request to abort processing any further Jobs */
  protected final synchronized boolean isStopRequested() {
    return stopRequested;
  }

  /**
   * Cancels the Job with the passed ID. A queued Job is removed from the queue; the Job being
   * processed is aborted. In both cases the Job is stored with the cancelled result code (103).
   * @param jobId the ID for the Job to cancel
   */
  public final void cancelJob(long jobId) {
    // Queued jobs are searched first; the running job is compared only when none of them matches.
    boolean found = false;
    Iterator<AJob> iterator = jobQueue.iterator();
    while (iterator.hasNext()) {
      AJob job = iterator.next();
      if (job.jobId == jobId) {
        iterator.remove();
        job.resultCode = 103;
        // Jobs in this queue must be ScanJob instances for this cast to succeed.
        contentHelper.updateJob((ScanJob)job);
        found = true;
        break;
      }
    }
    if (!found) {
      AJob current;
      synchronized (this) {
        current = currentJob;
        if (current == null || current.jobId != jobId) {
          return;
        }
        current.resultCode = 103;
      }
      abortCurrent();
      contentHelper.updateJob((ScanJob)current);
    }
  }

  /**
   * Cancels all items in the current job queue, storing each with the cancelled result code, and
   * aborts the Job being processed
   */
  public final void cancelAll() {
    Iterator<AJob> iterator = jobQueue.iterator();
    while (iterator.hasNext()) {
      AJob job = iterator.next();
      job.resultCode = 103;
      contentHelper.updateJob((ScanJob)job);
      iterator.remove();
    }
    jobQueue.clear();
    abortCurrent();
  }

  /**
   * Requests a stop, notifies subclasses via onAbort() and calls cancel() on the Job being
   * processed, if any.
   */
  private void abortCurrent() {
    // Set under the same lock that isStopRequested() and run() use to read it.
    AJob current;
    synchronized (this) {
      stopRequested = true;
      current = currentJob;
    }
    onAbort();
    if (current != null) {
      current.cancel();
    }
  }
}
