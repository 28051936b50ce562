/*
 * Walks VisitActivity through whole visits from MainActivity's visit button, choosing an apiary
 * and hives with the spinner and recording actions through the grid keypad and its popup menus. It
 * checks the title, the spinner rows, the visit text and the record stored in the "visit"
 * preference. HiveVisitUtils keeps its state in static fields, so startVisit resets the ones these
 * tests depend on. Delayed work is run by advancing the main looper's clock.
 */
package com.weldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class VisitActivityTest {

    VisitActivity v;

    void startVisit(String config) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("config", config).commit();
        // idList and sOut are static and outlive an earlier visit, so they are cleared before each
        // start.
        HiveVisitUtils.idList = 0;
        HiveVisitUtils.sOut = "";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.visitButton.performClick();
        assertTrue(main.isFinishing());
        // The activity MainActivity started is rebuilt from its own Intent, so VisitActivity gets
        // the same extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        v = Robolectric.buildActivity(VisitActivity.class, intent).setup().get();
    }

    void wait(int ms) {
        // idleFor advances the looper's clock and runs tasks due by then; zero runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void choose(int position) {
        ((Spinner) v.findViewById(R.id.sp_ruch)).setSelection(position);
        // The selection listener runs through the looper, so the looper is run before the spinner
        // is read again.
        wait(0);
    }

    String rows() {
        Spinner sp = v.findViewById(R.id.sp_ruch);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < sp.getCount(); i++) s.append(sp.getItemAtPosition(i)).append('|');
        return s.toString();
    }

    void key(int position) {
        GridView grid = v.findViewById(R.id.gv_kb);
        // A grid cell is clicked through a view built by the adapter, with the position also
        // passed as the row id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    Menu menuItem(int category, int item) {
        // A category key opens a popup menu, and the latest popup is taken as that one.
        key(category);
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        menu.performIdentifierAction(item, 0);
        return menu;
    }

    @Test
    public void wholeVisitIsStored() {
        startVisit("2/*Rucher A/R1/R2/*Rucher B/R3");
        // With two apiaries the first row is a prompt and the apiary names follow.
        assertEquals(" Rucher ?|Rucher A|Rucher B|", rows());
        choose(1);
        assertEquals("WeldaRo - Rucher A", v.getTitle().toString());
        assertEquals(" Colonie visitée ?|R1|R2|", rows());
        choose(2);
        assertEquals("WeldaRo - Rucher A - R2", v.getTitle().toString());
        // After a hive is chosen, the first row names it and only the remaining hives are offered.
        assertEquals(" Visite de R2|R1|", rows());
        assertEquals(View.VISIBLE, v.findViewById(R.id.gv_kb).getVisibility());

        menuItem(0, R.id.AP);  // keypad quantity
        // Half a second is let pass so the work posted by the menu choice runs before any key is
        // pressed.
        wait(500);
        // Traced, the keypad gives 4, clears it, then 1 and 2, drops the 2 and adds 3, so Ok
        // stores 13 (AP13).
        for (int k : new int[] { 3, 13, 0, 1, 12, 2, 14 }) key(k);  // 4 << 1 2 < 3 Ok
        menuItem(1, R.id.RP);  // one-key quantity
        wait(500);
        // The same key 3 that typed 4 above gives RP4 here.
        key(3);
        menuItem(1, R.id.RV);  // no quantity
        // The _cr item opens a submenu, and CRO is chosen inside it.
        menuItem(1, R.id._cr).findItem(R.id._cr).getSubMenu().performIdentifierAction(R.id.CRO, 0);
        key(4);  // Plan
        for (int k : new int[] { 0, 2, 4, 14 }) key(k);
        ((TextView) v.findViewById(R.id.ed_rem)).setText("Calme");
        // Clicking the output view adds the remark, which is stored with an 'F' prefix.
        v.findViewById(R.id.tv_out).performClick();
        menuItem(7, R.id.VP);
        // The VP just added is removed, so it appears in neither the text nor the stored record.
        shadowOf(v).clickMenuItem(R.id.erase_last);
        choose(1);  // the next colony of the same visit
        assertEquals(" Visite de R1|", rows());
        assertEquals("Travail sur la colonie  R2 \n"
                + "Abeilles  Population: 13 cadres \n"
                + "Reine \tPonte: 4 sur 5 \n"
                + "Reine Vue \n"
                + "Reine Cellules royales Operculées \n"
                + "Plan du corps: |cm\n"
                + "Calme\n"
                + "Travail sur la colonie  R1 \n", ((TextView) v.findViewById(R.id.tv_out)).getText().toString());

        shadowOf(v).clickMenuItem(R.id.termine_visit);
        assertEquals("visite enregistrée", ShadowToast.getTextOfLatestToast());
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        // The record is the date, the apiary, then per hive 'U', its name, '`' and its codes, all
        // inside braces; R1 without actions ends as "UR1`".
        assertEquals(today + " Rucher A{UR2`AP13RP4RVCROJ0|cm`FCalme`UR1`}",
                PreferenceManager.getDefaultSharedPreferences(v).getString("visit", null));
    }

    @Test
    public void oneApiaryEraseAndQuitRefused() {
        // With one apiary the apiary prompt is skipped and the hives are offered at once.
        startVisit("1/*Rucher A/R1/R2");
        assertEquals("WeldaRo - Rucher A", v.getTitle().toString());
        assertEquals(" Colonie visitée ?|R1|R2|", rows());

        shadowOf(v).clickMenuItem(R.id.erase_last);
        // With no hive chosen there is nothing to erase, so a toast refuses it.
        assertEquals("Action impossible", ShadowToast.getTextOfLatestToast());
        choose(1);
        shadowOf(v).clickMenuItem(R.id.erase_last);  // the colony's line goes with its record
        assertEquals("", ((TextView) v.findViewById(R.id.tv_out)).getText().toString());
        // Erasing the hive's own record also removes its text line, leaving only the opening brace
        // in sOut.
        assertEquals("{", HiveVisitUtils.sOut);

        shadowOf(v).clickMenuItem(R.id.quit_appli);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Les données de cette\nvisite seront perdues\n\nConfirmer ce choix ?",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The dialog is dismissed through the looper, so the looper runs before the dialog is
        // checked.
        wait(0);
        assertFalse(dialog.isShowing());
        assertFalse(v.isFinishing());
    }
}
