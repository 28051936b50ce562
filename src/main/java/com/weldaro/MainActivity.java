/*
 * Shows a start screen whose messages depend on network availability, on whether
 * HiveVisitUtils.loadConfig succeeds and on whether the Wi-Fi address looks usable, and runs a TCP
 * server on SERVER_PORT for a PC client. connectThread binds the listening socket and waits for
 * one client, then starts inThread, which reads lines and posts each one to the UI thread. There
 * the line is stored in HiveVisitUtils.fromPC and is either saved as the configuration or run as a
 * '>' command through getCde. The reply goes back on a new outThread. When the client disconnects,
 * both sockets are closed and a fresh connectThread listens again; setting HiveVisitUtils.vis, as
 * gotoVis does, stops the reading loop and the replies.
 */
package com.weldaro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MainActivity extends AppCompatActivity {

    public static final int SERVER_PORT = 6000;
    /**
     * Overwritten in onCreate with the phone's Wi-Fi address, which is shown in the ip view once
     * the server is listening.
     */
    public static String SERVER_IP = "127.0.0.1";
    ServerSocket serverSocket;
    Button visitButton;
    Thread connectThread = null;
    TextView ip;
    TextView inf;
    TextView con;
    Boolean ipOk;
    /**
     * Shared between threads: connectThread assigns both streams, inThread reads input and
     * outThread writes output.
     */
    private PrintWriter output;
    private BufferedReader input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle("   N o t e B e e     (version h)");
        // vis must start false or the server threads return at once; ctx is the context getCde
        // uses for preferences.
        HiveVisitUtils.vis = false;
        HiveVisitUtils.ctx = this;
        inf = findViewById(R.id.tvMessages);
        ip = findViewById(R.id.tvIP);
        con = findViewById(R.id.tvConnect);
        visitButton = findViewById(R.id.bVisite);
        try {
            SERVER_IP = getLocalIpAddress();
            ipOk = SERVER_IP.length() > 8;
        } catch (UnknownHostException e) {
        }

        HiveVisitUtils.reseau = isNetworkAvailable();
        if (HiveVisitUtils.reseau) {
            // The visit button is only made visible when a configuration loads; otherwise the
            // message tells the user how to configure the app from the PC.
            if (HiveVisitUtils.loadConfig()) {
                visitButton.setVisibility(View.VISIBLE);
                inf.setText("Bouton \"Nouvelle visite\"\npour démarrer une visite\n\n");
                if (ipOk) {
                    inf.append("ou, pour actualiser les ruchers:" +
                            "\n\nDans VisiBee,\nfrapper la touche \"F8\"");
                    ip.setVisibility(View.VISIBLE);
                    con.setVisibility(View.VISIBLE);
                } else {
                    ip.setVisibility(View.INVISIBLE);
                    con.setVisibility(View.INVISIBLE);
                }
            } else { inf.setText("WeldaRo n'est pas configuré.\n");
                visitButton.setVisibility(View.INVISIBLE);
                if (ipOk) {
                    inf.append("\n\nDans VisiBee,\nfrapper la touche \"<\"," +
                               "\npuis bouton \"Maintenance\"\net \"Configurer WeldaRo\"." );
                } else {
                    inf.append("Téléphone non connecté..\n\nIl doit être connecté\nen WiFi sur le même\nréseau que VisiBee\n\nQuitter\nConnecter le téléphone\nRedémarrer WeldaRo"); }
            }
        } else { visitButton.setVisibility(View.INVISIBLE);
            ip.setVisibility(View.INVISIBLE);
            con.setVisibility(View.INVISIBLE);
            inf.setText("Pas d'accès internet..\n\nAu rucher, le télépnone est\nconnecté au réseau mobile.\n\nA la maison, connexion WiFi.");
        }

        visitButton.setOnClickListener(v -> gotoVis());

        Button buttonQuit = findViewById(R.id.bQuit);
        // System.exit ends the whole process, which also stops the blocking server threads that
        // finish() alone would leave running.
        buttonQuit.setOnClickListener(v -> { finish();
            System.exit(0);
        });

        // Started last because its UI callbacks use the ip and con views assigned above.
        connectThread = new Thread(new connectThread());
        connectThread.start();

    }

    /**
     * True only when an active network exists and reports itself connected, whatever its transport
     * (Wi-Fi or mobile).
     */
    boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Interprets HiveVisitUtils.fromPC as "><digit>..." and returns the reply for the PC. Replies
     * wrapped in double quotes are also shown in inf by the caller. Unknown digits and command '2'
     * return an empty string.
     */
    String getCde() {  // commandes depuis PC
         String sOut = "";
         if (!HiveVisitUtils.fromPC.isEmpty() && HiveVisitUtils.fromPC.charAt(0) == '>') {
             switch (HiveVisitUtils.fromPC.charAt(1)) {
                 case '0': // efface config
                     PreferenceManager.getDefaultSharedPreferences(HiveVisitUtils.ctx).edit().remove("config").apply();
                     visitButton.setVisibility(View.INVISIBLE);
                     sOut = "\"Configuration effacée\"";
                     break;
                 case '1': // effacevisits
                     HiveVisitUtils.effaceVisite(0);
                     sOut = "\"Visites effacées\"";
                     break;
                 case '2': // efface une visite
                     int num = Integer.parseInt(HiveVisitUtils.mot(2, HiveVisitUtils.fromPC, " ", false));
                     // Only a positive number erases a single visit.
                     if (num > 0) {
                         HiveVisitUtils.effaceVisite(num); //efface une visite
                     }
                     break;
                 case '3': // retourne le texte de la dernière visite
                     sOut = PreferenceManager.getDefaultSharedPreferences(HiveVisitUtils.ctx).getString("visit", "");
                     if (sOut != null) {
                         // The stored last visit is sent with HiveVisitUtils.version in front.
                         sOut = HiveVisitUtils.version + sOut;
                     }
                     break;
                 case '5': // redémarre WeldaRo
                     // A restart is refused while a visit is in progress, so recorded data in
                     // VisitActivity is not lost.
                     if (!HiveVisitUtils.vis) {  // si pas en cour de visite
                         Intent intent = getPackageManager().getLaunchIntentForPackage("com.weldaro");
                         if (intent != null) {  // ferme et réouvre
                             intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                             try {
                                 // Waits one second, then relaunches the app's own launch intent
                                 // and ends the process with exit code 2.
                                 Thread.sleep(1000);
                             } catch (Exception e) {
                                 e.printStackTrace();
                             }
                             startActivity(intent);
                             finish();
                             System.exit(2);
                         }
                     }
             }
         }
         return sOut; }

    private void gotoVis() {
        // vis is set before the switch so the reader loop and any pending replies stop once
        // VisitActivity takes over.
        HiveVisitUtils.vis = true;
        Intent intent = new Intent(this, VisitActivity.class);
        startActivity(intent);
        finish();
    }

    class connectThread implements Runnable {
        @Override
        public void run() {
            if (HiveVisitUtils.vis) return;
            // Binding fails with an IOException if the port is still held. In that case the error
            // is only printed and nothing listens.
            try { serverSocket = new ServerSocket(SERVER_PORT);
                  // View updates from this worker thread must be posted to the UI thread.
                  runOnUiThread(() -> { if (ipOk) { ip.setText("IP: " + SERVER_IP);}
                                        con.setText(" Aucun client");
                                        con.setBackgroundColor(Color.RED); });
                // Blocks until one client connects; a single client is served per listening cycle.
                try { Socket socket = serverSocket.accept();
                      output = new PrintWriter(socket.getOutputStream());
                      input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                      runOnUiThread(() -> { con.setText(" Client connecté");
                                            con.setBackgroundColor(Color.GREEN); });
                      new Thread(new inThread()).start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) { e.printStackTrace();
            }
        }
    }

    private class inThread implements Runnable {
        @Override
        public void run() {
            // vis is only checked between lines, because readLine blocks until data or
            // disconnection.
            while (!HiveVisitUtils.vis) {
                try { String line;
                      try { line = input.readLine(); } catch (IOException e) { e.printStackTrace(); line = null; }  // connexion coupée: comme une déconnexion
                    if (line != null) {
                        // Copied into an effectively final variable so the UI lambda can capture
                        // it.
                        String lu = line;  // remis à fromPC sur le fil de l'écran
                        runOnUiThread(() -> { String s;
                                          HiveVisitUtils.fromPC = lu;
                                          // Lines that isConfig accepts are persisted under the
                                          // "config" key and kept in sConfig. Any other line goes
                                          // to getCde.
                                          if (HiveVisitUtils.isConfig(HiveVisitUtils.fromPC, true)) {
                                              PreferenceManager.getDefaultSharedPreferences(HiveVisitUtils.ctx).edit().putString("config", HiveVisitUtils.fromPC).apply();
                                              HiveVisitUtils.sConfig= HiveVisitUtils.fromPC;
                                              inf.setText("\n\nNouvelle\nconfiguration\nenregistrée");
                                              visitButton.setVisibility(View.VISIBLE);
                                              s = "Configuration valide";
                                          } else { s = getCde();
                                                   // Strips the surrounding quotes before display, e.g.
                                                   // "\"Visites effacées\"" is shown as Visites
                                                   // effacées.
                                                   if (!s.isEmpty() && s.charAt(0) == '\"') { inf.setText("\n\n" + s.substring(1, s.length() - 1)); } }
                                          // Sent from a new thread because Android forbids network
                                          // I/O on the main thread.
                                          new Thread(new outThread(s)).start(); });  // renvoie réponse à PC
                    } else { input.close();  // ferme la connexion du client
                             // Closing the listening socket frees the port so the new
                             // connectThread can bind it again.
                             serverSocket.close();  // libère le port avant une nouvelle écoute
                             connectThread = new Thread(new connectThread());
                             connectThread.start();
                             return; } } catch (IOException e) { e.printStackTrace();   } } } }

    class outThread implements Runnable {
        private String message;
        outThread (String sMes) { message = sMes; }
        @Override

        public void run() {
            // Every 'é' is replaced with 'e' and each reply ends with CRLF, e.g. "Configuration
            // valide\r\n". flush is needed because PrintWriter buffers.
            if (HiveVisitUtils.vis) { return; } message = message.replace("é", "e"); output.write(message + "\r\n"); output.flush(); } }

    private String getLocalIpAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        int ipInt = wifiManager.getConnectionInfo().getIpAddress();
        byte[] ipByte = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(ipInt).array();
        return InetAddress.getByAddress(ipByte).getHostAddress();
    }
}
