package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: a URL query through WebReputationService and SP-API to the stand-in reputation server,
 * with browsing protection on behind a valid licence.
 */
@RunWith(RobolectricTestRunner.class)
public class WebReputationJobTest {
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();

	@Test
	public void queriesGiveTheCategoryOfTheHost() throws Exception {
		RequestResponse harmful = wiring.query("http://harmful.example/login");
		assertEquals(0, harmful.status);
		assertEquals(3, harmful.category);
		assertEquals(4, wiring.query("http://plain.example/").category);
		RequestResponse banking = wiring.query("https://bank.example/");
		assertEquals(7, banking.category);
		assertEquals("bank.example", banking.redirectUrl);
		assertEquals(3, wiring.server.lookups.get());
	}

}
