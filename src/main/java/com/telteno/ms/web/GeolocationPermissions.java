package com.telteno.ms.web;

/**
 * Geolocation permission types of the WebView.
 */
public class GeolocationPermissions {
    public interface Callback {
        void invoke(String origin, boolean allow, boolean retain);
    }
}
