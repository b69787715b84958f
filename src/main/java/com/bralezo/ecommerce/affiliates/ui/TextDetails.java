/*
 * Shows one text lesson, chosen by its position in the UserData lesson list. It renders the
 * description as HTML and keeps the watched, favourite and share controls and the lock message in
 * step with the lock state. It has no player and no click handling on the action area; while the
 * lesson is locked, the action icon is shown and the description is hidden. onCreateView wires the
 * listeners and starts a one-second banner runnable plus a Timer that posts UpdateUI to the main
 * thread. The Timer is cancelled on unlock, on detach and on destroy.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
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
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.Timer;
import java.util.TimerTask;

public class TextDetails extends Fragment {
    /**
     * Argument key under which newInstance stores the index as text and onCreate parses it back.
     */
    private static final String LESSON_INDEX = "lessonIndex";

    /**
     * Stays -1 without arguments, so the fragment is meant to be created through newInstance.
     */
    private int lessonIndex = -1;

    private ImageView btnWatched;
    private ImageView btnFav;
    private ImageView action_btn = null;
    private LinearLayout fav_container = null;
    private LinearLayout share_container = null;
    private LinearLayout action_container = null;
    private boolean visible = false;
    private TextView locked_text;
    private TextView percent = null;
    private TextView timerUI = null;
    /**
     * Rebuilt on every onCreateView and cancelled by UpdateUI on unlock, by onDetach and by
     * onDestroy.
     */
    Timer timer;
    private Context context = null;
    private Handler handler = null;
    private Runnable bannerRunnable = null;
    private TextView description;

    public static TextDetails newInstance(int lessonIndex) {
        TextDetails fragment = new TextDetails();
        Bundle args = new Bundle();
        // For example, index 5 is stored as "5".
        args.putString(LESSON_INDEX, "" + lessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            // Integer.parseInt throws NumberFormatException if the stored value is null or not a
            // number.
            lessonIndex = Integer.parseInt(strIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text_details, container, false);

        // lessonIndex must be a valid position in the shared list each time a view is built or
        // UpdateUI runs.
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        final ImageView image = (ImageView) view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);

        final TextView lessonNumber = (TextView) view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());

        final TextView title = (TextView) view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());
        // Kept in a field because UpdateUI hides or shows the description with the lock state.
        description = (TextView) view.findViewById(R.id.LessonDetailsDescription);
        // Html.fromHtml turns markup in the description into styled text instead of showing the
        // tags.
        description.setText(Html.fromHtml(lesson.getDescription()));

        action_btn = (ImageView) view.findViewById(R.id.action_btn);
        action_container = (LinearLayout) view.findViewById(R.id.action_container);
        locked_text = (TextView) view.findViewById(R.id.locked_text);
        fav_container = (LinearLayout) view.findViewById(R.id.fav_container);
        btnWatched = (ImageView) view.findViewById(R.id.button_watched);
        btnFav = (ImageView) view.findViewById(R.id.button_fav);
        share_container = (LinearLayout) view.findViewById(R.id.shareContainer);


        // Captured once for the watched interstitial; the share and banner listeners call
        // getActivity() at click time.
        final FragmentActivity currentActivity = getActivity();

        btnWatched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The click stores the inverse of the watched flag and shows an interstitial
                // only when marking as watched.
                boolean completed = UserData.Instance().LessonCompleted(lesson.getId());
                UserData.Instance().SaveLessonCompleted(lesson.getId(), !completed);
                if (!completed) {
                    btnWatched.setImageResource(R.drawable.button_watched_on);

                    Utils.ShowInterstitial(currentActivity, false);

                    Analytics.ClickViewed();
                } else {
                    btnWatched.setImageResource(R.drawable.button_watched_off);
                }
            }
        });

        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The inverse of the stored flag is saved, and then the icon is set to match it.
                boolean isFavorite = !UserData.Instance().isFavorite(lesson.getId());

                UserData.Instance().SaveFavoriteLessonPref(lesson.getId(), isFavorite);

                if (isFavorite) {
                    btnFav.setImageResource(R.drawable.button_fav_on);
                } else {
                    btnFav.setImageResource(R.drawable.button_fav_off);
                }
            }
        });

        // Read once when the view is built.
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

        percent = (TextView) view.findViewById(R.id.percent);
        timerUI = (TextView) view.findViewById(R.id.timer);
        context = getActivity();
        View bannerView = view.findViewById(R.id.lesson_banner);
        // The first call passes the whole banner view, while the repeating runnable passes
        // timerUI.
        Utils.UpdateBannerUI(context, percent, bannerView, false);

        // A view made again stops the loop and the timer of the one before.
        if (handler != null) handler.removeCallbacks(bannerRunnable);
        // Created on the main thread during onCreateView, so its posts run there.
        handler = new Handler();
        bannerRunnable = new Runnable() {
            public void run() {
                // The loop ends once the fragment is no longer added or UpdateBannerUI returns
                // false.
                if (isAdded()) {
                    if (Utils.UpdateBannerUI(context, percent, timerUI, false)) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        handler.postDelayed(bannerRunnable, 1000);

        // Sets the layout before the view is returned; the timer's first tick still arrives
        // through a later post.
        UpdateUI();

        // Refreshes the lock state every second; UpdateUI cancels it once the lesson is unlocked
        if (timer != null) timer.cancel();
        // The task runs on the Timer's background thread and only posts UpdateUI to the main
        // looper.
        timer = new Timer("lessonDetailsUI");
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
    public void onDetach() {
        super.onDetach();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only the timer is cancelled here; the banner runnable ends through its own isAdded
        // check.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The icons are re-read from UserData on every resume.
        Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
        if (UserData.Instance().LessonCompleted(lesson.getId())) {
            btnWatched.setImageResource(R.drawable.button_watched_on);
        } else {
            btnWatched.setImageResource(R.drawable.button_watched_off);
        }


        if (UserData.Instance().isFavorite(lesson.getId())) {
            btnFav.setImageResource(R.drawable.button_fav_on);
        } else {
            btnFav.setImageResource(R.drawable.button_fav_off);
        }


        // Logged again on every resume.
        Analytics.LessonView(UserData.Instance().GetLessons().get(lessonIndex).getId());
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        this.visible = visible;

        // Only becoming visible triggers a refresh.
        if (visible) {
            UpdateUI();
        }
    }

    private void UpdateUI() {

        // Skipped until onCreateView has set the views, and while the fragment is not added.
        if (action_container != null && isAdded()) {
            if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                action_btn.setImageResource(R.drawable.icon_blocked);
                action_btn.setVisibility(View.VISIBLE);
                btnWatched.setVisibility(View.GONE);
                fav_container.setVisibility(View.GONE);
                share_container.setVisibility(View.GONE);
                locked_text.setVisibility(View.VISIBLE);
                description.setVisibility(View.GONE);

                // Only a lock from another lesson writes text. A remaining time of 0 ms shows
                // 00:00:00, because there is no fallback message here.
                if (UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                    long millis = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                    // Example: 3 723 000 ms gives 01:02:03; hours run past 24, so 90 000 000 ms
                    // shows 25:00:00.
                    int seconds = (int) (millis / 1000) % 60;
                    int minutes = (int) ((millis / (1000 * 60)) % 60);
                    int hours = (int) (millis / (1000 * 60 * 60));

                    String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                    String message = String.format(getString(R.string.lesson_locked_timer), time);
                    locked_text.setText(message);
                }
            } else {
                btnWatched.setVisibility(View.VISIBLE);
                fav_container.setVisibility(View.VISIBLE);
                share_container.setVisibility(View.VISIBLE);
                locked_text.setVisibility(View.GONE);
                // The action button is hidden when the lesson is unlocked, and the description
                // takes its place.
                action_btn.setVisibility(View.GONE);
                description.setVisibility(View.VISIBLE);

                // Unlocking stops the timer, so a later lock shows only after
                // setMenuVisibility(true) or a new view.
                if (timer != null) {
                    timer.cancel();
                }
            }
            // Shown in both states.
            action_container.setVisibility(View.VISIBLE);
        }
    }
}
