/*
 * Records one hive visit. The user first picks an apiary and then colonies from the shared spinner
 * HiveVisitUtils.sp, then enters observations on a GridView keypad. gvConfig switches that keypad
 * between category menu (mode 0), numeric quantity (mode 1) and frame plan (mode 2). Each
 * observation is appended to tvOut as coloured display text and to HiveVisitUtils.sOut as a coded
 * record, and the record's start offset is pushed onto lstOut so eraseLastItem can cut it off.
 * completer is the commit point: it writes the free remark, the pending menu code with its
 * quantity and any plan string, then returns to mode 0. Ending the visit appends '}' and calls
 * saveVisit before the process exits.
 */
package com.weldaro;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class VisitActivity extends AppCompatActivity {

    TextView edRem;
    TextView tvNatur;
    TextView tvOut;
    TextView tvResult;
    GridView grille;
    ArrayAdapter<String> adMenu;
    ArrayAdapter<String> adDigit;
    ArrayAdapter<String> adPlan;
    /**
     * Start offsets in HiveVisitUtils.sOut of the appended records, newest last; recreated empty
     * in each onCreate.
     */
    static List<Integer> lstOut;

    /**
     * Order matters: the click handler maps by position, and index 4 ("Plan") opens plan mode
     * instead of a popup menu.
     */
    String[] asMenu = { "Abeilles", "Reine", "Ruche", "Cadres", "Plan", "Nourrir", "Traiter", "Varroas" };
    /**
     * Positions 0–9 are digits; 12, 13 and 14 are backspace, clear and commit in the click
     * handler.
     */
    String[] asDigit = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ",", "-", "<", "<<", "Ok" };
    /**
     * Positions 12–14 are the same controls as in asDigit. Positions 0, 6, 8 and 10 type '|', 'x',
     * ':' and 'o', and the others type their first letter, e.g. "couvain" types 'c'.
     */
    String[] asPlan = { "partition ", "vide", "couvain", "nectar", "miel", "pollen",
                        "mixte ", "gaufré", "nourrisseur", "bati vide", "amorce ", "jambage", "<", "<<", "Ok " };

    /**
     * Collects each chosen menu code followed by a space.
     */
    String visRuche = "";
    String sComment = "";
    String sCode = "";
    /**
     * First character of the chosen menu label. Below '!' (space or control) a quantity is asked
     * for, and a tab (9) makes each typed digit commit immediately.
     */
    char chQuant;
    /**
     * True while a coded menu choice waits for completer to write it.
     */
    Boolean choixMenuOk = false;

    int gvMode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        edRem = findViewById(R.id.ed_rem);
        tvNatur = findViewById(R.id.lb_nature);
        tvResult = findViewById(R.id.tv_result);
        tvOut = findViewById(R.id.tv_out);
        tvOut.setMovementMethod(new ScrollingMovementMethod());
        tvOut.setHorizontallyScrolling(true);
        // Stays hidden until a colony is chosen.
        tvOut.setVisibility(View.INVISIBLE);
        lstOut = new ArrayList<>();
        grille = findViewById(R.id.gv_kb);
        HiveVisitUtils.sp = findViewById(R.id.sp_ruch);

        // split with limit -1 keeps the trailing empty part, so "A\n" gives 2 parts, meaning a
        // single apiary. It is then chosen directly without its trailing newline.
        if (HiveVisitUtils.sRR.split("\\n", -1).length == 2 ) {
            choixRucher(HiveVisitUtils.removeLastChar(HiveVisitUtils.sRR)); // si un rucher
        } else { HiveVisitUtils.setSP(HiveVisitUtils.sRR);
                 spDoClick(); }
        HiveVisitUtils.sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Entries starting with a space cannot be chosen. idList 0 means the apiary is
                // still being picked; afterwards each pick is a colony.
                if (parentView.getItemAtPosition(position).toString().charAt(0) != ' ') {
                    if (HiveVisitUtils.idList == 0) {
                        choixRucher(parentView.getItemAtPosition(position).toString());
                    } else {
                        HiveVisitUtils.rCour = parentView.getItemAtPosition(position).toString();
                        setTitle("WeldaRo - " + HiveVisitUtils.sRR + " - " + HiveVisitUtils.rCour);
                        edRem.setVisibility(View.VISIBLE);
                        tvResult.setVisibility(View.VISIBLE);
                        grille.setVisibility(View.VISIBLE);
                        tvOut.setVisibility(View.VISIBLE);
                        // Records the offset first, then writes 'U' + colony + '`' so
                        // eraseLastItem can remove this header.
                        lstOut.add(HiveVisitUtils.sOut.length()); // position début ligne
                        HiveVisitUtils.sOut += 'U' + HiveVisitUtils.rCour + '`';
                        tvOut.append("Travail sur la colonie ");
                        tvOut.append(HiveVisitUtils.coul(" " + HiveVisitUtils.rCour + " \n", 'N', 'C'));
                        // Removes the chosen colony from the remaining list so it is not offered
                        // again.
                        HiveVisitUtils.sR = HiveVisitUtils.sR.replace(HiveVisitUtils.rCour + "\n", "");
                        HiveVisitUtils.idList++;
                        HiveVisitUtils.setSP(HiveVisitUtils.sR); } } }
                public void onNothingSelected(AdapterView<?> parentView) {    }
        });

        grille.setOnItemClickListener((parent, v, pos, id) -> {
            String s = ((TextView) v).getText().toString();
            // In quantity mode sComment keeps the label from the menu step; other modes restart it
            // from the tapped cell.
            if (gvMode != 1) { sComment = s + " "; }
            switch (gvMode) {
                case 0:
                    // Position 0 and any unmatched position use the bee menu.
                    int mnu = R.menu.mn_abeille;
                    switch (pos) {
                        case 1: mnu = R.menu.mn_reine; break;
                        case 2: mnu = R.menu.mn_ruche; break;
                        case 3: mnu = R.menu.mn_cadre; break;
                        case 4: gvConfig(2); return;
                        case 5: mnu = R.menu.mn_nourrir; break;
                        case 6: mnu = R.menu.mn_traiter; break;
                        case 7: mnu = R.menu.mn_varroa; break; }
                    PopupMenu popup = new PopupMenu(this, HiveVisitUtils.sp);
                    popup.getMenuInflater().inflate(mnu, popup.getMenu());
                    popup.setOnMenuItemClickListener(item -> {
                        String sCom = item.toString();
                        chQuant = sCom.charAt(0);
                        // The item's resource entry name (after "package:id/") is its code. Names
                        // starting with '_' are only added to the comment, and nothing is recorded
                        // for them.
                        String sCode = getResources().getResourceName(item.getItemId()).split("/")[1];
                        choixMenuOk = (sCode.charAt(0) != '_');  // _: élément sans code enregistré
                        // The ':' marks where completer splits label and value for display.
                        if (choixMenuOk) { if (chQuant > ' ') sComment += ":"; }
                        sComment += sCom + " ";
                        if (choixMenuOk) {
                            this.sCode = sCode;
                            visRuche += sCode + " ";
                            // Labels needing a quantity open the digit keypad; others commit at
                            // once.
                            if (chQuant < '!') { getQuant(sComment);
                            } else { completer(); }
                        }
                            return true;
                    });
                    popup.show();
                    break;

                case 1 :
                    switch (pos) {
                        case 13: tvResult.setText("");
                                 break;
                        case 12: tvResult.setText(HiveVisitUtils.removeLastChar(tvResult.getText().toString()));
                                 break;
                        case 14: completer();
                                 return;
                        // Digit keys are appended to tvResult; backspace and clear only edit it.
                        default: tvResult.append(s);
                                 if (chQuant == 9) completer();
                    }
                    break;

                case 2:
                    char ch;
                    switch (pos) {
                        case 0: ch = '|';  break;
                        case 6: ch = 'x'; break;
                        case 8: ch = ':'; break;
                        case 10: ch = 'o'; break;
                        case 12: tvResult.setText(HiveVisitUtils.removeLastChar(tvResult.getText().toString()));
                                 return;
                        case 13: tvResult.setText("");
                                 return;
                        case 14: completer();
                                 return;
                        default: ch = s.charAt(0); }
                    // Plan mode builds a symbol string in tvResult, which completer stores as the
                    // plan.
                    tvResult.append(Character.toString(ch)); } } );
        // Tapping the log also commits whatever is pending.
        tvOut.setOnClickListener(v -> { completer(); });
        adMenu = new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_list_item_1, asMenu) {
             public View getView(int pos, View v, ViewGroup p) {
                 View z = super.getView(pos, v, p);
                 TextView t = (TextView) z;
                 z.setBackgroundColor((pos == 4) ? 0xFF000066 : Color.BLACK);
                 t.setTextColor(Color.WHITE);
                 t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER );
                 return z; } };
        adDigit = new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_list_item_1, asDigit) {
            public View getView( int pos, View v, ViewGroup p) {
                View z = super.getView(pos, v, p);
                TextView t = (TextView) z;
                int i = 32; int j = 0xFF000050;
                // Digit keys get smaller text on red; the control keys get size 32 on blue.
                if (pos < 10) { i = 20; j = 0xFF500000; }
                z.setBackgroundColor(j);
                t.setTextColor(Color.WHITE);
                t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER );
                t.setTextSize(i); return z; } };
        adPlan = new ArrayAdapter<String>(this.getApplicationContext(), android.R.layout.simple_list_item_1, asPlan) {
            public View getView( int pos, View v, ViewGroup p) {
                View z = super.getView(pos, v, p);
                z.setBackgroundColor( ((pos > 11) ? 0xFFEEEE00 : 0xFFBBBBFF) );
                TextView t = (TextView) z;
                t.setTextColor(Color.BLACK);
                t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER );
                return z; } };
        // Every visit starts in category menu mode.
        gvConfig(0);
        grille.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START );
}

    /**
     * Loads the colonies of the chosen apiary into HiveVisitUtils.sR, moves idList past the apiary
     * step and opens the spinner on that list.
     */
    void choixRucher(String ra) {  //1e choix: rucher
        setTitle("WeldaRo - " + ra);
        HiveVisitUtils.sRR = ra;
        HiveVisitUtils.getRuches();
        HiveVisitUtils.idList++;
        HiveVisitUtils.setSP(HiveVisitUtils.sR);
        spDoClick();
    }

    /**
     * Delayed by 100 ms so the spinner has been laid out before it is opened programmatically.
     */
    void spDoClick() { new Handler().postDelayed(() -> {
                            HiveVisitUtils.sp.performClick(); }, 100 ); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true; }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Commits pending input first, so erasing, quitting or saving sees the latest entry.
        completer();
        switch (item.getItemId()) {
            case R.id.erase_last :
                eraseLastItem();
                break;
            case R.id.quit_appli :
                HiveVisitUtils.confirmQuit(this, "Les données de cette\nvisite seront perdues");
                break;
            case R.id.termine_visit :
                HiveVisitUtils.sOut += '}';
                HiveVisitUtils.saveVisit();
                info ("visite enregistrée");
                // Exits after 3 s so the toast can still be seen.
                new Handler().postDelayed(() -> { System.exit(0); }, 3000);
        }
        return true; }

    /**
     * Drops the last display line and cuts sOut back to the newest recorded offset. For example,
     * "a\nb\n" becomes "a\n". An empty log or an empty lstOut throws, and the user gets a toast
     * instead.
     */
    void eraseLastItem() {
        String sOut=tvOut.getText().toString();
        try { int i = sOut.length() - 1;
            if (sOut.charAt(i) == '\n') {
                sOut = sOut.substring(0,i);
            }
            int j = sOut.lastIndexOf("\n");
            tvOut.setText(sOut.substring(0, j+1));
            i = lstOut.size()-1; // numéro de dernier item
            HiveVisitUtils.sOut = HiveVisitUtils.sOut.substring(0,lstOut.get(i)); // index dans sOut
            lstOut.remove(i);
        }
        catch (Exception e) { info("Action impossible"); } }

    void getQuant(String sComment) {
        // After 500 ms the label is shown and the keypad switches to digits.
        new Handler().postDelayed(() -> {
                tvNatur.setText(sComment);
                tvNatur.setVisibility(View.VISIBLE);
                gvConfig(1); }, 500); }

     void info(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

     /**
      * Writes the remark as an 'F'…'`' record, then any pending code followed by the typed
      * quantity. The display depends on the label: with "X.Y " and quantity "3" it shows "X: ", a
      * coloured 3, then " Y \n".
      */
     void completer() {
        String s = edRem.getText().toString();
        int i;
        if (!s.isEmpty()) {
            tvOut.append(HiveVisitUtils.coul( s + "\n", 'J', 'N'));
            lstOut.add(HiveVisitUtils.sOut.length()); // position début ligne
            HiveVisitUtils.sOut += "F" + s + "`";
            edRem.setText(""); }
        if (choixMenuOk) {
            String sTmp = tvResult.getText().toString();
            tvResult.setText("");  // la quantité n'est pas relue comme un plan
            lstOut.add(HiveVisitUtils.sOut.length()); // position début ligne
            HiveVisitUtils.sOut += sCode + sTmp;
            i = sComment.indexOf('.');
            if (i > 0) {
               tvOut.append(sComment.substring(0,i) + ": ");
               tvOut.append(HiveVisitUtils.coul(sTmp, 'R', 'N'));
               tvOut.append(s = " " + sComment.substring(i+1) + "\n");
            } else {
                i = sComment.indexOf(':');
                if (i > 0) {
                    tvOut.append(sComment.substring(0,i));
                    tvOut.append(HiveVisitUtils.coul(s = sComment.substring(i+1) + "\n", 'C','N'));
                } else tvOut.append(s = sComment); }
            sCode = "";
            choixMenuOk = false; }
        tvNatur.setVisibility(View.INVISIBLE);
        s = tvResult.getText().toString();
        // Only text starting with a non-digit is treated as a plan; leftover digits are discarded.
        // A plan of one character is displayed but not added to sOut.
        if (!s.isEmpty() && !Character.isDigit(s.charAt(0)) ) {
             lstOut.add(HiveVisitUtils.sOut.length()); // position début ligne
             if (s.length() > 1) {
                 HiveVisitUtils.sOut += "J0" + s + "`"; }
             tvOut.append("Plan du corps: ");
             tvOut.append(HiveVisitUtils.coul(s + "\n", 'O', 'N')); }
        tvResult.setText("");
        gvConfig(0);  }

    /**
     * Sets gvMode, which the click handler uses to read positions, and swaps adapter, column count
     * and tvResult hint to match.
     */
    void gvConfig(int mode) {
        gvMode = mode;
        switch (gvMode) {
            case 0:
                tvResult.setVisibility(View.INVISIBLE);
                grille.setNumColumns(2);
                grille.setAdapter(adMenu);
                break;
            case 1:
                tvResult.setVisibility(View.VISIBLE);
                tvResult.setHint("Quantité");
                grille.setNumColumns(3);
                grille.setAdapter(adDigit);
                break;
            case 2:
                tvResult.setVisibility(View.VISIBLE);
                tvResult.setHint("Plan corps");
                grille.setAdapter(adPlan);
                grille.setNumColumns(3);
        }
    }
}
