/*
 * Shows the details of one lesson, chosen by its index in the lesson list of a UI mode: poster,
 * title, description, a play or locked action, sharing and a banner. newInstance stores both
 * numbers as string arguments, and onCreate parses them back. Once the view exists, two loops run
 * every second: a Handler loop that refreshes the banner countdown, and a Timer that posts
 * UpdateUI to the main thread to refresh the lock state and its message. The Timer stops once the
 * lesson shows as unlocked, and both loops stop in onDestroy.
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
import com.bralezo.ecommerce.affiliates.VideoPlayer;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Timer;
import java.util.TimerTask;

public class ExtraDetails extends Fragment {
    private static final String LESSON_INDEX = "lessonIndex";
    private static final String UIMODE = "uiMode";

    /**
     * Stays -1 until onCreate reads the arguments.
     */
    private int lessonIndex = -1;
    private int uiMode;
    private ImageView action_btn = null;
    private TextView locked_text;
    private LinearLayout share_container = null;
    private LinearLayout action_container = null;
    private boolean visible = false;
    Timer timer;
    private VideoPlayer videoPlayer;
    private TextView percent = null;
    private TextView timerUI = null;
    private Context context = null;
    private Handler handler = null;
    private Runnable bannerRunnable = null;

    public ExtraDetails() {
        // Required empty public constructor
    }

    /**
     * Both numbers are stored as strings, which onCreate parses with Integer.parseInt. A fragment
     * made without this factory has no arguments.
     */
    public static ExtraDetails newInstance(int lessonIndex, int uiMode) {
        ExtraDetails fragment = new ExtraDetails();
        Bundle args = new Bundle();
        args.putString(LESSON_INDEX, "" + lessonIndex);
        args.putString(UIMODE, "" + uiMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lessonIndex = Integer.parseInt(getArguments().getString(LESSON_INDEX));
            uiMode = Integer.parseInt(getArguments().getString(UIMODE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // lessonIndex indexes the list for uiMode, not a global lesson list.
        final Lesson lesson = UserData.Instance().GetLessonsByUIMode(uiMode).get(lessonIndex);
        View view = inflater.inflate(R.layout.fragment_extra_details, container, false);
        ImageView image = (ImageView)view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);
        TextView title = (TextView)view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());
        TextView description = (TextView)view.findViewById(R.id.LessonDetailsDescription);
        description.setText(lesson.getDescription());
        action_btn = (ImageView)view.findViewById(R.id.action_btn);
        action_container = (LinearLayout)view.findViewById(R.id.action_container);
        locked_text = (TextView)view.findViewById(R.id.locked_text);
        videoPlayer = (VideoPlayer)view.findViewById(R.id.tarkin_player);
        View img = view.findViewById(R.id.LessonDetailsImage);
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(getChildFragmentManager());

        final String videoId = lesson.getId();
        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lock is checked again at tap time instead of relying on the last UpdateUI.
                if (!UserData.Instance().IsLessonLocked(lessonIndex, uiMode)) {
                    Analytics.PlayVideo(videoId);
                    // The action area is hidden so the video can show. Any later UpdateUI call,
                    // such as from setMenuVisibility(true), makes it visible again.
                    action_container.setVisibility(View.GONE);
                    videoPlayer.ShowVideo(videoId);
                } else {
                    // The dialog tells a locked user which lesson number unlocks this one. Its
                    // button only closes it.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setTitle(R.string.lesson_locked);
                    String message = String.format(
                        getString(R.string.lesson_locked_reason),
                        UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, uiMode)
                    );
                    dialog.setMessage(message);
                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {}
                    });
                    dialog.show();
                }
            }
        });

        share_container = (LinearLayout)view.findViewById(R.id.shareContainer);
        final String shareText = lesson.getShareText();
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.ClickShare();
                Utils.ShareContent(getActivity(), shareText);
            }
        });
        view.findViewById(R.id.banner_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.ShowInterstitial(getActivity(), true);
                Analytics.ClickBanner(lesson.getId());
            }
        });
        percent = (TextView)view.findViewById(R.id.percent);
        timerUI = (TextView)view.findViewById(R.id.timer);
        context = getActivity();
        View banner = view.findViewById(R.id.lesson_banner);
        // This first update gets the banner view, while the repeating update below gets the timer
        // text view.
        Utils.UpdateBannerUI(context, percent, banner, false);

        // The banner countdown reschedules itself each second only while the fragment is added and
        // UpdateBannerUI returns true. onDestroy removes it.
        // A view made again stops the loop and the timer of the one before.
        if (handler != null) handler.removeCallbacks(bannerRunnable);
        // The Handler binds to the thread that builds the view, so the loop runs on the main
        // thread.
        handler = new Handler();
        bannerRunnable = new Runnable() {
            public void run() {
                if (isAdded() && Utils.UpdateBannerUI(context, percent, timerUI, false))
                    handler.postDelayed(this, 1000);
            }
        };

        handler.postDelayed(bannerRunnable, 1000);
        UpdateUI();
        if (timer != null) timer.cancel();
        timer = new Timer("lessonDetailsUI");
        // TimerTask runs on the Timer's own background thread. UpdateUI touches views, so each
        // tick is posted to the main looper. The first run is immediate, then one every 1000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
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
    public void onResume() {
        super.onResume();
        // A lesson view is logged on every resume, not only the first.
        Analytics.LessonView(UserData.Instance().GetLessonsByUIMode(uiMode).get(lessonIndex).getId());
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        visible = menuVisible;
        if (visible)
            UpdateUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loops are stopped here, once the fragment itself is destroyed.
        if (timer != null)
            timer.cancel();
        if (handler != null)
            handler.removeCallbacks(bannerRunnable);
    }

    /**
     * Does nothing before the first view exists, when action_container is null, or while the
     * fragment is not added. A locked lesson gets the blocked icon, hidden sharing and a message
     * chosen by its lock reason: "profile", "date" or "lesson". Any other reason leaves the
     * previous text in place. An unlocked lesson gets the play icon and cancels the Timer.
     */
    private void UpdateUI() {
        if (action_container != null && isAdded()) {
            Lesson lesson = UserData.Instance().GetLessonsByUIMode(uiMode).get(lessonIndex);
            if (UserData.Instance().IsLessonLocked(lessonIndex, uiMode)) {
                action_btn.setImageResource(R.drawable.icon_blocked);
                share_container.setVisibility(View.GONE);
                locked_text.setVisibility(View.VISIBLE);
                String reason = UserData.Instance().GetLockedReason(lessonIndex, uiMode);
                if (reason.equals("profile")) {
                    locked_text.setText(R.string.lesson_locked_profile);
                } else if (reason.equals("date")) {
                    String message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                    locked_text.setText(message);
                } else if (reason.equals("lesson")) {
                    // A "lesson" reason that no other lesson is currently causing leaves the text
                    // unchanged.
                    boolean lockedByOtherLesson = UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, uiMode);
                    if (lockedByOtherLesson) {
                        long time = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, uiMode);
                        String message;
                        // A positive remaining time shows the countdown. At zero or below, the
                        // message falls back to the number of the lesson to complete.
                        if (time > 0) {
                            // Hours run past 24, so 90,061,000 ms (25 h 1 min 1 s) shows
                            // "25:01:01".
                            int seconds = (int) (time / 1000) % 60;
                            int minutes = (int) ((time / (1000 * 60)) % 60);
                            int hours = (int) (time / (1000 * 60 * 60));
                            String remaining = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            message = String.format(getString(R.string.lesson_locked_timer), remaining);
                        } else {
                            message = String.format(
                                    getString(R.string.lesson_locked_reason),
                                    UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, uiMode)
                            );
                        }
                        locked_text.setText(message);
                    }
                }
            } else {
                action_btn.setImageResource(R.drawable.icon_play);
                share_container.setVisibility(View.VISIBLE);
                locked_text.setVisibility(View.GONE);
                // Cancelling the timer ends the per-second refresh once the lesson shows as
                // unlocked.
                if (timer != null)
                    timer.cancel();
            }
            // The action area is shown again whether the lesson is locked or not.
            action_container.setVisibility(View.VISIBLE);
        }
    }
}
