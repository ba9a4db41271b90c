/*
 * Lists the web-content categories as an enum, pairing each one with a label and a short code such
 * as "c1", and offers lookups between the two. Codes are the values that settings and the rule
 * helper pass around. OrspRuleHelper writes getLabel into the rule JSON as the rule id.
 */
package com.telteno.ms.reputation;

import java.util.ArrayList;
import java.util.HashMap;

public class OrspCommon 
{
    public enum OrspCategory
    {
        SAFEBROWSING("safe", "c1"),
        UNKNOWN("unknown", "c2"),
        ADULT("adult", "c3"),
        CHAT("chat", "c4"),
        DATING("dating", "c5"),
        DRUGS("drugs", "c6"),
        GAMBLING("gambling", "c7"),
        WEAPONS("weapons", "c8"),
        WEBMAIL("webmail", "c9"),
        /**
         * getLabel is overridden to give a space-separated form while the label field keeps the
         * underscore. So labelForCode and getLabelMap yield "social_networking", but getLabel
         * yields "social networking".
         */
        SOCIAL_NETWORKING("social_networking", "c10") { @Override final String getLabel() { return "social networking"; } },
        FORUM("forum", "c11"),
        ANONYMIZERS("anonymizers", "c12"),
        WAREZ("warez", "c13"),
        CULTS("cults", "c14"),
        BLOGS("blogs", "c15"),
        ALCOHOL_AND_TOBACCO("alcohol_and_tobacco", "c16") { @Override final String getLabel() { return "alcohol and tobacco"; } },
        HATE("hate", "c17"),
        VIOLENCE("violence", "c18"),
        SHOPPING("shopping", "c19"),
        AUCTIONS("auctions", "c20"),
        SOFTWARE_DOWNLOAD("software download", "c99");
        
        public final String code;
        private final String label;
        
        /**
         * Takes the label first and the code second, so each constant lists its label before its
         * code.
         */
        private OrspCategory(String label, String code)
        {
            this.label = label;
            this.code = code;
        }
        
        String getLabel()
        {
            return label;
        }
        
        /**
         * Scans every value in declaration order and reads the label field, not getLabel. An
         * unknown or null code returns null.
         */
        public static String labelForCode(String code) 
        {
            for (OrspCategory category : values())
            {
                if (category.code.equals(code))
                    return category.label;
            }
            return null;
        }
        
        /**
         * Keys the raw map by the label field, so the getLabel overrides do not apply here.
         */
        public static HashMap getLabelMap()
        {
            HashMap labelMap = new HashMap();
            for (OrspCategory category : values())
                labelMap.put(category.label, category.code);
            return labelMap;
        }
        
        public static ArrayList<String> getCodes()
        {
            ArrayList<String> codes = new ArrayList<String>();
            for (OrspCategory category : values())
                codes.add(category.code);
            
            return codes;
        }
    }
}
