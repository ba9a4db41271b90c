package com.telteno.updater;

/**
 * Update progress information
 */

public class UpdateProgressInfo
{
    /**
     * Stage of update
     */
    private int stage = 0;

    /**
     * Current progress
     */
    public int progress=0;

    /**
     * Total Value
     */
    public int total= 0;

    /**
     * Constructor
     */
    public UpdateProgressInfo(int Stage, int progress, int total)
    {
        // Progress and total are stored as given. Neither is checked against the other or against
        // zero.
        this.stage = Stage;
        this.progress = progress;
        this.total = total;
    }
}
