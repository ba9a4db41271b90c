/*
 * Maps integer codes to application categories. fromCode looks a code up in a SparseArray filled
 * from every constant, and returns Unknown for any code with no match.
 */
package com.telteno.applicationcontrol;

import android.util.SparseArray;

import java.util.HashMap;

public enum ApplicationCategory
{    
	Unknown(0),
    Games(1),
    Tools(2),
    Adult(3);
    
    private static final HashMap<String, ApplicationCategory> byName = new HashMap<String, ApplicationCategory>()
    {{
        put("Unknown", Unknown);
        put("Games", Games);
        put("Tools", Tools);
        put("Adult", Adult);
    }};
    
    private static final SparseArray<ApplicationCategory> byCode;
    
    /**
     * Runs after the enum constants are created, so values() already holds all four codes.
     */
    static
    {
        byCode = new SparseArray<ApplicationCategory>();
        for (ApplicationCategory item : ApplicationCategory.values()){
            byCode.put(item.code, item);
        }
    }
    
    public static ApplicationCategory fromCode(int code)
    {       
        ApplicationCategory category = byCode.get(code);
        // Unmatched codes such as -1 or 99 fall back to Unknown, so the result is never null.
        if (category == null)
            return Unknown;
        return category;
    }
    
    final int code;
    
    private ApplicationCategory(int code)
    {
        this.code = code;
    }
}
