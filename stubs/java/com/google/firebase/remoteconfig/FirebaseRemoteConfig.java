// Stand-in for Firebase Remote Config, which can't be had here: only the members this app calls.
// The service can't be reached, so the values are the in-app defaults it is given and a fetch
// completes with nothing new to activate.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<String, String>();

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * The value for key, "" when there is none (as Firebase answers).
     */
    public String getString(String key)
    {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    /**
     * Reads the defaults from an XML resource of
     * &lt;defaultsMap&gt;&lt;entry&gt;&lt;key/&gt;&lt;value/&gt;&lt;/entry&gt;&lt;/defaultsMap&gt;.
     */
    public void setDefaults(int resourceId)
    {
        try
        {
            XmlResourceParser parser = applicationContext().getResources().getXml(resourceId);
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key"))
                    key = parser.nextText();
                else if (event == XmlPullParser.START_TAG && parser.getName().equals("value"))
                    value = parser.nextText();
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry"))
                {
                    if (key != null)
                        defaults.put(key, value);
                    key = null;
                    value = "";
                }
            }
            parser.close();
        }
        catch (Exception e)
        {
            android.util.Log.e("FirebaseRemoteConfig", "Caught exception while parsing XML resource. Skipping setDefaults.", e);
        }
    }

    /**
     * Completes at once: no service, so nothing is fetched and the defaults stay in force.
     */
    public Task<Boolean> fetchAndActivate()
    {
        android.util.Log.i("FirebaseRemoteConfig", "fetch: no service, the defaults stay active");
        return Tasks.forResult(false);
    }

    /**
     * Firebase takes the application context from FirebaseApp, which its content provider starts;
     * here it is the process's application.
     */
    private static Context applicationContext() throws Exception
    {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
