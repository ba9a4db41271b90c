/*
 * Keeps the set of categories currently chosen for filtering, turns it into a rule-set JSON
 * string, and computes a result number for each finished request. buildRulesJson resets and
 * refills the selection. matchesCategories compares a fresh code list against it, and evaluate and
 * hasNonSafeCategory read it. All four run under the singleton's monitor, so a rebuild and an
 * evaluation never interleave. flagsToAction is static and independent of the selection.
 */
package com.telteno.ms.reputation;

import com.telteno.browser.ms.urlfilter.SafeSearch;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

final class OrspRuleHelper
{
    private static final String ruleSetsPrefix = "{\"rule_sets\":[";
    private static final String ruleSetsSuffix = "],\"default_action\":\"NONE\"}";
    /**
     * Filled once from all enum values in the constructor and only read afterwards.
     */
    private final HashMap<String, OrspCategory> categoryByCode;
    private final HashSet selectedCategories;
    /**
     * True when any selected category other than SAFEBROWSING is present; reset at the start of
     * every buildRulesJson.
     */
    private boolean nonSafeSelected;

    private static OrspRuleHelper instance = new OrspRuleHelper();
    
    private OrspRuleHelper()
    {
        categoryByCode = new HashMap<String, OrspCategory>(OrspCategory.values().length);
        selectedCategories = new HashSet(OrspCategory.values().length); 
                
        for (OrspCategory cat : OrspCategory.values())
           categoryByCode.put(cat.code, cat);
    }
    
    public static final OrspRuleHelper getInstance()
    {
        return instance;
    }
    
    final synchronized String buildRulesJson(Collection<String> categories)
    {
        // Clearing happens before the null check, so a null list leaves an empty selection;
        // evaluate then returns 5 and matchesCategories(null) returns true.
        selectedCategories.clear();
        nonSafeSelected = false;
        if (categories == null)
            return null;

        StringBuilder result = new StringBuilder();
        for (String code : categories) 
        {
            OrspCategory cat = categoryByCode.get(code);
            // Unknown codes are skipped, and repeated codes collapse into one entry because
            // selectedCategories is a set.
            if (cat == null)
                continue;
            
            selectedCategories.add(cat);
            if (!nonSafeSelected)
                nonSafeSelected = (cat != OrspCategory.SAFEBROWSING);
        }
        
        // Iteration follows HashSet order, so the order of rule sets in the output is not fixed.
        for (OrspCategory cat : (HashSet<OrspCategory>) selectedCategories)
        {
            
            if (result.length() > 0)
                result.append(",");

            if (cat == OrspCategory.SAFEBROWSING)
            {
                StringBuilder safeBrowsing = new StringBuilder("{\"rules\":[{\"id\":\"safe\",\"op\":\"<=\",\"value\":-20}],\"action\":\"BLOCK\"}");
                // The banking rule set is appended as a second entry right after the safe one, and
                // only when the resource flag is true.
                if (MobileSecurityApplication.getInstance().getResources().getBoolean(R.bool.safebrowsing_banking_rule_enabled))
                    safeBrowsing.append(",{\"rules\":[{\"id\": \"fso_safe\",\"op\": \">=\",\"value\": 80},{\"id\": \"fso_banking\",\"op\": \"=\",\"value\": 100}],\"action\": \"SHOW\"}");
                result.append(safeBrowsing);
            }
            else
            {
                // For WEBMAIL this writes
                // {"rules":[{"id":"webmail","op":">","value":50}],"action":"BLOCK"}. The id comes
                // from getLabel, so SOCIAL_NETWORKING uses "social networking".
                result.append("{\"rules\":[{\"id\":\"").append(cat.getLabel()).append("\",\"op\":\">\",\"value\":50}],\"action\":\"BLOCK\"}");
            }
        }
        
        // Selecting only "c9" yields {"rule_sets":[<webmail set>],"default_action":"NONE"}. If no
        // code matched, null is returned instead of an empty wrapper.
        if (result.length() > 0)
            result.insert(0, ruleSetsPrefix).append(ruleSetsSuffix);
        return result.length() > 0 ? result.toString() : null;
    }
    
    final synchronized boolean matchesCategories(ArrayList categories)
    {
        if (categories == null)
            return selectedCategories.isEmpty();
        
        // Equal sizes, no duplicates in the input and every code being selected together amount to
        // set equality. For example, ["c1","c1"] fails here against a two-element selection.
        if (categories.size() != selectedCategories.size() || new HashSet(categories).size() != categories.size())
            return false;
        
        for (String code : (ArrayList<String>)categories)
        {
            // An unknown code maps to null, which the set never contains, so the match fails.
            if (!selectedCategories.contains(categoryByCode.get(code)))
                return false;
        }
        
        return true;
    }
    
    final synchronized int evaluate(OrspRequest request)
    {
        if (request == null)
            return 1;
        
        int result = 4;
        int connectionState = request.status;
        // An empty selection, or a status of -8 or -7 (the Expired and NotActivated values from
        // WebReputationManager.getReputationStatus), returns 5 before risk is read.
        if (selectedCategories.isEmpty() || connectionState == -8 || connectionState == -7)
            return 5;
        
        int risk = request.risk;

        // For risk -1: any non-safe selection gives 2; otherwise status 0 or 5 gives 4, and any
        // other status gives 1.
        if (risk == -1)
        {
            if (nonSafeSelected)
                result = 2;
            else if ((connectionState == 0) || (connectionState == 5))
                result = 4;
            else
                result = 1;
        }
        else if (risk == 1)
        {
            // Risk 1 changes the result to 7 only for URLs starting with "https"; any other risk
            // value keeps 4.
            if (request.url.startsWith("https"))
                result = 7;
        }
        else if (risk == 2)
        {
            if (nonSafeSelected)
                result = 2;
            else
                result = 3;
        }
        
        // Only a result of 4 with a non-safe selection can become 6. That happens for a
        // search-engine URL whose categories do not include the webmail label.
        if (result == 4 && nonSafeSelected)
        {
            Set<String> categories = request.categories;
            boolean inWebmail = (categories != null && categories.contains(OrspCategory.WEBMAIL.getLabel()));
            if (!inWebmail && SafeSearch.isSearchEngineUrl(request.url))
                result = 6;
        }
        
        return result;
    }
    
    final synchronized boolean hasNonSafeCategory()
    {
        return nonSafeSelected;
    }
    
    /**
     * Later checks override earlier ones, so 0x10 wins over 0x20, which wins over 8. Flags 0x28
     * give 4 and 0x38 give 7. Flags of 0 give 3, while a non-zero value with none of these bits,
     * such as 1, gives 0.
     */
    static int flagsToAction(int flags)
    {
        if (flags == 0)
            return 3;
        int result = 0;
        if ((flags & 8) != 0)
            result = 3;
        if ((flags & 0x20) != 0)
            result = 4;
        if ((flags & 0x10) != 0)
            result = 7;
        return result;
    }
}
