/*
 * Handles the install referrer broadcast once per instance and stores its decoded parameters in a
 * Hashtable. onReceive URL-decodes the referrer, splits it on & and =, Base64-decodes values whose
 * keys end in _bsc as well as ext_params, and records the device's local IP. It also sets a
 * Firebase user property for install quality, and for one specific ext value with a non-empty kp
 * sends kp to KimiaUrl in a background GET. A Runnable given to SetCallback runs either at the end
 * of onReceive or, if the run has already ended, at the moment it is set; an exception is written
 * into the table and also ends the run.
 */
package com.bralezo.referlib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.RequiresPermission;
import android.util.Base64;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    /**
     * Static, so a callback set through one instance is also seen by the receiver the system
     * creates for the broadcast.
     */
    static Runnable runnableCallback;
    /**
     * Every constructor call overwrites this, so instance() returns the most recently constructed
     * receiver.
     */
    static InstallReferrerReceiver instance;
    private enum State {NOT_STARTED, RUNNING, ENDED}
    /**
     * onReceive works only from NOT_STARTED, so a second broadcast to the same object does
     * nothing.
     */
    private State state = State.NOT_STARTED;
    String KimiaUrl = "http://sign.route-conversion.com/conversion_get/pixel.jpg?kp=";
    /**
     * Matches keys that end in _bsc; group 1 keeps the part before the suffix.
     */
    String bscPattern = "(.*)_bsc$";

    /**
     * Set once the callback has run, so that the other of onReceive and SetCallback does not run
     * it again.
     */
    boolean callbackExecuted = false;

    /**
     * Holds the referrer parameters plus int_ip, and exception and exceptionmsg after a failure;
     * callers read it through GetTable and GetKeys.
     */
    Hashtable<String, String> table;

    private class Parameter
    {
        public String key;
        public String value;

        Parameter(String key_, String value_)
        {
            key = key_;
            value = value_;
        }

        @Override
        public String toString()
        {
            return "Key: " + key + " - Value: " + value;
        }
    }

    public InstallReferrerReceiver()
    {
        instance = this;
        table = new Hashtable<String, String>();
    }

    /**
     * Creates a receiver only when none has been constructed yet.
     */
    public static InstallReferrerReceiver instance() {
        if (instance == null) {
            instance = new InstallReferrerReceiver();
        }
        return instance;
    }

    public Hashtable GetTable()
    {
        return table;
    }

    public String[] GetKeys()
    {
        // Returns an empty array until onReceive has added entries.
        return table.keySet().toArray(new String[0]);
    }

    /**
     * Covers both orders of calls: if onReceive has already ended, the callback runs now;
     * otherwise onReceive runs it when it finishes. The callback is stored either way.
     */
    public void SetCallback(Runnable cb)
    {
        runnableCallback = cb;
        if (!callbackExecuted && state == State.ENDED)
        {
            runnableCallback.run();
            callbackExecuted = true;
        }
    }


    @Override
    @RequiresPermission(allOf = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK})
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (state == State.NOT_STARTED)
            {
                state = State.RUNNING;

                // The extra may be absent; in that case only int_ip is recorded, and the callback
                // still runs.
                String referrer = intent.getStringExtra("referrer");
                print("**************");
                String ip = GetIPAddress(context);
                // GetIPAddress returns an empty string when it finds no address, so int_ip is
                // stored only for a real one.
                if (!ip.isEmpty())
                {
                    table.put("int_ip", ip);
                }
                if (referrer != null) {
                    Log.Info(referrer);
                    // The whole string is decoded once here and each value again in decode. For
                    // example, "utm_source%3Dx%26ext%3Dy" becomes "utm_source=x&ext=y" before
                    // splitting.
                    referrer = decodeUrl(referrer);
                    SplitAndFill(referrer, table);
                    PrintTable(table);

                    // Reached only when a referrer was present, and reads ext from the table that
                    // is already filled.
                    CheckQuality(context, table);

                    String ext = table.get("ext");
                    if (ext != null) {
                        if (ext.equals("kimia")) {
                            String kp = table.get("kp");
                            if (kp != null && !kp.equals("")) {
                                print("EnviamosKP: ");
                                // The GET runs off the main thread, and its response code is only
                                // logged.
                                new SendKP().execute(kp);
                            } else {
                                print("No Enviamos: ");
                            }
                        } else {
                            print("El ext es " + ext + " . No hacemos nada");
                        }
                    }
                }
                print("**************");

                // Runs the callback on the broadcast thread before state becomes ENDED; a callback
                // set after this point is run by SetCallback instead.
                if (!callbackExecuted && runnableCallback != null)
                {
                    runnableCallback.run();
                    callbackExecuted = true;
                }
                state = State.ENDED;
            }
        }
        catch (Exception e)
        {
            // The exception class and message go into table, so the callback can read them there.
            // With no callback set yet, the ENDED state lets SetCallback run it later.
            if (table == null) table = new Hashtable<>();
            table.put("exception", e.getClass().getName());
            if (e.getMessage() != null) table.put("exceptionmsg", e.getMessage());
            if (runnableCallback == null) state = State.ENDED;
            // Reached only when a callback is set and the run had not ended, so a failure still
            // triggers the callback.
            if (state != State.ENDED && runnableCallback != null)
            {
                state = State.ENDED;
                runnableCallback.run();
                callbackExecuted = true;
            }
        }
    }

    /**
     * Every & separates one piece for ParseAndAdd. Later keys overwrite earlier ones, so "a=1&a=2"
     * leaves a as "2".
     */
    private void SplitAndFill(String string, Hashtable<String, String> table)
    {
        String parameters[] = string.split("&");
        for (int i =0; i < parameters.length; i ++)
        {
            ParseAndAdd(parameters[i], table);
        }
    }

    private void ParseAndAdd(String string, Hashtable<String, String> table)
    {
        // A limit of 2 keeps any further = inside the value: "kp=x=y" gives key kp and value
        // "x=y". A piece with no = is logged and dropped.
        String parts[] = string.split("=", 2);
        if (parts != null && parts.length == 2)
        {
            Parameter p = new Parameter(parts[0], parts[1]);
            p = decode(p);

            if (p.key.equals("ext_params"))
            {
                // Parameter with embed parameters. Recursively parse them.
                String embed = decode64(p.value);
                SplitAndFill(embed, table);
            }
            else {
                table.put(p.key, p.value);
            }
        }
        else
        {
            print("ParseAndAdd - parts length != 2 for string \"" + string + "\"");
        }
    }

    private Parameter decode(Parameter p)
    {
        // This method decode parameter when they contains special encodings:
        // URL decode them
        p.value = decodeUrl(p.value);

        if(p.key.matches(bscPattern))
        {
            // base64 encoded. Change key and value
            // Delete _bsc on the key. "referralcode_bsc" becomes "referralcode"
            String strippedKey = p.key.replaceAll(bscPattern, "$1");
            // base64 decode the value
            String decodedVal = decode64(p.value);
            // Do the replacement
            return new Parameter(strippedKey, decodedVal);
        }
        return p;
    }

    /**
     * Turns the decoded bytes into a String with the platform charset. Malformed Base64 throws
     * IllegalArgumentException, which propagates up to the catch in onReceive.
     */
    private String decode64(String base64String)
    {
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        return new String(decodedBytes);
    }

    /**
     * Turns + into a space. A malformed % escape throws IllegalArgumentException to the caller,
     * while an unsupported charset yields an empty string.
     */
    private String decodeUrl(String url)
    {
        String res="";
        try {
            res = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Entries are printed in Hashtable enumeration order, not in insertion order.
     */
    private void PrintTable(Hashtable<String, String> table)
    {
        print("**************");
        Enumeration e = table.keys();
        // For each key, Print key and corresponding value
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = table.get(key);
            print("Param: " + key + " \t " + value);
        }
    }

    private static void print(String msg)
    {
        Log.Debug(msg);
    }

    /**
     * Returns the first non-loopback address of an interface that is up, which may be IPv4 or
     * IPv6. On wifi only the interface named wlan0 is considered. It returns an empty string when
     * no address is found or the interfaces cannot be listed.
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK})
    static String GetIPAddress(Context context) {
        // Search for available interfaces, then take the local address
        String ip = "";
        Boolean charging =  false;
        try {
            Boolean wifi = GetConnectionType(context).equals("wifi");
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                // charging stays false, so this condition reduces to wifi alone.
                if (wifi == true && (charging == false || wifi == true))
                {
                    if (wifi && intf.getName().equals("wlan0") == false) continue; // on wlan
                }
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && intf.isUp()) {
                        ip = inetAddress.getHostAddress();
                        return ip;

                    }
                }
            }
        } catch (SocketException e) {
            print("Can't get ip address: " + e.getMessage());
        }
        return ip;
    }

    /**
     * Maps the active network's type to a short label. A null context or a missing or disconnected
     * network gives "none", every listed mobile subtype gives "mobile", and unlisted types give
     * "other".
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK})
    static String GetConnectionType(Context applicationContext)
    {
        if (applicationContext != null)
        {
            // check if the connectivity manager contains info about the current network
            // and if this network is available and connected
            ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

            if (isConnected)
            {
                String connType = "none";      // not connected to the internet

                switch (activeNetwork.getType())
                {
                    case ConnectivityManager.TYPE_MOBILE:
                {
                    connType = "mobile";
                    break;
                }
                    case ConnectivityManager.TYPE_WIFI:
                {
                    connType = "wifi";
                    break;
                }
                    case ConnectivityManager.TYPE_WIMAX:
                {
                    connType = "wimax";
                    break;
                }
                    case ConnectivityManager.TYPE_BLUETOOTH:
                {
                    connType = "bluetooth";
                    break;
                }
                    case ConnectivityManager.TYPE_DUMMY:
                {
                    connType = "dummy";
                    break;
                }
                    case ConnectivityManager.TYPE_ETHERNET:
                {
                    connType = "ethernet";
                    break;
                }
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                {
                    connType = "mobile";
                    break;
                }
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                    case ConnectivityManager.TYPE_MOBILE_MMS:
                    case ConnectivityManager.TYPE_MOBILE_SUPL:
                {
                    connType = "mobile";
                    break;
                }
                    case ConnectivityManager.TYPE_VPN:
                {
                    connType = "vpn";
                    break;
                }
                    default: {
                        connType = "other";
                    }
                }

                return connType;
            }
        }

        return "none"; // not connected to the internet
    }

    /**
     * The quality is sent to Firebase as a string, so the user property reads "0" or "100"; a
     * missing ext counts as 100.
     */
    @RequiresPermission(allOf = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WAKE_LOCK})
    protected static void CheckQuality(Context context, Hashtable<String, String> table) {
        /*
            Valor del evento es
                {ext = [kimia] } - Quality 0
                {OtherExt -  no kp } - Quality 100
        */
        int quality = 0;
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        String ext = table.get("ext");
        if (ext != null) {
            if (!ext.equals("kimia")) {
                // Other Affiliate service
                quality = 100;
            }
        } else {
            // Other Affiliate service
            quality = 100;
        }
        Log.Info("Quality is: " + quality);
        mFirebaseAnalytics.setUserProperty("installQuality", Integer.toString(quality));
    }


    /**
     * An inner class, so it reads KimiaUrl from the receiver. It appends param[0] to KimiaUrl as
     * given and returns the HTTP status, or -1 on any exception.
     */
    public class SendKP extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... param) {
            int responseCode = -1;
            try {
                URL obj = new URL(KimiaUrl + param[0]);
                HttpURLConnection con = (HttpURLConnection) obj.openConnection();
                con.setRequestMethod("GET");
                // Asking for the response code is what sends the request; the response body is
                // never read.
                responseCode = con.getResponseCode();
                Log.Debug("Response Code: " + responseCode);
            } catch (Exception ex)
            {
                responseCode = -1;
                Log.Debug("Error: " + ex);
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer res) {

        }
    }

}
