/*
 * Shows a web page reached through an incoming deep link in a WebView and reports purchase events
 * tied to that page. On resume, the launching intent is checked both as a Firebase dynamic link
 * and as a Facebook app link. Each link found is passed to loadUri, which saves an "adset"
 * campaign on the shared user profile and loads the URL held in the "l" query parameter. When a
 * loaded page's URL marks a finished checkout, the profile is flagged, analytics are sent and a
 * mail is posted in the background. On stop, a reminder mail is retried with growing delays unless
 * the profile shows the checkout posted or complete.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class WebLinkActivity extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
    /**
     * JSON body for the purchase notice mail; its single %s receives the formatted body text, so
     * that text becomes the value of the body field.
     */
    String EmailBuyTemplate = "{\"to\":\"contact@shop.example\",\"subject\":\"¡Otro cliente satisfecho!\",\"body\":\"%s\"}";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_link);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress_web_loading);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the new URL itself; the spinner shown here
                // is hidden again in onPageFinished.
                progressBar.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                progressBar.setVisibility(View.GONE);
                // A checkout counts as finished only when the loaded URL contains both substrings;
                // the profile flag set next is one of the conditions onStop checks before queuing
                // the reminder mail.
                if (url.contains("hotmart") && url.contains("thanks") ) {
                    UserData.Instance().getProfile().setProperty("checkout_complete", true);
                    UserData.Instance().getProfile().PostUserProfile();
                    Analytics.PurchaseOK("deepLink", UserData.Instance().getProfile().getProperty("campaign"));
                    // The mail is sent on a background executor, off the UI thread; the body comes
                    // from a string resource filled with one fixed argument and is then wrapped in
                    // the JSON template.
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            String EmailBuyBody = String.format(getResources().getString(R.string.EmailBuyBody), "memoriaAgil");
                            String EmailBuyRaw = String.format(EmailBuyTemplate, EmailBuyBody);
                            BackEndApi.PostMail(EmailBuyRaw);
                        }
                    });
                }
            }
        });

        findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                Analytics.ClosePayment();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The dynamic link lookup is asynchronous and its listeners are bound to this activity;
        // only a non-null result reaches loadUri.
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(getIntent())
                .addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
                            @Override
                            public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                // Get deep link from result (may be null if no link is found)
                                Uri deepLink = null;
                                if (pendingDynamicLinkData != null) {
                                    deepLink = pendingDynamicLinkData.getLink();
                                    loadUri(deepLink);
                                }
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.Debug("getDynamicLink:onFailure " + e.getStackTrace());
                    }
                });

        // The app link is read synchronously from the same intent. If both sources yield a link,
        // both call loadUri, and whichever runs last decides the page shown.
        final AppLinkData appLinkData = AppLinkData.createFromAlApplinkData(getIntent());
        if (appLinkData != null) {
            final Uri targetUri = appLinkData.getTargetUri();
            loadUri(targetUri);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        final String mail = UserData.Instance().getProfile().getProperty("mail");
        boolean checkout_posted = UserData.Instance().getProfile().getBoolProperty("checkout_posted");
        boolean checkout_complete = UserData.Instance().getProfile().getBoolProperty("checkout_complete");
        final String campaignUrl = UserData.Instance().GetConfigOptionString("abandonedBuy");

        // The reminder is queued only when the profile has a mail, checkout is neither posted nor
        // complete, and the config option holds a non-empty campaign URL.
        if (!mail.isEmpty() && !checkout_posted && !checkout_complete && !campaignUrl.isEmpty()) {
            AsyncTask.execute(new Runnable() {
                // Each task has its own delay, doubled after every failed post: waits of 5, 10,
                // 20, 40 seconds and so on, with no upper bound.
                int sleepSeconds = 5;

                @Override
                public void run() {
                    // A task from an earlier stop may have sent it while this one waited.
                    while (!UserData.Instance().getProfile().getBoolProperty("checkout_posted") && !BackEndApi.PostMarketingMail(campaignUrl)) {
                        try {
                            Thread.sleep(sleepSeconds * 1000);
                            sleepSeconds *= 2;
                        } catch (Exception e) {
                        }
                    }

                    // Set whether this task or an earlier one sent the mail, so later stops see
                    // the flag and queue nothing.
                    UserData.Instance().getProfile().setProperty("checkout_posted", true);
                }
            });
        }
    }

    /**
     * Turns on cookies and JavaScript before loading the target page. If the profile is not loaded
     * yet, UserData is initialised first and the campaign is saved in its callback; otherwise it
     * is saved at once. Example: a URI whose query holds adset=a1 stores campaign "a1".
     */
    private void loadUri(Uri uri) {
        Utils.EnableCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);

        String campaign = uri.getQueryParameter("adset");
        if (campaign != null) {
            if (UserData.Instance().getProfile() == null) {
                UserData.Instance().Init(new UserData.Callback() {
                    @Override
                    public void RetrieveDataCompleted(boolean synchronizationSuccess) {
                        UserData.Instance().getProfile().setProperty("campaign", campaign);
                    }
                }, this);
            } else {
                UserData.Instance().getProfile().setProperty("campaign", campaign);
            }
        }

        // Without an "l" parameter no page is loaded, though the campaign may still have been
        // saved above.
        String url = uri.getQueryParameter("l");
        if(url != null) {
            webView.loadUrl(url);
        }
    }
}
