/*
 * Forwards application events to the Upstream pipeline. The constructor starts Upstream, sets
 * application info (app id, brand id and device language) and the tenant id from string resources,
 * then sends the license app data once. handleEvent is synchronized and dispatches on the event
 * code: the first resume sends a launch, and later codes resend app data, send a malware gauge, an
 * install referrer or a registration action. setTrackingAllowed hands consent straight to
 * Upstream.
 */
package com.telteno.ms.tracking;

import android.app.Activity;
import android.content.Intent;

import com.telteno.antivirus.InfectionManager;
import com.telteno.core.RuntimeEngine;
import com.telteno.ms.R;
import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;
import com.telteno.ms.ui.MainActivity;
import com.telteno.upstream.AppData;
import com.telteno.upstream.ApplicationInfo;
import com.telteno.upstream.LogApi;
import com.telteno.upstream.MarketingData;
import com.telteno.upstream.Upstream;
import com.telteno.upstream.UpstreamMetric;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data pipeline tracker.
 */
public class DataPipelineTracker implements ITrackingHelper {
	/**
	 * Flag to prevent second launch event.
	 */
	private boolean initialized = false;

	private static final String APP_VERSION = "v1.0";

	/**
	 * Upstream.initialize runs before any other Upstream call in this class, and app data goes out
	 * last, after application info and tenant id are set.
	 */
	DataPipelineTracker(final MobileSecurityApplication app) {
		LogApi.info();

		Upstream.initialize(app);
		final String brandName = app.getString(R.string.upstream_brand_id);
		final String appName = app.getString(R.string.upstream_message_app_id);
		final String tenantId = app.getString(R.string.upstream_tenant_id);
		Upstream.updateApplicationInfo(new ApplicationInfo(appName, brandName, Locale.getDefault().getLanguage()));
		Upstream.setTenantId(tenantId);
		sendAppData();
	}

	@Override
	public final synchronized void handleEvent(final int etType, final Object... extraInfo) {
		// extraInfo[0] is cast differently per code: an Activity for 0, a value compared with a
		// string for 6, and an Intent for 26. A call with no extras throws for those codes.
		switch (etType) {
			case 0: // activity resumed
				// Only the first resume after construction sends a launch. The method is
				// synchronized, so two resumes cannot both see the flag unset.
				if (!initialized) {
					Upstream.sendLaunch();
					initialized = true;
				}
				// The class must match exactly, so a subclass of MainActivity sends no view.
				if (((Activity) extraInfo[0]).getClass().equals(MainActivity.class)) {
					Upstream.sendView("msclient:view.main");
				}
				return;
			case 6:
				sendAppData();
				// Equals is called on the literal, so a null first extra is allowed and simply
				// skips the metrics.
				if ("automatic".equals(extraInfo[0])) {
					final HashMap<String, Integer>
							info = getInfectionStatisticsForMetrics();

					final UpstreamMetric.Gauge summary =
							new UpstreamMetric.Gauge("malware", info);

					final LinkedList<UpstreamMetric.Counter> counters =
							new LinkedList<UpstreamMetric.Counter>();

					final LinkedList<UpstreamMetric.Gauge> gauges =
							new LinkedList<UpstreamMetric.Gauge>();

					gauges.add(summary);

					// The counter list is always empty here; the only metric sent is the malware
					// gauge.
					Upstream.sendMetrics(counters, gauges);
				}
				return;
			case 22:
				sendAppData();
				return;
			case 26: { // install referrer received
				final Intent referrerIntent = (Intent) extraInfo[0];
				final String referrer = referrerIntent.getStringExtra("referrer");
				Upstream.sendMarketingData(new MarketingData("install", referrer));
				return;
			}
			case 31: {
				JSONObject data = new JSONObject();
				try {
					data.put("type", "completed");
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
				Upstream.sendApplicationAction("registration", data);
			}
			default:
		}
	}

	/**
	 * The two puts share one try block. If the license put throws, expires_at is skipped as well.
	 * expires_at is the update date in epoch milliseconds, written as a decimal string.
	 */
	private static void sendAppData() {
		final FsmsUpdateInformation updateInfo =
				FsmsUpdateInformation.getInstance(MobileSecurityApplication.getInstance());

		final JSONObject appData = new JSONObject();
		try {
			appData.put("license", updateInfo.getServiceState().toString());
			appData.put("expires_at", Long.valueOf(updateInfo.getUpdateDate().getTime()).toString());
		} catch (JSONException ex) {
			/* Upload without the failed field */
		}

		Upstream.sendAppData(new AppData(APP_VERSION, appData));
	}

	/**
	 * Suspects are reported as PUA and the rest of infectedCount as infections. For example,
	 * infectedCount 5 and suspectCount 2 give an infection count of 3 and a PUA count of 2.
	 */
	private static HashMap<String, Integer> getInfectionStatisticsForMetrics() {
		final RuntimeEngine e = RuntimeEngine.getInstance();
		final InfectionManager infMgr = e.infectionManager;

		final Integer
				malware = infMgr.infectedCount - infMgr.suspectCount,
				notSoMalware = infMgr.suspectCount;

		final HashMap<String, Integer> result = new HashMap<String, Integer>();
		result.put("msclient.featurestatus.av_infection_count", malware);
		result.put("msclient.featurestatus.av_pua_count", notSoMalware);

		return result;
	}

	@Override
	public final void setTrackingAllowed(final boolean allowed) {
		Upstream.setConsent(allowed);
	}
}
