/*
 * Static helpers and shared state for recording hive visits in an Android app. isConfig parses a
 * '/'-separated configuration string, kept in default shared preferences under "config", and
 * collects the names of its '*' fields into sRR. getRuches then copies the items of the section
 * named by sRR into sR, and setSP loads such text into the spinner sp under a header chosen by
 * idList. Visits are kept as one string under "visit": saveVisit puts a dated record in front of
 * it, and effaceVisite removes one '}'-ended entry or all of them. ctx must be set before any call
 * that reads preferences or builds the adapter.
 */
package com.weldaro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("SpellCheckingInspection")

public class HiveVisitUtils
{

    final static char version='h';
    static String
            fromPC="",
            sR="",
            sRR="",
            rCour="",
            sConfig="",
            sOut="";
    /**
     * Used for every preference read and write and for the spinner adapter, so it must be set
     * before those calls.
     */
    static Context ctx;
    static int idList, param;
    static Spinner sp;
    static boolean vis = true,
            reseau = false;

    /**
     * The same colour letters as cl apply here, for the text colour and for the background over
     * the whole string.
     */
    static Spannable coul(String texte, char cCol, char cFond)  // A NL B BL C CL J JA N NO R RO V VE
    {
        int debut = 0 , fin = texte.length();
        Spannable wordToSpan = new SpannableString(texte);
        wordToSpan.setSpan(new BackgroundColorSpan(cl(cFond)), debut, fin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        wordToSpan.setSpan(new ForegroundColorSpan(cl(cCol)), debut, fin, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return wordToSpan;
    }

    static boolean  isConfig(String contenu, boolean load)
    {
        String s;
        String[] tmp;
        sRR="";
        if(contenu.isEmpty()) return false;
        try
        {
            tmp=contenu.split("/");
            if(TextUtils.isDigitsOnly(tmp[0]))
            {
                param = Integer.parseInt(tmp[0]);
                if(tmp[1].charAt(0)=='*')
                {
                    if(load)
                    {
                        s = "";
                        // Every field after the first is read, so an empty field between two
                        // slashes makes charAt throw, even when the header is valid.
                        for(int i=1;i<tmp.length;i++) {
                            if(tmp[i].charAt(0)=='*') s += tmp[i].substring(1) + "\n";
                        }
                        sRR=s;
                    }
                    return true;
                }
                else
                    return false;
            }
            else
                return false;
        }
        catch (Exception e) {sRR="";return false;}
    }

    /**
     * The result of isConfig is returned, so sRR and param are loaded as a side effect.
     */
    static boolean loadConfig()
    {
        sConfig = PreferenceManager.getDefaultSharedPreferences(ctx).getString("config","");
        if(sConfig != null)
            return isConfig(sConfig,true);
        return false;
    }

    static String removeLastChar(String str)
    {
        if (str == null || str.length() == 0)
            return str;
        return str.substring(0, str.length()-1);
    }

    /**
     * Fields are counted from 1, and the delimiter is a regular expression. For example, mot(2,
     * "a;b;c", ";", true) gives "bc", because the fields after the chosen one are joined with no
     * delimiter. An out-of-range position or a null line gives "".
     */
    static String mot(int position, String ligne, String delimiteur, Boolean end)
    {
        try {
            String[] tst = ligne.split(delimiteur);
            StringBuilder r= new StringBuilder(tst[position - 1]);
            if (end)
            {
                for(int i =position - 1; i<tst.length-1; i++)
                    r.append(tst[i + 1]);
            }
            return r.toString();
        }
        catch(Exception e) {return "";}
    }
    /**
     * Choosing "Oui" ends the whole process, not only the current screen.
     */
    static void confirmQuit(Context context, String questions)
    {
        AlertDialog.Builder d = new AlertDialog.Builder(context);
        d.setTitle(R.string.app_name);
        d.setMessage(questions+"\n\nConfirmer ce choix ?");
        d.setIcon(R.drawable.fg_icon);
        d.setPositiveButton("Oui", (dialog, which) ->
        {
            dialog.dismiss();
            System.exit(0);
        });
        d.setNegativeButton("Non", (dialog, which) -> dialog.dismiss());
        d.create().show();
    }

    /**
     * A value of zero or less deletes the whole key. Trace for "A}B}C}" with 2: the first pass
     * gives i 0 and fin 1; the second gives i 2, fin 3 and c 2; the result is "A}" + "C}".
     */
    static void effaceVisite(int numVisite)
    {
        String tmp;
        if(numVisite <=0)
        {
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove("visit").apply();
            return;
        }
        tmp = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit","");
        if ((tmp != null) && (!tmp.isEmpty()))
        {
            // i: start of the current entry, fin: its closing '}'
            int i= -1,c=0,fin;
            // Advances entry by entry: i starts just past the previous '}', fin is the next '}', c
            // counts entries. There is no end test, so numVisite must not exceed the number of
            // stored entries.
            while (true)
            {
                i++;
                fin=tmp.indexOf('}',i);
                c++;
                if(c >= numVisite)
                    break;
                i=fin;
            }
            // The entry is cut from its start i to its '}': the '}' of the entry before it stays.
            if(i==0)
                tmp=tmp.substring(fin+1);
            else
                tmp=tmp.substring(0,i)+tmp.substring(fin+1);
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("visit",tmp).apply();
    }

    static void saveVisit()
    {
        String visit = PreferenceManager.getDefaultSharedPreferences(ctx).getString("visit","");
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The new record goes in front, so the newest visit comes first.
        visit = dateFormat.format(new Date()) + " " + sRR + sOut + visit;
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("visit", visit).apply();
    }

    static void getRuches()
    {
        sR = sConfig.substring(sConfig.indexOf("*"+sRR));
        sR = sR.substring(sR.indexOf("/")+1);
        int n= sR.indexOf('*');
        // The next '*' begins the following section. The character before it, its '/' separator,
        // is dropped too. If no '*' is found, the rest of the string is kept. Every hive then ends
        // with a line end, the last one too.
        if(n > 1)
            sR = sR.substring(0, n - 1);
        sR = sR.replace('/', '\n') + "\n";
        // The opening brace is added to sOut, which saveVisit later writes into the stored visit.
        sOut += "{";
    }

    /**
     * The header becomes the first spinner item. String.split drops trailing empty strings, so the
     * final line end that getRuches adds makes no blank item.
     */
    static void setSP(String sR)
    {
        String  tmp [];
        switch (idList) {
            case 0:
                tmp = (" Rucher ?\n" + sR).split("\n");
                break;
            case 1:
                tmp = (" Colonie visitée ?\n" + sR).split("\n");
                break;
            default:
                tmp = (" Visite de " + rCour + "\n" + sR).split("\n");
                break;
        }
        // The closed spinner uses the platform one-line layout, and the open list uses spin_perso.
        ArrayAdapter<String> pr = new ArrayAdapter<>(ctx, android.R.layout.simple_list_item_1, tmp);
        pr.setDropDownViewResource(R.layout.spin_perso);
        sp.setAdapter(pr);
    }

    static int cl(char cl) {  // A NL B BL C CL J JA N NO R RO V VE

        int couleur;
        switch (cl) {
            case 'A':
                couleur = Color.WHITE; break;
            case 'B':
                couleur = 0xFF0088FF; break;
            case 'C':
                couleur = Color.CYAN; break;
            case 'J':
                couleur = 0xFFFFFF80; break;
            case 'N':
                couleur = Color.BLACK; break;
            case 'O':
                couleur = 0xFFFF8040; break;
            case 'R':
                couleur = Color.RED; break;
            case 'V':
                couleur = Color.GREEN; break;
            // Any letter not handled above, lowercase ones included, gives opaque gray.
            default:
                couleur = 0xFF808080; break;
        }
        return couleur;
    }
}
