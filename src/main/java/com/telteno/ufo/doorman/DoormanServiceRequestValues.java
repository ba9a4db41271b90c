package com.telteno.ufo.doorman;

/**
* Just a helper class for passing different kind of api names and tokens when
* constructing Doorman.
*/
public class DoormanServiceRequestValues
{
    String apiName;
    int version;
    private String apiToken;

    public DoormanServiceRequestValues(String apiName,
    		String apiToken)
    {
        this.apiName = apiName;
        this.apiToken = apiToken;
        // The version is always 1. Only apiName and version are sent in the request.
        this.version = 1;
    }
}
