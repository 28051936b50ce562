/*
 * Runs MainActivity under Robolectric as an interactive phone driven from the terminal. With no
 * arguments, main only relaunches itself in a child JVM with the same classpath, restarting it
 * while it exits with code 2. Inside the child, run reloads the saved preferences and mirrors
 * every later change back to the file. It then loops until the activity finishes: it runs the main
 * looper, clicks on typed lines and prints the screen when it changes.
 */
package com.weldaro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Properties;

/**
 * README's start command. Robolectric stands in for the phone: it runs MainActivity with a WiFi
 * address on this machine's loopback, prints the first screen each time it changes, and clicks the
 * button whose text is typed on a line. The app's restart (exit code 2) starts it again; its
 * preferences are kept in target/phone.properties, as a phone keeps them on its storage.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    static final File STORAGE = new File("target/phone.properties");

    public static void main(String[] args) throws Exception {
        // Any argument, not only "run", skips the relaunch loop and runs the test below.
        if (args.length == 0) {
            int code;
            do {
                // The child uses the current JVM's executable when it is known, falling back to
                // "java", and shares this terminal through inheritIO.
                code = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                        "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                        Phone.class.getName(), "run").inheritIO().start().waitFor();
            } while (code == 2);
            // The parent exits with the child's last code, which is never 2.
            System.exit(code);
        }
        // The JUnit result becomes the exit code: 0 on success, 1 on failure.
        System.exit(JUnitCore.runClasses(Phone.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(wifi);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        Properties storage = new Properties();
        // On first start no file exists and the app starts with empty preferences.
        if (STORAGE.exists()) try (FileReader r = new FileReader(STORAGE, UTF_8)) { storage.load(r); }
        // Saved values are copied in before the activity is built, so it sees them on creation.
        storage.forEach((k, v) -> prefs.edit().putString((String) k, (String) v).commit());
        prefs.registerOnSharedPreferenceChangeListener((p, k) -> {
            Properties now = new Properties();
            // Every change rewrites the whole file from all current preferences, not just the
            // changed key.
            now.putAll(p.getAll());
            try (FileWriter w = new FileWriter(STORAGE, UTF_8)) { now.store(w, "stand-in phone's preferences"); }
            catch (IOException e) { e.printStackTrace(); }
        });
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This order is also the order in which the screen is printed.
        TextView[] screen = { a.ip, a.con, a.inf, a.visitButton, a.findViewById(R.id.bQuit) };
        BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
        String shown = "";
        while (!a.isFinishing()) {
            shadowOf(Looper.getMainLooper()).idle();
            // Input is read only when bytes are waiting, so the loop keeps running the looper
            // instead of blocking on the keyboard.
            if (System.in.available() > 0) {
                String line = keys.readLine();
                for (TextView v : screen) {
                    // Only visible views whose text equals the whole typed line are clicked; text
                    // that matches nothing is ignored.
                    if (v.getVisibility() == View.VISIBLE && v.getText().toString().equals(line)) v.performClick();
                }
            }
            StringBuilder now = new StringBuilder("--------\n");
            for (TextView v : screen) {
                // Buttons are shown in brackets to set them apart from plain text lines.
                if (v.getVisibility() == View.VISIBLE) now.append(v instanceof Button ? "[" + v.getText() + "]" : v.getText()).append('\n');
            }
            // Printing only on change keeps the 50 ms poll from flooding the terminal.
            if (!now.toString().equals(shown)) System.out.print(shown = now.toString());
            Thread.sleep(50);
        }
    }
}
