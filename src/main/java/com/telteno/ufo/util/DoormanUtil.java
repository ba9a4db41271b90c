/*
 * Builds a new list on each call with four doorman service requests in a fixed order:
 * "lorsp"/"fr", "scan"/"fso", and two "obus" entries, for telemetry and for samples.
 */
package com.telteno.ufo.util;

import com.telteno.ufo.doorman.DoormanServiceRequestValues;

import java.util.ArrayList;

public class DoormanUtil {

	public static ArrayList<DoormanServiceRequestValues> getServiceRequests() {
		ArrayList<DoormanServiceRequestValues> serviceRequests = new ArrayList<DoormanServiceRequestValues>();

		DoormanServiceRequestValues lorspDoormanRequest = new DoormanServiceRequestValues("lorsp", "fr");
		DoormanServiceRequestValues scanDoormanRequest = new DoormanServiceRequestValues("scan", "fso");
		DoormanServiceRequestValues obusTelemetryDoormanRequest = new DoormanServiceRequestValues("obus", "telemetry_ultralight_android");
		DoormanServiceRequestValues obusCrashDoormanRequest = new DoormanServiceRequestValues("obus", "android_ultralight_sample");
		// The list order follows these add calls, and the two "obus" entries differ only in their
		// second argument.
		serviceRequests.add(lorspDoormanRequest);
		serviceRequests.add(scanDoormanRequest);
		serviceRequests.add(obusTelemetryDoormanRequest);
		serviceRequests.add(obusCrashDoormanRequest);
		return serviceRequests;
	}
}
