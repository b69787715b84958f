package com.bralezo.ecommerce.affiliates;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.model.UserData;

/**
 * Shows a tutorial layout over the whole screen. Closing it (a tap on it, or Back) saves the
 * tutorial as completed under String.valueOf(layout), the id that UserData.TutorialCompleted is
 * asked with.
 */
public class TutorialManager {

    public static final String TUTORIAL_TAG = "TUTORIAL";
    private static final String LAYOUT = "layout";

    public static void Open(FragmentManager fm, int layout) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT, layout);
        fragment.setArguments(args);
        fragment.show(fm, TUTORIAL_TAG);
    }

    public static class TutorialFragment extends DialogFragment {

        private int layout;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = getArguments().getInt(LAYOUT);
            // Full screen and see-through, so the layout's own background dims the screen below.
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(layout, container, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Completed();
                    dismiss();
                }
            });
            return view;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            Completed();
        }

        private void Completed() {
            Log.Debug("Tutorial completed: " + layout);
            UserData.Instance().SaveTutorialCompleted(String.valueOf(layout));
        }
    }
}
