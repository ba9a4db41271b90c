package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;

import com.telteno.parentalcontrol.ParentalControlSettings;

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
	public void queriesGiveTheCategoryOfTheHostAndRepeatsComeFromTheCache() throws Exception {
		RequestResponse harmful = wiring.query("http://harmful.example/login");
		assertEquals(0, harmful.status);
		assertEquals(3, harmful.category);
		assertEquals(4, wiring.query("http://plain.example/").category);
		RequestResponse banking = wiring.query("https://bank.example/");
		assertEquals(7, banking.category);
		assertEquals("bank.example", banking.redirectUrl);
		assertEquals(3, wiring.server.lookups.get());

		assertEquals(3, wiring.query("http://harmful.example/login?again=1").category);
		assertEquals(3, wiring.server.lookups.get());

		wiring.server.stop();
		RequestResponse unreachable = wiring.query("http://other.example/");
		assertEquals(0, unreachable.status);
		assertEquals(4, unreachable.category);
	}

}
