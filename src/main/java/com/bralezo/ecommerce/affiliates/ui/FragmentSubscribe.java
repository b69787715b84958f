/*
 * Shows a webinar subscription screen: a poster that plays a configured video when tapped, a
 * notice that includes the next webinar's time when one is known, and a button that registers the
 * user. The registration result picks one of two dialogs that cannot be cancelled. On success the
 * code sets the subscribed flag, sends an analytics event and saves the webinar date, and that
 * dialog's OK pops the back stack. When the fragment is destroyed, a cancel event is sent only if
 * registration never succeeded.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.VideoPlayer;
import com.bralezo.ecommerce.affiliates.backend.WebinarApi;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FragmentSubscribe extends Fragment {

    private LinearLayout action_container = null;
    private VideoPlayer videoPlayer;
    /**
     * Set only after RegisterWebinar returns true. onDestroy reads it to decide whether this visit
     * counts as a cancellation. It lives only as long as this instance.
     */
    private boolean subscribed = false;

    public FragmentSubscribe() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);

        videoPlayer = (VideoPlayer) view.findViewById(R.id.tarkin_player);

        // Poster
        final ImageView img = (ImageView)view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(Utils.GetSubscribePosterURL()).placeholder(R.drawable.placeholder_video).into(img);
        // The player gets the poster view and the child fragment manager here, before any
        // ShowVideo call that a tap on the container can trigger.
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(this.getChildFragmentManager());

        // Read once, when the view is created. Every tap plays this same id.
        final String videoId = UserData.Instance().GetConfigOptionString("subscribeVideoId");

        action_container = (LinearLayout) view.findViewById(R.id.action_container);
        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Hiding the container first removes the tap target while the video is showing,
                // because a GONE view receives no clicks.
                action_container.setVisibility(View.GONE);
                videoPlayer.ShowVideo(videoId);
            }
        });

        final AlertDialog.Builder dialogSuscribed = new AlertDialog.Builder(getActivity());
        dialogSuscribed.setTitle(R.string.subscribe_dialog_title);
        dialogSuscribed.setMessage(R.string.subscribe_dialog_message);
        // Back and outside taps do not dismiss this dialog. OK is the only way out, and it pops
        // the back stack, so a successful subscriber leaves this screen through that button.
        dialogSuscribed.setCancelable(false);
        dialogSuscribed.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentManager fm = getFragmentManager();
                fm.popBackStack();
            }
        });
        final AlertDialog.Builder dialogError = new AlertDialog.Builder(getActivity());
        dialogError.setTitle(R.string.subscribe_dialog_error_title);
        dialogError.setMessage(R.string.subscribe_dialog_error_message);
        dialogError.setCancelable(false);
        // Dismissing leaves the user on this screen, where the subscribe button can be pressed
        // again.
        dialogError.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Cargamos el texto informativo
        final Calendar webinarDate = WebinarApi.GetNextWebinarDate();
        String output = getString(R.string.subscribe_notice_webinar_date);

        TextView webinarDetails = (TextView)view.findViewById(R.id.LessonDetailsDescription2);
        // With a date, the notice is followed by a space and the start time in 24-hour form. For
        // example, 6:30 PM shows as "18:30", formatted in the default time zone. Without a date, a
        // generic notice is shown instead.
        if (webinarDate != null) {
            webinarDetails.setText(output);

            // Agrega la hora de clase
            output = new SimpleDateFormat("HH:mm").format(webinarDate.getTime());
            Spannable date = new SpannableString(output);
            // The span covers the whole time string, from 0 to its length. EXCLUSIVE_EXCLUSIVE
            // keeps it off any text appended after it.
            date.setSpan(new ForegroundColorSpan(Color.BLACK), 0, date.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            webinarDetails.append(" ");
            webinarDetails.append(date);
        } else {
            output = getString(R.string.subscribe_notice);
            webinarDetails.setText(output);
        }

        View button_ok = view.findViewById(R.id.subscribe_button_ok);
        // If the layout has no such button, no listener is set and this screen offers no way to
        // register.
        if (button_ok != null) {
            button_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Registra al usuario en el webinar
                    if (WebinarApi.RegisterWebinar()) {
                        // RegisterWebinar runs inside the click handler on the UI thread, and its
                        // boolean result selects which dialog to show.
                        subscribed = true;
                        Analytics.WebinarSubscribePageOK();
                        // The value is stored as a string: the webinar start in epoch
                        // milliseconds, or "0" when no date was known.
                        Utils.SaveUserData("webinar_subscribed", "" + (webinarDate != null ? webinarDate.getTimeInMillis() : 0), getActivity());
                        dialogSuscribed.show();
                    } else {
                        dialogError.show();
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroy after a successful registration sends no cancel event, however the user left.
        if (!subscribed) {
            Analytics.WebinarSubscribePageCancel();
        }
    }

}
