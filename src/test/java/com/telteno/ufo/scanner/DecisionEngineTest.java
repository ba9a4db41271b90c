package com.telteno.ufo.scanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.telteno.ufo.Infection;
import com.telteno.ufo.ScanManagerImpl.ScanResultInternal;
import com.telteno.ufo.UfoTestSupport;
import com.telteno.ufo.orsp.OrspResultSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The verdict rules on reputation scores. */
@RunWith(RobolectricTestRunner.class)
public class DecisionEngineTest {
    private ApkFile unsigned;
    private ApkFile signed;

    @Before
    public void setUp() throws Exception {
        UfoTestSupport.reset();
        UfoTestSupport.useContext(RuntimeEnvironment.getApplication());
        unsigned = new ApkFile(UfoTestSupport.fixture("bad.apk", RuntimeEnvironment.getApplication().getFilesDir()));
        signed = new ApkFile(UfoTestSupport.fixture("signed.apk", RuntimeEnvironment.getApplication().getFilesDir()));
    }

    /** Result sets as buildResultSets makes them, the file hash first, with the given scores. */
    private static ArrayList<OrspResultSet> scored(ApkFile apk, int... scores) {
        ArrayList<OrspResultSet> sets = DecisionEngine.buildResultSets(apk);
        for (int i = 0; i < sets.size(); i++) {
            sets.get(i).fsoResult = i < scores.length ? scores[i] : -2;
        }
        return sets;
    }

    private static ScanResultInternal verdict(ApkFile apk, ArrayList<OrspResultSet> sets, Infection infection) {
        return DecisionEngine.evaluate(apk, sets, infection).result;
    }

    @Test
    public void fileHashScoreDecidesFirst() {
        Infection infection = new Infection();
        assertEquals(ScanResultInternal.CLEAN, verdict(unsigned, scored(unsigned, 9), infection));
        assertEquals(ScanResultInternal.CLEAN, verdict(unsigned, scored(unsigned, 101), infection));
        // a score of 2 counts only for certificates; on the file hash it is clean
        assertEquals(ScanResultInternal.CLEAN, verdict(unsigned, scored(unsigned, 2), infection));

        ArrayList<OrspResultSet> sets = scored(unsigned, 95);
        sets.get(0).infName = "Trojan:Android/Sample.[SHA1]";
        assertEquals(ScanResultInternal.INFECTED, verdict(unsigned, sets, infection));
        assertEquals("Trojan:Android/Sample.3a704acf7e", infection.hash);
        assertEquals(1, infection.status);

        assertEquals(ScanResultInternal.INFECTED_PUA, verdict(unsigned, scored(unsigned, 10), infection));
        assertEquals("Application:Android/Generic.3a704acf7e!Online", infection.hash);
        assertEquals(2, infection.status);
    }

    @Test
    public void missingAndUnusableScoresLeaveTheFileUnknown() {
        // hash not in the answer (-2): partial, so the scan box is asked next
        assertEquals(ScanResultInternal.UNKNOWN_PARTIAL, verdict(unsigned, scored(unsigned, -2), new Infection()));
        // answer without a score (-4) becomes 150, which no rule takes
        assertEquals(ScanResultInternal.UNKNOWN, verdict(unsigned, scored(unsigned, -4), new Infection()));
        assertEquals(ScanResultInternal.UNKNOWN, verdict(unsigned, new ArrayList<OrspResultSet>(), new Infection()));
    }

    @Test
    public void trustedCertificateMakesAnUnknownFileClean() {
        ArrayList<OrspResultSet> sets = DecisionEngine.buildResultSets(signed);
        OrspResultSet cert = sets.get(1);
        assertEquals(true, signed.hasCertificateHash(cert.hash));

        for (OrspResultSet set : sets) set.fsoResult = 0;
        sets.get(0).fsoResult = 150;
        cert.fsoResult = 2;
        assertEquals(ScanResultInternal.CLEAN, verdict(signed, sets, new Infection()));

        // a certificate that is not trusted leaves the unknown file hash to decide
        cert.fsoResult = 0;
        sets.get(0).fsoResult = -2;
        assertEquals(ScanResultInternal.UNKNOWN_PARTIAL, verdict(signed, sets, new Infection()));
    }
}
