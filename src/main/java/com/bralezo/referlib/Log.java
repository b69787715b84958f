package com.bralezo.referlib;

/**
 * The referrer library's log, with its own tag so its lines can be told apart from the app's.
 */
class Log
{
    static String TAGJAVA = "REFERLIB";

    private static String TID()
    {
        // Prefixes the calling thread's id, for example "[1] " on the main thread.
        return "[" + Thread.currentThread().getId() + "] ";
    }

    static public void Debug(String message)
    {
        android.util.Log.d(TAGJAVA, TID() + message);
    }

    static public void Info(String message)
    {
        android.util.Log.i(TAGJAVA, TID() + message);
    }
}
