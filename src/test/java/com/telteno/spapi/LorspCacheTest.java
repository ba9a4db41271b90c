package com.telteno.spapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.telteno.common.HashUtils;
import com.telteno.lightorsp.UrlReputationServer;
import com.telteno.lorspcache.UrlReputationCache;
import com.telteno.lorspcache.UrlReputationData;
import com.telteno.ms.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The light ORSP client against the stand-in server: lookups, the cache, its expiry and size bound. */
@RunWith(RobolectricTestRunner.class)
public class LorspCacheTest {
	private static final String POLICY = "{\"rule_sets\":[{\"rules\":[{\"id\":\"safe\",\"op\":\"<=\",\"value\":-20}],\"action\":\"BLOCK\"}],\"default_action\":\"NONE\"}";

	private final UrlReputationServer server = new UrlReputationServer();
	private final LinkedBlockingQueue<OrspNrsTuple> answers = new LinkedBlockingQueue<OrspNrsTuple>();
	private SpApiService service;
	private IOrsp orsp;
	private final IOrspNrsCallback callback = new IOrspNrsCallback.Stub() {
		@Override
		public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] args) {
			answers.add(tuple);
		}
	};

	@Before
	public void setUp() throws Exception {
		// the cache is process-wide: each test starts with its own
		java.lang.reflect.Field instance = UrlReputationCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		server.start();
		service = Robolectric.buildService(SpApiService.class).create().get();
		String[] credentials = service.getResources().getStringArray(R.array.preference_orsp_user_passwd);
		Intent start = new Intent(service, SpApiService.class);
		start.putExtra("INTENT_EXTRA_DOORMAN_URL", service.getString(R.string.PREF_APP_DOORMAN_URL));
		start.putExtra("INTENT_EXTRA_USER", credentials[0]);
		start.putExtra("INTENT_EXTRA_PASSWD", credentials[1]);
		service.onStartCommand(start, 0, 1);
		orsp = IOrsp.Stub.asInterface(service.onBind(new Intent(IOrsp.class.getName())));
		orsp.getValueFor(POLICY);
	}

	@After
	public void tearDown() {
		server.stop();
		UrlReputationCache.UrlReputationCacheDatabase.maxEntries = 10000;
	}

	private OrspNrsTuple lookup(String url) throws Exception {
		orsp.submitNrs(0, url, 5000, false, callback);
		OrspNrsTuple tuple = answers.poll(15, TimeUnit.SECONDS);
		assertTrue("no answer for " + url, tuple != null);
		return tuple;
	}

	private SQLiteDatabase db() {
		return UrlReputationCache.getInstance(service).database.getWritableDatabase();
	}

	@Test
	public void secondLookupOfTheSamePageIsAnsweredFromTheCacheUntilItExpires() throws Exception {
		OrspNrsTuple fresh = lookup("http://harmful.example/start?session=1");
		assertEquals(1, fresh.flags);
		assertEquals(2, fresh.action);
		assertEquals(1, server.lookups.get());

		// query, fragment and the literal credentials part do not make another page
		OrspNrsTuple cached = lookup("http://username:password@harmful.example/start#top");
		assertEquals(2, cached.flags);
		assertEquals(2, cached.action);
		assertNull(cached.cats);
		assertEquals(1, server.lookups.get());

		ContentValues expired = new ContentValues();
		expired.put("c3", System.currentTimeMillis() - 1000);
		db().update("t1", expired, null, null);
		assertEquals(1, lookup("http://harmful.example/start").flags);
		assertEquals(2, server.lookups.get());

		// a new policy empties the cache
		orsp.getValueFor(POLICY);
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t1"));
	}

	@Test
	public void answerArrivingInTwoPartsIsReadWhole() throws Exception {
		server.splitPauseMillis = 300;
		OrspNrsTuple answer = lookup("http://harmful.example/");
		assertEquals(1, answer.flags);
		assertEquals(2, answer.action);
	}

	@Test
	public void fullCacheDropsExpiredRowsThenTheEarliestExpiring() throws Exception {
		UrlReputationCache.UrlReputationCacheDatabase.maxEntries = 10;
		long now = System.currentTimeMillis();
		for (int i = 0; i < 10; i++) {
			ContentValues row = new ContentValues();
			row.put("c1", "row" + i);
			row.put("c2", 0);
			row.put("c3", i < 2 ? now - 1000 : now + 100000 + i);
			db().insert("t1", null, row);
		}
		lookup("http://plain.example/");
		// the answer goes out before the row is stored: a cache hit shows the row is in
		assertEquals(2, lookup("http://plain.example/").flags);
		assertEquals(9, DatabaseUtils.queryNumEntries(db(), "t1"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t1", "c1 IN ('row0','row1')"));

		for (int i = 0; i < 3; i++) {
			lookup("http://plain" + i + ".example/");
		}
		assertEquals(2, lookup("http://plain2.example/").flags);
		// full again: the row expiring first goes, with a tenth of the bound as headroom
		assertTrue(DatabaseUtils.queryNumEntries(db(), "t1") <= 10);
		assertEquals(0, DatabaseUtils.queryNumEntries(db(), "t1", "c1 = 'row2'"));
		String newest = HashUtils.md5Hex(UrlReputationData.normalizeUrl("http://plain2.example/"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db(), "t1", "c1 = ?", new String[] {newest}));
	}

	@Test
	public void unreachableServerGivesAnErrorAnswer() throws Exception {
		server.stop();
		OrspNrsTuple answer = lookup("http://elsewhere.example/");
		assertEquals(16, answer.flags & 16);
	}

	@Test
	public void normalisedUrlKeepsCredentialsOtherThanTheLiteralOnes() {
		assertEquals("http://joe:pw@a.example/", UrlReputationData.normalizeUrl("http://joe:pw@a.example/"));
	}
}
