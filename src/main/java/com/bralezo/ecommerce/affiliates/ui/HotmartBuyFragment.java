package com.bralezo.ecommerce.affiliates.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

/**
 * Use the {@link HotmartBuyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class HotmartBuyFragment extends Fragment {

    int offerNumber;
    ProgressBar progressBar;
    String EmailBuyTemplate = "{\"to\":\"contact@store.example\",\"subject\":\"¡Otro cliente satisfecho!\",\"body\":\"%s\"}";

    public HotmartBuyFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HotmartBuyFragment.
     */
    public static HotmartBuyFragment newInstance(String url, int offerSelected) {
        HotmartBuyFragment fragment = new HotmartBuyFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        fragment.setArguments(args);

        // Guarda el id de la oferta seleccionada
        args.putInt("OFFER", offerSelected);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_hotmart_buy, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progress_web_loading);

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.GONE);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Obtenemos la URL
        String url = UserData.Instance().GetConfigOptionString("hotmartBuyUrl");
        if (getArguments() != null) {
            url = getArguments().getString("URL");
            offerNumber = getArguments().getInt("OFFER");
        }

        WebView webView = (WebView) view.findViewById(R.id.webView);
        Utils.EnableCookies(webView);
        webView.getSettings().setJavaScriptEnabled(true);

        // Load url
        webView.loadUrl(url); //cargamos la url al webView

        // Agregamos un WebViewClient
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(View.VISIBLE);

                // Return false so the WebView loads the link itself
                return false;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);

                if (url.contains("hotmart") && url.contains("thanks")) {

                    // Avisamos que hizo una compra
                    UserData.Instance().getProfile().setProperty("checkout_complete", true);
                    UserData.Instance().getProfile().PostUserProfile();

                    // Registra la compra en Analytics
                    Analytics.PurchaseOK("offer" + offerNumber, UserData.Instance().getProfile().getProperty("campaign"));

                    // Envia un mail indicando que hubo una venta y datos del cliente
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            String body = String.format(getResources().getString(R.string.EmailBuyBody), "memoriaAgil");
                            String mail = String.format(EmailBuyTemplate, body);
                            BackEndApi.PostMail(mail);
                        }
                    });
                } else if (url.contains("genndi") && url.contains("thankyou")) {
                    // El usuario se registro, guardar el dato
                    UserData.Instance().getProfile().setProperty("join_webinar", true);
                    UserData.Instance().getProfile().PostUserProfile();

                    // Envia el registro via analytics
                    Analytics.WebinarRegisterOK();

                    // Vuelve a la pantalla anterior
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        final View closeButton = view.findViewById(R.id.interstitial_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.ClosePayment();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();

        String mail = UserData.Instance().getProfile().getProperty("mail");
        boolean posted = UserData.Instance().getProfile().getBoolProperty("checkout_posted");
        boolean checkoutComplete = UserData.Instance().getProfile().getBoolProperty("checkout_complete");
        final String campaignUrl = UserData.Instance().GetConfigOptionString("abandonedBuy");

        // Enviamos un mail avisando que se quedo en la pantalla de compra
        if (!mail.isEmpty() && !posted && !checkoutComplete && !campaignUrl.isEmpty()) {
            AsyncTask.execute(new Runnable() {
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
                    // Actualiza el usuario para saber que ya se envio el mail
                    UserData.Instance().getProfile().setProperty("checkout_posted", true);
                }
            });
        }
    }
}
