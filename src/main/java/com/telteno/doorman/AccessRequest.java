package com.telteno.doorman;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of an access request to the doorman service, built by toJson.
 */
public class AccessRequest
{
    private final String authType;
    private final String clientName;
    private final String passwordSha1;
    private final ArrayList services;
    private final String username;
    
    public AccessRequest(final String authType, final String clientName, final String username, final String passwordSha1, final ArrayList services) {
        this.authType = authType;
        this.clientName = clientName;
        this.username = username;
        this.passwordSha1 = passwordSha1;
        this.services = services;
    }
    
    /**
     * Shape: request_apis maps each service name to {"version": 1}, followed by credentials,
     * client_name and auth_type. A duplicate name overwrites the earlier entry. The services list
     * must hold ServiceData.
     */
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject jsonObject2 = new JSONObject();
            final Iterator<ServiceData> iterator = ((ArrayList<ServiceData>)this.services).iterator();
            while (iterator.hasNext()) {
                final ServiceData serviceData = iterator.next();
                final JSONObject jsonObject3 = new JSONObject();
                jsonObject3.put("version", 1);
                jsonObject2.put(serviceData.serviceName, jsonObject3);
            }
            jsonObject.put("request_apis", jsonObject2);
            final JSONObject jsonObject4 = new JSONObject();
            // A null value here leaves the key out, because put with null removes the mapping.
            jsonObject4.put("password_sha1", this.passwordSha1);
            jsonObject4.put("username", this.username);
            jsonObject.put("credentials", jsonObject4);
            jsonObject.put("client_name", this.clientName);
            jsonObject.put("auth_type", this.authType);
            return jsonObject;
        }
        catch (JSONException ex) {
            ex.getMessage();
            return jsonObject;
        }
    }
}
