/*
 * Drives MainActivity under Robolectric and checks its first screen in the three states set by
 * stored configuration and network access. It also checks that the quit button ends the process
 * with status 0 after finishing the activity. Preference and shadow changes made earlier in a test
 * carry over to the activities built later in it, so each state is set on top of the previous one.
 */
package com.weldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstScreenInItsThreeStates() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shadowed WiFi connection reports the loopback address, which the screen then shows
        // as its IP line.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // A stored configuration is what makes the "Nouvelle visite" button appear.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("config", "1/*Rucher A/R1").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The client-status text is filled in asynchronously, so the main looper is run for up to
        // 500 steps of 10 ms until that text appears.
        for (int i = 0; i < 500 && a.con.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, a.visitButton.getVisibility());
        assertTrue(a.inf.getText().toString().startsWith("Bouton \"Nouvelle visite\""));
        assertEquals("IP: 127.0.0.1", a.ip.getText().toString());
        assertEquals(" Aucun client", a.con.getText().toString());

        // Only the configuration is removed; the WiFi shadow stays, so this screen differs from
        // the first by configuration alone.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("config").commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, a.visitButton.getVisibility());
        assertTrue(a.inf.getText().toString().startsWith("WeldaRo n'est pas configuré."));

        // With no active network the screen reports no internet access and hides the button, IP
        // and status lines, even though WiFi is still set.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(a.inf.getText().toString().startsWith("Pas d'accès internet"));
        assertEquals(View.INVISIBLE, a.visitButton.getVisibility());
        assertEquals(View.INVISIBLE, a.ip.getVisibility());
        assertEquals(View.INVISIBLE, a.con.getVisibility());
    }

    @Test
    public void quitEndsTheApp() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.setSecurityManager(new SecurityManager() {  // System.exit would end the test's JVM
            // Every other permission check is allowed, so installing this manager only intercepts
            // exit.
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            a.findViewById(R.id.bQuit).performClick();
            fail("the app did not end");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removing the manager in finally keeps it from affecting later tests even when an
            // assertion fails.
            System.setSecurityManager(null);
        }
        // The exception cut the click handler short, so the activity can only be finishing if
        // finish ran before System.exit.
        assertTrue(a.isFinishing());
    }
}
