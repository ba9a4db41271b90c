package com.telteno.ufo.scanner;

/**
 * Job carrying a timestamp and a flag for filtering.
 */
public class FilteringJob extends AJob {

  final boolean invert;
  final long timestamp;

  /**
   * Never silent, because it uses the single-argument AJob constructor.
   */
  public FilteringJob(long jobId, long timestamp, boolean invert) {
    super(jobId);
    this.timestamp = timestamp;
    this.invert = invert;
  }

  @Override public final int getJobType() {
    return 553311;
  }

  /**
   * Cancelling has no effect on filtering jobs
   */
  @Override public final void cancel() {
  }
}
