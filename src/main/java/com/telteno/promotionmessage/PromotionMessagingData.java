/*
 * Lists eight setting keys for a stored promotion message, each paired with a default value by
 * index, so keys[i] goes with defaults[i].
 */
package com.telteno.promotionmessage;

public class PromotionMessagingData
{
    public String keys[] = new String[8];
    public String defaults[] = new String[8];

    public PromotionMessagingData()
    {
        keys[0] = "messagelist_message_content";
        keys[1] = "messagelist_message_url";
        keys[2] = "messagelist_message_startdate";
        keys[3] = "messagelist_message_enddate";
        keys[4] = "messagelist_message_frequency";
        keys[5] = "messagelist_message_type";
        keys[6] = "messagelist_message_showninclientat";
        keys[7] = "messagelist_version";

        defaults[0] = "";
        defaults[1] = "";
        defaults[2] = "";
        defaults[3] = "";
        // The frequency entry is the only one whose default is not an empty string.
        defaults[4] = "0";
        defaults[5] = "";
        defaults[6] = "";
        defaults[7] = "";
    }
}
