/*
 * Holds a user id and session token, both null, with no code that reads or sets them.
 */
package com.telteno.upstream;

public class UserInfo
{
    @SuppressWarnings("unused")
    private String userId = null;

    @SuppressWarnings("unused")
    private String sessionToken = null;

    @SuppressWarnings("unused")
    public UserInfo() {
    }
}
