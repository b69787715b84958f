/*
 * Blocking HTTP helpers: GetData fetches and parses the lesson config from the storage URL, and
 * the Post methods send a body and report success as a boolean. Every request goes through Open,
 * which sets 5 s connect and read timeouts and turns caching off. Failures are logged and returned
 * as null or false, never thrown. Form builds the URL-encoded bodies for the form posts here and
 * in LeadUtil and WebinarApi.
 */
package com.bralezo.ecommerce.affiliates.backend;

import com.bralezo.ecommerce.affiliates.BuildConfig;
import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.model.UserProfile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The app's backend: the lesson config from the cloud storage and the posts of the profile, the
 * contact form and the mails. Blocking calls: run them off the UI thread. The URLs are
 * Constants.BACKEND_URL and Constants.CLOUD_STORAGE_URL unless the system properties backend.url
 * and storage.url are set.
 */
public class BackEndApi
{
    /**
     * Package-visible so the form posts in LeadUtil and WebinarApi send the same content type;
     * Post appends the charset.
     */
    static final String FORM = "application/x-www-form-urlencoded";
    private static final int TIMEOUT_MILLIS = 5000;

    /**
     * The property is read on every call, so setting backend.url or storage.url at run time
     * redirects the next request, as the tests do.
     */
    static String BackendUrl()
    {
        return System.getProperty("backend.url", Constants.BACKEND_URL);
    }

    static String StorageUrl()
    {
        return System.getProperty("storage.url", Constants.CLOUD_STORAGE_URL);
    }

    /**
     * The lesson config (the debug file in a debug build), or null on any failure.
     */
    public static JSONObject GetData()
    {
        String url = StorageUrl() + "/" + (BuildConfig.DEBUG ? Constants.LESSONS_FILE_DEBUG : Constants.LESSONS_FILE);
        try
        {
            HttpURLConnection connection = Open(url);
            try
            {
                int code = connection.getResponseCode();
                // Integer division keeps only the first digit: 200 and 204 give 2 and pass, while
                // 304 gives 3 and 404 gives 4 and are logged and refused.
                if (code / 100 != 2)
                {
                    Log.Error("GetData " + url + " answered " + code);
                    return null;
                }
                // A body that is not a JSON object throws a JSONException here, and the catch
                // below turns that into null as well.
                return new JSONObject(Read(connection.getInputStream()));
            }
            finally
            {
                // Runs on the early return and on exceptions too, so every path releases the
                // connection.
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            Log.Error("GetData " + url + " failed: " + e);
            return null;
        }
    }

    public static boolean PostUserProfile(String profile)
    {
        return Post(BackendUrl() + "/profile", "application/json", profile);
    }

    public static boolean PostContactForm(String content)
    {
        return Post(BackendUrl() + "/contact", "text/html", content);
    }

    public static boolean PostMail(String mail)
    {
        return Post(BackendUrl() + "/mail", "application/json", mail);
    }

    /**
     * Subscribes the profile's name and mail to the marketing campaign at campaignUrl.
     */
    public static boolean PostMarketingMail(String campaignUrl)
    {
        UserProfile profile = UserData.Instance().getProfile();
        return Post(campaignUrl, FORM, Form(UserProfile.NAME, profile.getProperty(UserProfile.NAME),
                UserProfile.MAIL, profile.getProperty(UserProfile.MAIL)));
    }

    /**
     * Posts body in UTF-8; true only on a 2xx answer.
     */
    static boolean Post(String url, String contentType, String body)
    {
        try
        {
            HttpURLConnection connection = Open(url);
            try
            {
                // The length comes from the UTF-8 bytes, not the string: "Pérez" is 5 characters
                // but 6 bytes, and the announced fixed length must match what is written.
                byte[] bytes = body.getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                connection.setRequestProperty("Content-Type", contentType + "; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                // The body must be fully written and the stream closed before getResponseCode,
                // which completes the request and reads the status line.
                out.close();

                int code = connection.getResponseCode();
                Log.Debug("POST " + url + " answered " + code);
                return code / 100 == 2;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (Exception e)
        {
            Log.Error("POST " + url + " failed: " + e);
            return false;
        }
    }

    /**
     * URL-encoded form from name, value pairs.
     */
    static String Form(String... pairs)
    {
        StringBuilder form = new StringBuilder();
        try
        {
            // Names and values are taken two at a time; with an odd count the last name has no
            // value and is dropped, so 3 arguments give one pair.
            for (int i = 0; i + 1 < pairs.length; i += 2)
            {
                if (form.length() > 0) form.append('&');
                // URLEncoder writes a space as '+' and non-ASCII as UTF-8 percent escapes, so "Ana
                // Pérez" becomes "Ana+P%C3%A9rez". A null name or value throws, and the catch then
                // returns the pairs built so far.
                form.append(URLEncoder.encode(pairs[i], "UTF-8")).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
        }
        catch (Exception e)
        {
            Log.Error("Form: " + e);
        }
        return form.toString();
    }

    private static HttpURLConnection Open(String url) throws Exception
    {
        // A malformed URL throws here, and the exception reaches the caller's catch.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setUseCaches(false);
        return connection;
    }

    private static String Read(InputStream in) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Bytes are collected first and decoded once at the end, so a multi-byte character split
        // across two reads still decodes correctly.
        while ((n = in.read(buffer)) != -1)
        {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
