/*
 * Checks the static helpers of HiveVisitUtils against sample strings, one test per helper, and
 * reads or presets its static fields directly. A configuration is a leading field followed by
 * apiary names marked with '*', each followed by its hives. Visits are stored concatenated in the
 * "visit" preference, newest first. The tests share those static fields, so each one sets what it
 * reads.
 */
package com.weldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HiveVisitUtilsTest {

    @Test
    public void isConfigReadsTheApiariesOfAConfiguration() {
        assertTrue(HiveVisitUtils.isConfig("2/*Rucher A/R1/R2/*Rucher B/R3", true));
        assertEquals("Rucher A\nRucher B\n", HiveVisitUtils.sRR);
        // A configuration whose first field is not numeric is refused.
        assertFalse(HiveVisitUtils.isConfig("x/*Rucher A/R1", true));
        // An apiary name without its '*' mark is refused, and the refused parse leaves sRR empty.
        assertFalse(HiveVisitUtils.isConfig("2/Rucher A/R1", true));
        assertEquals("", HiveVisitUtils.sRR);
    }

    @Test
    public void getRuchesEndsEveryHiveOfTheApiaryWithALineEnd() {
        HiveVisitUtils.sConfig = "2/*Rucher A/R1/R2/*Rucher B/R3";
        // sOut gains one '{' per getRuches call, so it is cleared first to make the count
        // checkable.
        HiveVisitUtils.sOut = "";
        HiveVisitUtils.sRR = "Rucher A";
        HiveVisitUtils.getRuches();
        assertEquals("R1\nR2\n", HiveVisitUtils.sR);
        HiveVisitUtils.sRR = "Rucher B";
        HiveVisitUtils.getRuches();
        assertEquals("R3\n", HiveVisitUtils.sR);
        assertEquals("{{", HiveVisitUtils.sOut);
    }

    @Test
    public void effaceVisiteErasesOneVisitOrAll() {
        HiveVisitUtils.ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(HiveVisitUtils.ctx);
        String v3 = "03/06/2026 A{UR3`VP}", v2 = "02/06/2026 A{UR2`AD}", v1 = "01/06/2026 B{UR1`RV}";
        for (int n = 1; n <= 3; n++) {
            // Each pass restores all three visits, since the previous pass removed one; n counts
            // from the front, so n=2 removes v2 and leaves v3+v1.
            prefs.edit().putString("visit", v3 + v2 + v1).commit();
            HiveVisitUtils.effaceVisite(n);
            assertEquals(n == 1 ? v2 + v1 : n == 2 ? v3 + v1 : v3 + v2, prefs.getString("visit", null));
        }
        // Zero removes the whole key rather than one visit.
        HiveVisitUtils.effaceVisite(0);
        assertFalse(prefs.contains("visit"));
    }

    @Test
    public void motGivesAFieldOrEmptyPastTheEnd() {
        // Fields count from 1: splitting ">2 2" on a space gives ">2" then "2", and index 3 is
        // past the end, which yields "" rather than an exception.
        assertEquals("2", HiveVisitUtils.mot(2, ">2 2", " ", false));
        assertEquals("", HiveVisitUtils.mot(3, ">2 2", " ", false));
    }
}
