/*
 * Plays the PC side of the link: it opens a TCP connection to the running activity and sends
 * configuration and command lines. Each reply is checked together with the stored preferences and
 * the screen. Commands start with '>': ">3" returns 'h' and all stored visits, ">2 n" erases visit
 * n, ">1" erases every visit, and ">0" erases the configuration. A reset connection must leave the
 * phone listening for a new client.
 */
package com.weldaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** The test is the PC program: it talks to MainActivity over port 6000. */
@RunWith(RobolectricTestRunner.class)
public class PcLinkTest {

    Socket socket;
    BufferedReader in;
    PrintWriter out;

    void connect() throws Exception {
        // Clearing the socket makes connect usable again after a close; each attempt that is
        // refused waits 50 ms, because the server starts listening on its own after the activity
        // is set up.
        socket = null;
        while (socket == null) {
            try {
                socket = new Socket(InetAddress.getLoopbackAddress(), MainActivity.SERVER_PORT);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        // Without this timeout, a reply that never comes would make readLine block the test
        // forever.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        out = new PrintWriter(socket.getOutputStream());
    }

    /** Runs the screen's thread until done, for five seconds at most. */
    void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    String send(String line) throws Exception {
        // Lines are sent with a CRLF ending and flushed at once, since PrintWriter buffers them.
        out.print(line + "\r\n");
        out.flush();
        // The main looper is run while waiting, so screen updates from the handled line have been
        // applied before the caller checks the screen.
        idleUntil(in::ready);
        return in.readLine();
    }

    @Test
    public void configurationAndCommands() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        connect();

        String config = "2/*Rucher A/R1/R2/*Rucher B/R3";
        assertEquals("Configuration valide", send(config));
        assertEquals(config, prefs.getString("config", null));
        assertEquals("\n\nNouvelle\nconfiguration\nenregistrée", a.inf.getText().toString());
        assertEquals(View.VISIBLE, a.visitButton.getVisibility());
        assertEquals(" Client connecté", a.con.getText().toString());

        // An unrecognised line is still answered, with an empty line.
        assertEquals("", send("bonjour"));

        String v3 = "03/06/2026 Rucher A{UR3`VP}", v2 = "02/06/2026 Rucher A{UR2`AD}", v1 = "01/06/2026 Rucher B{UR1`RV}";
        prefs.edit().putString("visit", v3 + v2 + v1).commit();
        assertEquals("h" + v3 + v2 + v1, send(">3"));
        // Erasing the second visit, v2, gets an empty reply and leaves v3+v1.
        assertEquals("", send(">2 2"));
        assertEquals(v3 + v1, prefs.getString("visit", null));

        assertEquals("\"Visites effacees\"", send(">1"));
        assertFalse(prefs.contains("visit"));
        assertEquals("\n\nVisites effacées", a.inf.getText().toString());

        assertEquals("\"Configuration effacee\"", send(">0"));
        assertFalse(prefs.contains("config"));
        assertEquals("\n\nConfiguration effacée", a.inf.getText().toString());
        assertEquals(View.INVISIBLE, a.visitButton.getVisibility());

        // A zero linger time makes close abort the connection instead of ending it normally.
        socket.setSoLinger(true, 0);
        socket.close();  // the connection is reset: the phone listens again
        // The status returns to " Aucun client" once the phone notices the reset; only then is a
        // new connection tried.
        idleUntil(() -> a.con.getText().toString().equals(" Aucun client"));
        connect();
        assertEquals("Configuration valide", send(config));
        socket.close();
    }
}
