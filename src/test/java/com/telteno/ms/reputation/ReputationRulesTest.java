package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.reputation.orsp.OrspConnector;
import com.telteno.spapi.IOrspNrsCallback;
import com.telteno.spapi.OrspNrsCategory;
import com.telteno.spapi.OrspNrsTuple;
import com.telteno.spapi.PendingLorspRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Category scores of an answer, through the rules built from the selected categories, to the
 * action of the answer and the category the client is given.
 */
@RunWith(RobolectricTestRunner.class)
public class ReputationRulesTest {
	private final OrspRuleHelper rules = OrspRuleHelper.getInstance();

	/** The action the lookup side gives for these scores under this policy. */
	private static OrspNrsTuple answer(String policy, String scores) {
		final OrspNrsTuple[] result = new OrspNrsTuple[1];
		new PendingLorspRequest("u", new IOrspNrsCallback.Stub() {
			@Override
			public void QueryNrsResponseReceived(OrspNrsTuple tuple, String[] args) {
				result[0] = tuple;
			}
		}).parseResponse("k", "{\"u1\":{\"c\":" + scores + "}}", policy);
		return result[0];
	}

	/** The category the client gets for the URL with these scores (null: no answer, an error). */
	private int category(ArrayList<String> codes, String url, String scores) {
		String policy = rules.buildRulesJson(codes);
		OrspRequest request = new OrspRequest(null, null, url);
		if (scores == null) {
			request.onNrsResult(16, 0, null, null);
		} else {
			OrspNrsTuple tuple = answer(policy, scores);
			OrspConnector.OrspCategoryAdapter[] cats = new OrspConnector.OrspCategoryAdapter[tuple.cats.length];
			for (int i = 0; i < cats.length; i++) {
				cats[i] = adapter(tuple.cats[i]);
			}
			request.onNrsResult(tuple.flags, tuple.action, cats, null);
		}
		return rules.evaluate(request);
	}

	private static OrspConnector.OrspCategoryAdapter adapter(OrspNrsCategory cat) {
		try {
			java.lang.reflect.Constructor<OrspConnector.OrspCategoryAdapter> ctor =
					OrspConnector.OrspCategoryAdapter.class.getDeclaredConstructor(OrspNrsCategory.class);
			ctor.setAccessible(true);
			return ctor.newInstance(cat);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static ArrayList<String> codes(String... codes) {
		return new ArrayList<String>(Arrays.asList(codes));
	}

	@Test
	public void browsingProtectionBlocksLowSafetyAndShowsBankingOnHttps() {
		ArrayList<String> bp = codes(OrspCategory.SAFEBROWSING.code);
		assertEquals(3, category(bp, "http://a.example/", "{\"safe\":-20}"));
		assertEquals(4, category(bp, "http://a.example/", "{\"safe\":-19}"));
		assertEquals(7, category(bp, "https://bank.example/", "{\"safe\":60,\"fso_safe\":90,\"fso_banking\":100}"));
		// banking needs both scores, and https
		assertEquals(4, category(bp, "https://bank.example/", "{\"safe\":60,\"fso_safe\":70,\"fso_banking\":100}"));
		assertEquals(4, category(bp, "http://bank.example/", "{\"safe\":60,\"fso_safe\":90,\"fso_banking\":100}"));
		// an unanswered lookup lets the page through
		assertEquals(4, category(bp, "http://a.example/", null));
		// a search page is not rewritten without parental control
		assertEquals(4, category(bp, "https://www.google.com/search?q=x", "{\"safe\":40}"));
	}

	@Test
	public void parentalControlBlocksItsCategoriesAndUnansweredPages() {
		ArrayList<String> pc = codes(OrspCategory.SAFEBROWSING.code, OrspCategory.ADULT.code);
		assertEquals(2, category(pc, "http://adult.example/", "{\"safe\":20,\"adult\":90}"));
		assertEquals(4, category(pc, "http://a.example/", "{\"safe\":20,\"adult\":50}"));
		assertEquals(2, category(pc, "http://harmful.example/", "{\"safe\":-80}"));
		assertEquals(2, category(pc, "http://a.example/", null));
		assertEquals(6, category(pc, "https://www.google.com/search?q=x", "{\"safe\":40}"));
		assertEquals(4, category(pc, "https://www.google.com/search?q=x", "{\"safe\":40,\"webmail\":90}"));
	}

	@Test
	public void withoutRulesOrLicenceNothingIsEvaluated() {
		assertNull(rules.buildRulesJson(null));
		assertEquals(5, category(null, "http://harmful.example/", null));
		rules.buildRulesJson(codes(OrspCategory.SAFEBROWSING.code));
		OrspRequest request = new OrspRequest(null, null, "http://harmful.example/");
		request.status = -7;
		request.onNrsResult(1, 2, null, null);
		assertEquals(5, rules.evaluate(request));
		assertEquals(1, rules.evaluate(null));
	}

	@Test
	public void rulesAreRebuiltOnlyForAnotherSelection() {
		rules.buildRulesJson(codes("c1", "c3"));
		assertTrue(rules.matchesCategories(codes("c3", "c1")));
		assertFalse(rules.matchesCategories(codes("c1")));
		assertFalse(rules.matchesCategories(null));
		// as many codes as selected, but one twice and one missing: another selection
		rules.buildRulesJson(codes("c1", "c3", "c4"));
		assertFalse(rules.matchesCategories(codes("c1", "c1", "c3")));
		String json = rules.buildRulesJson(codes("c4", "c99", "nonsense"));
		assertTrue(json.contains("{\"id\":\"chat\",\"op\":\">\",\"value\":50}"));
		assertTrue(json.contains("\"software download\""));
		assertFalse(json.contains("nonsense"));
	}
}
