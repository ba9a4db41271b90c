/*
 * Holds one promotion message: its text, the link it opens, the date range in which it may be
 * shown, the time of day to notify and how many days apart repeats come. The fields are final.
 */
package com.telteno.promotionmessage;

import android.net.Uri;
import android.text.format.Time;

import java.util.Date;

public class PromotionMessage
{
    /**
     * These fields are package-private, and PromotionService in this package reads them directly.
     */
    final String content;
    final Uri url;
    final Date startDate;
    final Date endDate;
    final Time notifyTime;
    /**
     * PromotionService.computeDelay adds this number of days once a scheduled notification has
     * passed.
     */
    final int frequency;
    private final int type;
    private final int shownInClientAt;

    public PromotionMessage(final String content, final Uri url,
            final Date startDate, final Date endDate, final Time notifyTime,
            final int frequency, final int type, final int shownInClientAt)
    {
        this.content = content;
        this.url = url;
        this.startDate = startDate;
        this.endDate = endDate;
        this.notifyTime = notifyTime;
        this.frequency = frequency;
        this.type = type;
        this.shownInClientAt = shownInClientAt;
    }
}
