package com.telteno.ms.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivationCodePatternTest {

    @Test
    public void codeIsThreeGroupsOfFourCapitalsOrDigitsWithOptionalHyphens() {
        assertTrue(UiHelper.activationCodePattern.matcher("ABCD-EFGH-1234").matches());
        assertTrue(UiHelper.activationCodePattern.matcher("ABCDEFGH1234").matches());
        assertTrue(UiHelper.activationCodePattern.matcher("ABCD-EFGH1234").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("ABCD-EFGH-123").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("abcd-efgh-1234").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("ABCD--EFGH-1234").matches());
        assertFalse(UiHelper.activationCodePattern.matcher("").matches());
    }
}
