/*
 * Sends named app events to both Firebase Analytics and the Facebook app events logger through one
 * shared SendEvent path. Init must run first, since it fills the two static loggers that every
 * event method uses. Each public method fixes an event name and, where it takes arguments, packs
 * them as string entries in a Bundle; the rest pass null.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private static FirebaseAnalytics mFirebaseAnalytics;
    private static AppEventsLogger   fbLogger;

    /**
     * Until this runs both loggers are null and any event call throws NullPointerException.
     */
    public static void Init(Context context) {

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        fbLogger = AppEventsLogger.newLogger(context);
    }

    public static void ClickBanner(String location) {

        // For example ClickBanner("menu") logs the event ClickBanner with location set to menu.
        Bundle params = new Bundle();
        params.putString("location", location);
        SendEvent("ClickBanner", params);
    }

    public static void InterstitialDisplayed() {

        SendEvent("InterstitialDisplayed", null);
    }

    public static void CloseInterstitial() {

        SendEvent("CloseInterstitial", null);
    }

    public static void ClickBuyApp() {

        SendEvent("ClickBuyApp", null);
    }

    public static void PurchaseOK(String checkout, String campaign) {

        Bundle params = new Bundle();
        params.putString("checkout", checkout);
        params.putString("campaign", campaign);
        SendEvent("PurchaseOK", params);
    }

    public static void ClosePayment() {

        SendEvent("ClosePayment", null);
    }

    public static void ClickSkipProfile() {

        SendEvent("ClickSkipProfile", null);
    }

    public static void EmailConfirmed() {

        SendEvent("EmailConfirmed", null);
    }

    public static void PlayVideo(String id) {

        Bundle params = new Bundle();
        // PlayVideo and LessonView both use the key videoId, so the two events share that
        // parameter name.
        params.putString("videoId", id);
        SendEvent("PlayVideo", params);
    }

    public static void LessonView(String id) {

        Bundle params = new Bundle();
        params.putString("videoId", id);
        SendEvent("LessonView", params);
    }

    public static void ClickViewed() {

        SendEvent("ClickViewed", null);
    }

    public static void ClickShare() {

        SendEvent("ClickShare", null);
    }

    public static void WebinarRegisterOK() {

        SendEvent("WebinarRegisterOK", null);
    }

    public static void WebinarSubscribePageOK() {

        SendEvent("WebinarSubscribePageOK", null);
    }

    public static void WebinarSubscribePageCancel() {

        SendEvent("WebinarSubscribePageCancel", null);
    }

    /**
     * The same name and Bundle go to both services, Firebase first; if the Firebase call throws,
     * the Facebook call is never reached.
     */
    private static void SendEvent(String name, Bundle parameter) {
        mFirebaseAnalytics.logEvent(name, parameter);
        fbLogger.logEvent(name, parameter);
    }
}
