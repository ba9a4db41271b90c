package com.telteno.ms.reputation;

import static org.junit.Assert.assertEquals;

import com.telteno.parentalcontrol.ParentalControlSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job: with parental control on, the web categories it does not allow come back as blocked
 * from the reputation query (browsing protection on behind a valid licence).
 */
@RunWith(RobolectricTestRunner.class)
public class WebReputationParentalControlJobTest {
	@Rule
	public final ReputationWiring wiring = new ReputationWiring();

	@Test
	public void parentalControlBlocksTheWebCategoriesItDoesNotAllow() throws Exception {
		ParentalControlSettings settings = ParentalControlSettings.getInstance();
		// the category switch of chat pages: allowed; the others stay blocked
		settings.getBooleanSetting("c4", true);
		settings.setParentalControlEnabled(true);
		ReputationWiring.settle();
		assertEquals(2, wiring.query("http://adult.example/").category);
		assertEquals(4, wiring.query("http://chat.example/").category);
		assertEquals(2, wiring.query("http://harmful.example/").category);
		settings.setParentalControlEnabled(false);
		ReputationWiring.settle();
		assertEquals(4, wiring.query("http://adult.example/").category);
	}
}
