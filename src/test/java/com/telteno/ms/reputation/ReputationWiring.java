package com.telteno.ms.reputation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.telteno.lightorsp.UrlReputationServer;
import com.telteno.lorspcache.UrlReputationCache;
import com.telteno.ms.LicenceSeed;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.ServiceState;
import com.telteno.parentalcontrol.ParentalControlSettings;
import com.telteno.spapi.IOrsp;
import com.telteno.spapi.SpApiService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test code only: a valid licence with browsing protection on, the stand-in reputation server,
 * and the reputation and SP-API services bound the way the system binds them in the app.
 */
public final class ReputationWiring extends ExternalResource {
	public final UrlReputationServer server = new UrlReputationServer();
	public final Application app = RuntimeEnvironment.getApplication();
	public SpApiService spApi;
	public WebReputationService service;
	public IBinder binder;

	@Override
	protected void before() throws Exception {
		// the app's other services (anti-virus scanning) bind for real
		System.setProperty("robolectric.bindRealServices", "true");
		java.lang.reflect.Field cache = UrlReputationCache.class.getDeclaredField("instance");
		cache.setAccessible(true);
		cache.set(null, null);
		LicenceSeed.store(app, ServiceState.Valid, LicenceSeed.inDays(300));
		ApplicationSettings.getInstance().setBrowsingProtectionEnabled(true);
		settle();
		server.start();
		spApi = Robolectric.buildService(SpApiService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(app, SpApiService.class).setAction(IOrsp.class.getName()),
				new ComponentName(app, SpApiService.class), spApi.onBind(new Intent(IOrsp.class.getName())));
		service = Robolectric.buildService(WebReputationService.class).create().get();
		binder = service.onBind(new Intent(app, WebReputationService.class));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, WebReputationService.class),
				new ComponentName(app, WebReputationService.class), binder);
		// the reputation service starts SP-API with the doorman settings, then binds it
		for (int i = 0; i < 50; i++) {
			settle();
			Intent started = shadowOf(app).getNextStartedService();
			while (started != null && !SpApiService.class.getName().equals(started.getComponent().getClassName())) {
				started = shadowOf(app).getNextStartedService();
			}
			if (started != null) {
				spApi.onStartCommand(started, 0, 1);
				settle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("SP-API was not started");
	}

	public static void settle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The reputation service's answer for the URL, as a client bound to it gets it. */
	public RequestResponse query(String url) throws Exception {
		final LinkedBlockingQueue<RequestResponse> answers = new LinkedBlockingQueue<RequestResponse>();
		IWebReputation.Stub.asInterface(binder).query(new IRequestCallback.Stub() {
			@Override
			public void onResult(RequestResponse response) {
				answers.add(response);
			}
		}, url);
		for (int i = 0; i < 750; i++) {
			settle();
			RequestResponse response = answers.poll(20, TimeUnit.MILLISECONDS);
			if (response != null) {
				return response;
			}
		}
		throw new AssertionError("no answer for " + url);
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("robolectric.bindRealServices");
		try {
			service.onDestroy();
			settle();
		} finally {
			// settings live on in the process: leave parental control off for the next test
			ParentalControlSettings.getInstance().setParentalControlEnabled(false);
		}
	}
}
