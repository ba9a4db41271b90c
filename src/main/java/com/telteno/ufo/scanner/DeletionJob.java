package com.telteno.ufo.scanner;

import java.util.ArrayList;

/**
 * Job carrying a list of deletion targets.
 */
public class DeletionJob extends AJob {

  final ArrayList targets;
  final boolean recursive;

  /**
   * Never silent, because it uses the single-argument AJob constructor; the targets list is kept
   * as the caller's instance.
   */
  public DeletionJob(long jobId, boolean recursive, ArrayList targets) {
    super(jobId);
    this.recursive = recursive;
    this.targets = targets;
  }

  @Override public final int getJobType() {
    return 443312;
  }

  /**
   * Cancelling has no effect on deletion jobs
   */
  @Override public final void cancel() {
  }
}
