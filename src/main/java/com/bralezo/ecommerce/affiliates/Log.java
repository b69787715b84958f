/*
 * Thin wrapper over android.util.Log that tags every line with an app-specific tag and prefixes
 * the calling thread id, for example "[1] started".
 */
package com.bralezo.ecommerce.affiliates;

public class Log {

    static String TAGJAVA = "TARKIN-"+Constants.BACKEND_APP_ID.toUpperCase();
    /**
     * True in this build, since FLAVOR is shipping, so Debug and Debugf print nothing while Info
     * and Error forms always log.
     */
    static boolean bHideDebug = BuildConfig.FLAVOR.equals("shipping");

    private static String TID() {
        return "[" + Thread.currentThread().getId() + "] ";
    }

    static public void Debug(String message) {
        if( !bHideDebug )
            android.util.Log.d(TAGJAVA, TID() + message);
    }

    static public void Debugf(String message, Object... args) {
        // Formatting happens only when debug output is enabled, so hidden calls skip the
        // String.format cost.
        if( !bHideDebug )
            android.util.Log.d(TAGJAVA, TID() + String.format(message, args));
    }

    static public void Info(String message) {
        android.util.Log.i(TAGJAVA, TID() + message);
    }

    static public void Infof(String message, Object... args) {
        android.util.Log.i(TAGJAVA, TID() + String.format(message, args));
    }

    static public void Error(String message) {
        android.util.Log.e(TAGJAVA, TID()+message);
    }

    static public void Error(String message, Throwable excepton) {

        android.util.Log.e(TAGJAVA, TID()+message, excepton);
    }

    static public void Errorf(String message, Object... args) {

        android.util.Log.e(TAGJAVA, TID()+String.format(message, args));
    }
}
