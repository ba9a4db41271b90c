/*
 * A FullSystemScanJob built with a zero byte argument, reporting job type 7.
 */
package com.telteno.ufo.scanner;

public class BootScanJob extends FullSystemScanJob {

  public BootScanJob(long jobId, boolean silent) {
    super(jobId, silent, (byte) 0);
  }

  @Override
  public final int getJobType() {
    return 7;
  }

}
