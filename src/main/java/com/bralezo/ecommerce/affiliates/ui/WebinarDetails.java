/*
 * Shows one lesson's details, chosen by its index in the shared lesson list, and keeps its lock
 * state and promotional banner current while on screen. When the view is built, it registers the
 * user for the webinar if the lesson is open and not yet recorded, fills the poster and texts, and
 * wires the begin button to either open the purchase screen or explain the lock. Two
 * once-per-second loops run alongside: a main-thread Handler loop for the banner and a Timer whose
 * task posts UpdateUI to the main thread. The Timer is cancelled on detach, on destroy, or once
 * UpdateUI finds the lesson unlocked.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.bralezo.ecommerce.affiliates.backend.LeadUtil;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Timer;
import java.util.TimerTask;

public class WebinarDetails extends  Fragment{
    private static final String LESSON_INDEX = "lessonIndex";
    /**
     * Stays -1 until onCreate reads the argument; onCreateView and UpdateUI both use it as an
     * index into the lesson list.
     */
    private int lessonIndex = -1;
    private View webinarBegin;
    private TextView locked_text;
    /**
     * Drives UpdateUI every second; replaced each time the view is rebuilt and cancelled once the
     * lesson is found unlocked.
     */
    private Timer timer;
    private LinearLayout action_container = null;
    /**
     * Kept as a field together with bannerRunnable so a later onCreateView can remove the pending
     * banner callback before posting a new one.
     */
    private Handler handler = null;
    private Runnable bannerRunnable = null;
    private TextView percent = null;
    private Context context = null;
    private TextView timerUI = null;

    public WebinarDetails() {
        // Required empty public constructor
    }

    /**
     * The index travels as a string, so 3 is stored as "3" and parsed back to 3 in onCreate.
     */
    public static WebinarDetails newInstance(int LessonIndex) {
        WebinarDetails fragment = new WebinarDetails();
        Bundle args = new Bundle();
        args.putString(LESSON_INDEX, ""+LessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            lessonIndex = Integer.parseInt(strIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webinar_details, container, false);
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        // The profile property named by the lesson id marks that sign-up was already recorded, so
        // the post happens only while that property is false and the lesson is open.
        if (!UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL) &&
                !UserData.Instance().getProfile().getBoolProperty(lesson.getId()))
        {
            // Persist al teneer acceso.
            LeadUtil.PostWebinar(getActivity(), lesson.getSignUpURL(), lesson.getId());
        }

        action_container = view.findViewById(R.id.action_container);
        locked_text = view.findViewById(R.id.locked_text);

        //set image
        ImageView image = view.findViewById(R.id.LessonDetailsImage);

        // The placeholder image stays visible until the poster URL has loaded.
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);

        //set text
        TextView lessonNumber = view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());

        TextView title = view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());

        TextView description = view.findViewById(R.id.LessonDetailsDescription);
        description.setText(lesson.getDescription());

        webinarBegin = view.findViewById(R.id.webinar_button_begin);

        webinarBegin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is checked again on click instead of reusing the state from view
                // creation, since it can change while the screen is open. A profile lock opens the
                // profile screen; every other reason opens a dialog.
                if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                    final String reason = lesson.getLockedReason();

                    if(reason.equals("profile"))
                    {
                        com.bralezo.ecommerce.affiliates.Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(),
                                new FragmentProfile(), "PROFILE");
                    }
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.lesson_locked);
                        String message = "";

                        // A date lock shows the unlock date; any other reason names the lesson
                        // number that has to come first.
                        if (reason.equals("date")) {
                            message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                        } else {
                            String LockedByNumber = UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL);
                            message = String.format(getString(R.string.lesson_locked_reason), LockedByNumber);
                        }
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        // While a countdown is still running, its fixed message replaces whichever
                        // message was chosen above.
                        long remainingTime = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                        if (remainingTime > 0) {
                            message = getString(R.string.lesson_locked_timer_dialog);
                        }

                        dialog.setMessage(message);
                        dialog.show();
                    }
                } else {
                    // When open, the lesson's action URL is shown in the purchase fragment, with
                    // -1 passed as its second argument.
                    com.bralezo.ecommerce.affiliates.Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(),
                            HotmartBuyFragment.newInstance(lesson.getActionURL(), -1), "HOTMART_BUY");
                }
            }
        });

        // Set components for banner
        percent = (TextView) view.findViewById(R.id.percent);
        timerUI = (TextView) view.findViewById(R.id.timer);
        // The activity is stored so the banner loop can keep passing it to UpdateBannerUI after
        // this method returns.
        context = getActivity();

        // Set action to open interstitial on top
        view.findViewById(R.id.banner_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.ShowInterstitial(getActivity(), true);
                Analytics.ClickBanner(lesson.getId());
            }
        });

        View banner_lesson = view.findViewById(R.id.lesson_banner);
        // The first banner draw happens immediately; the loop below refreshes it every second
        // after that.
        Utils.UpdateBannerUI(context, percent, banner_lesson, false);

        // A view made again stops the loop and the timer of the one before.
        if (handler != null) handler.removeCallbacks(bannerRunnable);
        handler = new Handler();
        bannerRunnable = new Runnable() {
            @Override
            public void run() {
                // Ends the loop once the fragment is no longer added, so no later callback touches
                // views of a removed screen.
                if(!isAdded()) {
                    return;
                }

                // Se vuelve a programar mientras UpdateBannerUI devuelva true.
                boolean updated = Utils.UpdateBannerUI(context, percent, timerUI, false);
                if(updated) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(bannerRunnable, 1000);

        // Called once right away so the lock text is correct before the first timer tick.
        UpdateUI();
        // A timer left by an earlier view is cancelled so only one keeps calling UpdateUI.
        if (timer != null) timer.cancel();
        timer = new Timer("webinarDetailsUI");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so UpdateUI is posted to the main
                // looper, where views may be changed.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UpdateUI();
                    }
                });
            }
        }, 0, 1000);


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelled both here and in onDestroy; calling cancel on an already cancelled Timer has
        // no further effect.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void UpdateUI() {
        // A queued tick can still arrive before the view exists or after the fragment is detached,
        // so UpdateUI returns early in both cases.
        if(action_container == null || !isAdded()) {
            return;
        }
        Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
            locked_text.setVisibility(View.VISIBLE);
            // The reason comes from UserData here, whereas the click handler reads it from the
            // lesson itself.
            String reason = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);
            if(reason.equals("profile"))
            {
                locked_text.setText(R.string.lesson_locked_profile);
            }
            else if (reason.equals("date"))
            {
                String message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                locked_text.setText(message);
            }
            else
            {
                // For a lock set by another lesson, a running countdown is shown as hh:mm:ss.
                // Example: 3,723,500 ms gives 3723 s % 60 = 3 s, 62 min % 60 = 2 min and 1 h, so
                // "01:02:03"; hours are not wrapped, so 25 hours shows as 25. Other reasons leave
                // the earlier text in place.
                if (reason.equals("lesson") && UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                    long remainingTime = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                    String message = "";
                    if (remainingTime > 0) {
                        int seconds = (int) (remainingTime / 1000) % 60;
                        int minutes = (int) ((remainingTime / (1000 * 60)) % 60);
                        int hours = (int) (remainingTime / (1000 * 60 * 60));
                        String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        message = String.format(getString(R.string.lesson_locked_timer), time);
                    } else {
                        String LockedByNumber = UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL);
                        message = String.format(getString(R.string.lesson_locked_reason), LockedByNumber);
                    }
                    locked_text.setText(message);
                }
            }
        } else {
            locked_text.setVisibility(View.GONE);
            // Once unlocked, the button gets its active background and the timer is cancelled, so
            // no further ticks call UpdateUI.
            webinarBegin.setBackground(getActivity().getResources().getDrawable(R.drawable.rounded_button));
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
