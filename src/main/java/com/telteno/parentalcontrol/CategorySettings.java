package com.telteno.parentalcontrol;

import android.content.ContentValues;

import com.telteno.ms.reputation.OrspCommon;

/**
 * Holds one on/off flag per content category and turns the flags into ContentValues keyed by each
 * category's code, storing 1 for a set flag and 0 otherwise.
 */
public class CategorySettings {

    /**
     * All flags start false and are package-private, so only code in this package sets them.
     */
    boolean adult = false;

    boolean chat = false;

    boolean dating = false;

    boolean drugs = false;

    boolean gambling = false;

    boolean weapons = false;

    boolean webmail = false;

    boolean socialNetworking = false;

    boolean forum = false;

    boolean anonymizers = false;

    boolean warez = false;

    boolean cults = false;

    boolean blogs = false;

    boolean hate = false;

    boolean violence = false;

    boolean alcoholAndTobacco = false;

    boolean shopping = false;

    boolean auctions = false;

    boolean unknown = false;

    public CategorySettings() {
    }

    /**
     * Writes all 19 flags on every call, so the result has one entry per category, false ones
     * included. With only adult and gambling set, ADULT.code and GAMBLING.code map to 1 and the
     * other 17 codes map to 0; a fresh instance gives 19 zeros.
     */
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Integers are stored rather than booleans, so readers get 1 or 0.
        values.put(OrspCommon.OrspCategory.UNKNOWN.code, unknown ? 1 : 0);

        values.put(OrspCommon.OrspCategory.ADULT.code, adult ? 1 : 0);
        values.put(OrspCommon.OrspCategory.CHAT.code, chat ? 1 : 0);
        values.put(OrspCommon.OrspCategory.DATING.code, dating ? 1 : 0);

        values.put(OrspCommon.OrspCategory.DRUGS.code, drugs ? 1 : 0);
        values.put(OrspCommon.OrspCategory.GAMBLING.code, gambling ? 1 : 0);
        values.put(OrspCommon.OrspCategory.WEAPONS.code, weapons ? 1 : 0);
        values.put(OrspCommon.OrspCategory.WEBMAIL.code, webmail ? 1 : 0);
        values.put(OrspCommon.OrspCategory.SOCIAL_NETWORKING.code,
                socialNetworking ? 1 : 0);
        values.put(OrspCommon.OrspCategory.FORUM.code, forum ? 1 : 0);
        values.put(OrspCommon.OrspCategory.ANONYMIZERS.code, anonymizers ? 1 : 0);
        values.put(OrspCommon.OrspCategory.WAREZ.code, warez ? 1 : 0);
        values.put(OrspCommon.OrspCategory.CULTS.code, cults ? 1 : 0);

        values.put(OrspCommon.OrspCategory.BLOGS.code, blogs ? 1 : 0);
        values.put(OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO.code, alcoholAndTobacco ? 1
                : 0);
        values.put(OrspCommon.OrspCategory.HATE.code, hate ? 1 : 0);
        values.put(OrspCommon.OrspCategory.VIOLENCE.code, violence ? 1 : 0);

        values.put(OrspCommon.OrspCategory.SHOPPING.code, shopping ? 1 : 0);
        values.put(OrspCommon.OrspCategory.AUCTIONS.code, auctions ? 1 : 0);
        return values;
    }
}
