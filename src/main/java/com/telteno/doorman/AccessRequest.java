/*
 * Builds the JSON body of an access request from an auth type, client name, username, password
 * SHA-1 and a list of ServiceData. toJson nests each requested service under request_apis with a
 * version object, groups the username and password hash under credentials, and adds client_name
 * and auth_type at the top level. DoormanRequest posts the result.
 */
package com.telteno.doorman;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AccessRequest
{
    private final String authType;
    private final String clientName;
    private final String passwordSha1;
    /**
     * Elements are read as ServiceData; only their serviceName is used.
     */
    private final ArrayList services;
    private final String username;
    
    public AccessRequest(final String authType, final String clientName, final String username, final String passwordSha1, final ArrayList services) {
        this.authType = authType;
        this.clientName = clientName;
        this.username = username;
        this.passwordSha1 = passwordSha1;
        this.services = services;
    }
    
    public final JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        try {
            final JSONObject requestApis = new JSONObject();
            final Iterator<ServiceData> iterator = ((ArrayList<ServiceData>)this.services).iterator();
            while (iterator.hasNext()) {
                final ServiceData serviceData = iterator.next();
                final JSONObject apiVersion = new JSONObject();
                // Every service is requested at version 1, a constant written here rather than
                // read from ServiceData. Two services with the same name collapse into one key.
                apiVersion.put("version", 1);
                requestApis.put(serviceData.serviceName, apiVersion);
            }
            jsonObject.put("request_apis", requestApis);
            final JSONObject credentials = new JSONObject();
            credentials.put("password_sha1", this.passwordSha1);
            credentials.put("username", this.username);
            jsonObject.put("credentials", credentials);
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
