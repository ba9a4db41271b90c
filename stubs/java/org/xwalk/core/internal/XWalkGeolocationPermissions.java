// Stand-in for Crosswalk's geolocation permission types (org.xwalk.core.internal.XWalkGeolocationPermissions).
package org.xwalk.core.internal;

public class XWalkGeolocationPermissions {
    public interface Callback {
        void ˊ(String origin, boolean allow, boolean retain);
    }
}
