package com.telteno.ufo.scanner;

/**
 * Base class for any Job that must be processed by AJobRunner subclasses.
 *
 * <p>A new Job starts in the <b>NOT_STARTED</b> state. The result of processing a Job is held in
 * the resultCode field.
 */
public abstract class AJob {

  /** Possible states for a Job */
  public enum Status {
    /** Any new Job starts in this state */
    NOT_STARTED,

    /** Job has started being processed */
    IN_PROGRESS,

    /** Job has been cancelled */
    CANCELLED,

    /** Job has completed */
    COMPLETED,
  }

  public final long jobId;
  public Status status;
  public int resultCode;
  /**
   * Each job owns its own RetryHelper, so retry state is never shared between jobs.
   */
  RetryHelper retryHelper;
  boolean silent;

  /**
   * A new job is NOT_STARTED with result code 0 and is not silent.
   */
  public AJob(long jobId) {
    this.jobId = jobId;
    status = Status.NOT_STARTED;
    resultCode = 0;
    retryHelper = new RetryHelper();
    silent = false;
  }

  /**
   * Runs the single-argument constructor first, so silent is the only field that differs.
   */
  public AJob(long jobId, boolean silent) {
    this(jobId);
    this.silent = silent;
  }

  /**
   * Returns the job type
   * @return the numeric type identifier of this job
   */
  public abstract int getJobType();

  /**
   * Cancels the job.
   */
  public abstract void cancel();
}
