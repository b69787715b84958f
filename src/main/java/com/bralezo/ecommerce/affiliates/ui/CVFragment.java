/*
 * Shows the CV layout and sends its OK button to Utils.CheckActionsBeforeRemovingFragment. While
 * the view is built, it hides the host activity's second toolbar and locks the navigation drawer
 * closed.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;

/**
 * A simple {@link Fragment} subclass.
 */
public class CVFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cv_binary, container, false);
        view.findViewById(R.id.profile_button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.CheckActionsBeforeRemovingFragment(getActivity());
            }
        });
        // The host activity must contain toolbar2 and drawer_layout, otherwise this throws. This
        // fragment never shows the toolbar again or unlocks the drawer.
        getActivity().findViewById(R.id.toolbar2).setVisibility(View.GONE);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        return view;
    }

}
