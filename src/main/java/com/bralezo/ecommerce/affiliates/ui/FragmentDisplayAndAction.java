/*
 * Shows a full-screen layout whose resource id is passed in, with a close control and an action
 * control. newInstance stores the layout id and the url in the fragment arguments, onCreate reads
 * them back, and onCreateView inflates that layout and wires both controls. The action opens
 * HotmartBuyFragment, or for urls containing "facebook" it starts an ACTION_VIEW intent.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;

/**
 * Shows an interstitial layout with a close button and an action that opens the given url.
 */
public class FragmentDisplayAndAction extends Fragment {
    private static final String LAYOUT = "layout";
    private static final String URL = "urlAction";

    private int layout;
    private String url;


    public static FragmentDisplayAndAction newInstance(int layout, String actionUrl) {
        FragmentDisplayAndAction fragment = new FragmentDisplayAndAction();
        Bundle args = new Bundle();

        // The id is stored as a string, and onCreate turns it back into an int with
        // Integer.parseInt, so 42 is stored as "42" and read back as 42.
        args.putString(LAYOUT, ""+layout);
        args.putString(URL, actionUrl);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, layout stays 0 and url stays null, so the fragment must be created
        // through newInstance.
        if (getArguments() != null) {
            String strLayout = getArguments().getString(LAYOUT);
            url = getArguments().getString(URL);

            layout = Integer.parseInt(strLayout);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must contain both interstitial_close and offer_active_1, or the
        // listener setup below throws.
        final View view = inflater.inflate(layout, container, false);

        view.findViewById(R.id.interstitial_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing pops the activity's back stack first and then logs the close event.
                getActivity().getSupportFragmentManager().popBackStack();
                Analytics.CloseInterstitial();
            }
        });
        view.findViewById(R.id.offer_active_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // This is a plain substring test on the whole url, so "facebook" anywhere in it,
                // including the path or query, selects the external intent.
                if(!url.contains("facebook")) {
                    Fragment f = HotmartBuyFragment.newInstance(url, -1);

                    Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), f, "HOTMART_BUY");
                }else{
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        });
        return view;
    }
}
