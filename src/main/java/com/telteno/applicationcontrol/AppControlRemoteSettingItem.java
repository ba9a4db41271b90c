/*
 * Parses application-control remote settings from DOM nodes and applies them to the engine's
 * ApplicationControl. The enable item reads a node's text as an integer. The blacklist item reads
 * a list of app entries, each made of an id, a daily_limit line and all seven limit_<day>
 * elements, into RemoteBLData objects. Parsing is all-or-nothing: one bad entry empties the whole
 * list. apply then pushes access modes and day limits to ApplicationControl, and removeAll removes
 * every listed name.
 */
package com.telteno.applicationcontrol;

import com.telteno.core.RuntimeEngine;
import com.telteno.ms.settings.remote.FeatureRemoteSettingHandler;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

abstract public class AppControlRemoteSettingItem<E> extends
        FeatureRemoteSettingHandler.RemoteSettingItem<E>
{
    /**
     * Taken from the RuntimeEngine singleton when the item is built, so every item writes to that
     * same ApplicationControl.
     */
    protected final ApplicationControl applicationControl = RuntimeEngine.getInstance()
                                                              .getApplicationControl();
    
    public abstract boolean parse(Node node, boolean isdefault);
    
    static public class AppControlRemoteEnableItem extends AppControlRemoteSettingItem<Integer>
    {
        @Override
        public final boolean parse(Node node, boolean isdefault)
        {
            String enable = null;
            if (node != null)
            {
                // A null node hands null on to parseValue.
                enable = node.getTextContent().trim();
            }
            return parseValue(enable);
        }
        
        @Override
        protected final boolean parseValue(String enable)
        {
            value = FeatureRemoteSettingHandler.parseInteger(enable);
            // Succeeds only when parseInteger produced a value; the parsed value is stored even
            // when it is null.
            return value != null;
        }
    }
    
    /**
     * One parsed entry: an id naming a package or a category, an access mode derived from
     * daily_limit, and DayLimits keyed by Calendar day-of-week, 1 through 7.
     */
    static class RemoteBLData
    {
        String name;
        boolean isCategory;
        IApplicationControl.AccessMode mode;
        HashMap<Integer, DayLimits> limitsByDay = new HashMap<Integer, DayLimits>(7);
        
        private RemoteBLData()
        {
        }
    }
    
    // expected elements:
    // 1. id ( category:value | package:value )
    // 2. daily_limit:[7 comma separated values in seconds]
    // 3. limit_<day>: [time ranges]
    // where <day> is defined as mon, tue, wed, thu, fri, sat, sun
    // daily_limit values are applied to the day limits,
    // where 0 marks a fully blocked day
    public static class AppControlBlacklistRemoteSettingItem extends
            AppControlRemoteSettingItem<List<RemoteBLData>>
    {
        private final int dayCount = 7;
        private final String packagePrefix = "package:";
        private final String categoryPrefix = "category:";
        
        private final String idTag = "id";
        private final String monLimitTag = "limit_mon";
        private final String tueLimitTag = "limit_tue";
        private final String wedLimitTag = "limit_wed";
        private final String thuLimitTag = "limit_thu";
        private final String friLimitTag = "limit_fri";
        private final String satLimitTag = "limit_sat";
        private final String sunLimitTag = "limit_sun";
        private final String dailyLimitTag = "daily_limit";
        
        private final HashMap<String, Integer> dayIndexByTag;
        
        public AppControlBlacklistRemoteSettingItem()
        {
            value = new ArrayList<RemoteBLData>();
            
            // maps day tags to Calendar day-of-week values
            dayIndexByTag = new HashMap<String, Integer>(dayCount);
            // Sunday is 1 through Saturday 7, matching Calendar.DAY_OF_WEEK; the same numbering
            // picks the position in daily_limit.
            dayIndexByTag.put(sunLimitTag, 1);
            dayIndexByTag.put(monLimitTag, 2);
            dayIndexByTag.put(tueLimitTag, 3);
            dayIndexByTag.put(wedLimitTag, 4);
            dayIndexByTag.put(thuLimitTag, 5);
            dayIndexByTag.put(friLimitTag, 6);
            dayIndexByTag.put(satLimitTag, 7);
        }
        
        /**
         * Parses each element child of entry with parseEntry and appends the result. value is not
         * cleared beforehand, so successful calls add to what is already there. Returns true when
         * at least one entry was added, and false when entry has no children or only non-element
         * children.
         */
        @Override
        public final boolean parse(Node entry, boolean isdefault)
        {
            if (!entry.hasChildNodes())
            {
                return false;
            }
            
            boolean result = false;
            
            // parse app data
            NodeList apps = entry.getChildNodes();
            
            for (int j = 0; j < apps.getLength(); j++)
            {
                Node app = apps.item(j);
                
                if (app.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                RemoteBLData app_data = parseEntry(app, isdefault);
                
                if (app_data != null)
                {
                    // ArrayList.add returns true, so one added entry is enough to make the result
                    // true.
                    result = ((List<RemoteBLData>) value).add(app_data);
                }
                else
                {
                    // app data is invalid, abort entire parse
                    value.clear();
                    // The list is cleared in full, including entries added by earlier calls, so a
                    // partly valid setting is never applied.
                    return false;
                }
            }
            return result;
        }
        
        @Override
        protected final boolean parseValue(String daily)
        {
            // Blacklist data is only read through parse(Node); the string form is always refused.
            return false;
        }
        
        /**
         * Removes each stored name, category ids included, and returns true if the list had any
         * entries.
         */
        final public boolean removeAll()
        {
            boolean result = false;
            
            for (int i = 0; i < value.size(); i++)
            {
                RemoteBLData app_data = (RemoteBLData) value.get(i);
                
                applicationControl.removePackage(app_data.name);
                
                result = true;
            }
            return result;
        }
        
        final public boolean apply()
        {
            boolean result = false;
            for (int i = 0; i < value.size(); i++)
            {
                RemoteBLData app_data = (RemoteBLData) value.get(i);
                // Categories get no access mode of their own, but their day limits are still saved
                // below.
                if (!app_data.isCategory)
                {
                    applicationControl.setAccessMode(app_data.name, app_data.mode);
                    result = true;
                }
                
                // Each DayLimits carries its own day, so setDayLimits saves one record per
                // weekday.
                Iterator<DayLimits> limitIt = app_data.limitsByDay.values().iterator();
                while (limitIt.hasNext())
                {
                    applicationControl.setDayLimits(limitIt.next());
                    result = true;
                }
            }
            return result;
        }
        
        /**
         * Returns null for any breach of the format: a missing, repeated or unprefixed id; a
         * missing, repeated or malformed daily_limit; a repeated, empty or unparsable day tag; any
         * unknown tag; or fewer than seven days. For default settings it returns as soon as the id
         * is read.
         */
        private AppControlRemoteSettingItem.RemoteBLData parseEntry(Node entry, boolean isdefault)
        {
            if (!entry.hasChildNodes())
            {
                return null;
            }
            
            RemoteBLData result = null;
            
            // contains daily_limit values if set
            // must be synced with limit_<day> values if available
            ArrayList<Integer> daily_limits = null;
            
            // parse app data
            NodeList items = entry.getChildNodes();
            
            String tag;
            for (int j = 0; j < items.getLength(); j++)
            {
                Node item = items.item(j);
                if (item.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                
                // Created lazily, so an entry with no element children ends as null below.
                if (result == null)
                    result = new RemoteBLData();
                
                tag = item.getNodeName();
                
                if (idTag.equals(tag))
                {
                    // id tag must and can only appear once in correct structure
                    if (result.name != null)
                        return null;
                    
                    // read data
                    result.name = item.getTextContent();
                    
                    // For example, "package:com.example.app" gives name "com.example.app" with
                    // isCategory false, and "category:3" gives name "3" with isCategory true.
                    if (result.name.startsWith(packagePrefix))
                    {
                        // extract package name
                        result.name = result.name.substring(packagePrefix.length());
                        result.isCategory = false;
                    }
                    else if (result.name.startsWith(categoryPrefix))
                    {
                        // extract category id
                        result.name = result.name.substring(categoryPrefix.length());
                        result.isCategory = true;
                    }
                    else
                    {
                        // corrupted id value, abort
                        return null;
                    }
                    
                    // For default settings the entry returns here with only its name and
                    // isCategory set, skipping every later element and all the final checks.
                    if (isdefault)
                    {
                        return result;
                    }
                    else
                    {
                        continue;
                    }
                }
                
                if (dailyLimitTag.equals(tag))
                {
                    // daily limit tag must and can only appear once in correct
                    // structure
                    if (daily_limits != null)
                        return null;
                    
                    daily_limits = new ArrayList<Integer>();
                    // A null mode is how parseDailyLimits signals bad text; daily_limits is filled
                    // along the way.
                    result.mode = parseDailyLimits(item.getTextContent(), daily_limits);
                    if (result.mode != null)
                        continue;
                    else
                        // corrupted daily format, abort
                        return null;
                }
                
                if (dayIndexByTag.containsKey(tag))
                {
                    // day limit tag can only appear once
                    int day = dayIndexByTag.get(tag);
                    // A second tag for the same day rejects the whole entry.
                    if (result.limitsByDay.containsKey(day))
                    {
                        return null;
                    }
                    else
                    {
                        String limitsData = item.getTextContent();
                        
                        // Empty text is refused here instead of being passed to parseRanges.
                        if (limitsData == null || limitsData.isEmpty())
                            return null;
                        
                        try
                        {
                            // A malformed range list surfaces as InvalidParameterException and is
                            // caught below.
                            ArrayList<TimeRange> intervals = DayLimits.parseRanges(item
                                    .getTextContent());

                            DayLimits dayLimits = new DayLimits(day);
                            dayLimits.setTimeRanges(intervals);

                            result.limitsByDay.put(day, dayLimits);
                        }
                        catch (InvalidParameterException e)
                        {
                            // corrupted intervals format, abort
                            return null;
                        }
                        continue;
                    }
                }
                
                // previously unknown tag found
                return null;
            }
            
            // no element children were found
            if (result == null)
                return null;
            
            // all days must be set
            if (result.limitsByDay.keySet().size() != dayCount)
                return null;
            
            // package name must be set
            if (result.name == null)
                return null;
            
            // daily values must be in sync with day limit ranges
            if (daily_limits != null)
                for (int i = 0; i < daily_limits.size(); i++)
                {
                    // Position i in daily_limit maps to day i + 1, so the first value is Sunday.
                    // For example, "0,3600,…" gives Sunday 0 ms and Monday 3,600,000 ms.
                    int day = i + 1;
                    DayLimits limits = result.limitsByDay.get(day);
                    if (limits != null)
                    {
                        try
                        {
                            // A value that setDailyLimit rejects with InvalidParameterException
                            // makes the whole entry invalid.
                            limits.setDailyLimit(daily_limits.get(i));
                        }
                        catch (InvalidParameterException e)
                        {
                            return null;
                        }
                    }
                }
            else
                return null;
            
            return result;
        }
        
        /**
         * Expects exactly seven comma-separated whole numbers of seconds and adds each one to out
         * as milliseconds. Any positive value gives AllowWithTimeLimits, seven zeros give
         * BlockAlways, and a negative or non-numeric value gives null, possibly after some values
         * were already added to out. For example, "0,3600,3600,3600,3600,3600,0" returns
         * AllowWithTimeLimits, and "0,0,0,0,0,0,0" returns BlockAlways.
         */
        private static IApplicationControl.AccessMode parseDailyLimits(String items, ArrayList<Integer> out)
        {
            IApplicationControl.AccessMode mode = null;
            if (items != null)
            {
                // count fully blocked days
                int blockdays = 0;
                
                try
                {
                    String[] dailyLimits = items.split(",");
                    
                    // all seven days must be set
                    if (dailyLimits.length != 7)
                        return null;
                    
                    int val = 0;
                    for (String dailyLimit : dailyLimits)
                    {
                        val = Integer.parseInt(dailyLimit.trim());
                        
                        // convert to milliseconds
                        out.add(val * 1000);
                        
                        // Mixed input such as six zeros and one positive value still counts as
                        // AllowWithTimeLimits, because only seven zeros give BlockAlways.
                        if (val > 0)
                        {
                            if (mode == null)
                                mode = IApplicationControl.AccessMode.AllowWithTimeLimits;
                            
                            continue;
                        }
                        
                        if (val < 0)
                            return null;
                        
                        // parsed value is 0, day is blocked
                        blockdays++;
                    }
                }
                catch (final NumberFormatException e)
                {
                    return null;
                }
                
                // all seven days are blocked
                if (blockdays == 7)
                    return IApplicationControl.AccessMode.BlockAlways;
            }
            
            return mode;
        }
    }
}
