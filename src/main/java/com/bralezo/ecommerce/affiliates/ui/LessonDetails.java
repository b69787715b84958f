/*
 * Shows one lesson, chosen by its position in the UserData lesson list, and keeps its action area,
 * watched and favourite buttons, share row and lock message in step with that lesson's lock state.
 * newInstance stores the index in the arguments, onCreate parses it back, and onCreateView builds
 * the views, wires the click listeners and starts two one-second loops. The first loop is a
 * Handler runnable that refreshes the banner until Utils.UpdateBannerUI returns false or the
 * fragment is no longer added. The second is a Timer whose task posts UpdateUI to the main thread.
 * UpdateUI cancels that timer once the lesson is unlocked, and onDetach and onDestroy cancel it as
 * well.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LessonDetails extends Fragment {
    /**
     * Argument key under which newInstance stores the lesson index as a string and onCreate reads
     * it back.
     */
    private static final String LESSON_INDEX = "lessonIndex";

    /**
     * Stays -1 when the fragment has no arguments, so the fragment is meant to be created through
     * newInstance, which always supplies an index.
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
    private VideoPlayer videoPlayer;
    private TextView percent = null;
    private TextView timerUI = null;
    /**
     * Rebuilt on every onCreateView. It is cancelled by UpdateUI when the lesson is unlocked, and
     * by onDetach and onDestroy.
     */
    Timer timer;
    private Context context = null;

    /**
     * The handler and the runnable are kept in fields so a later onCreateView or onDestroy can
     * remove pending banner posts.
     */
    private Handler handler = null;
    private Runnable bannerRunnable = null;

    public static LessonDetails newInstance(int lessonIndex) {
        LessonDetails fragment = new LessonDetails();
        Bundle args = new Bundle();
        // The index is stored as text, for example 3 becomes "3", and parsed back with
        // Integer.parseInt in onCreate.
        args.putString(LESSON_INDEX, "" + lessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String strIndex = getArguments().getString(LESSON_INDEX);
            // Integer.parseInt throws NumberFormatException if the key is missing (null) or not a
            // number. Strings written by newInstance always parse.
            lessonIndex = Integer.parseInt(strIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_lesson_details, container, false);

        // Lessons are looked up by position, so lessonIndex must be a valid position in the shared
        // list whenever a view is built or UpdateUI runs.
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        final ImageView image = (ImageView) view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);
        final TextView lessonNumber = (TextView) view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());

        final TextView title = (TextView) view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());
        final TextView description = (TextView) view.findViewById(R.id.LessonDetailsDescription);
        description.setText(lesson.getDescription());

        action_btn = (ImageView) view.findViewById(R.id.action_btn);
        action_container = (LinearLayout) view.findViewById(R.id.action_container);
        locked_text = (TextView) view.findViewById(R.id.locked_text);

        videoPlayer = (VideoPlayer) view.findViewById(R.id.tarkin_player);
        View img = view.findViewById(R.id.LessonDetailsImage);
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(getChildFragmentManager());
        final String videoId = lesson.getId();

        // When the lesson is locked, the click leads to the profile screen or to an explanatory
        // dialog. When it is unlocked, the click hides the action area, logs the play, saves the
        // lesson date, and opens a video or a slideshow depending on the category.
        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                    // The reason here comes from the lesson itself, while UpdateUI asks
                    // UserData.GetLockedReason. Equals is called on it, so it must be non-null.
                    String reason = lesson.getLockedReason();

                    if (reason.equals("profile")) {
                        // A profile lock does not show a dialog; it opens FragmentProfile under
                        // the tag "PROFILE" in the activity's fragment manager.
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), new FragmentProfile(), "PROFILE");
                    }
                    else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.lesson_locked);
                        String message = "";

                        // A "date" reason fills in the lesson's locked date. Any other reason
                        // fills in the number of the lesson that holds the lock.
                        if (reason.equals("date")) {
                            message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                        } else {
                            message = String.format(getString(R.string.lesson_locked_reason),
                                    UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                        }
                        // The button has an empty handler, so the click only closes the dialog,
                        // which AlertDialog buttons do by default.
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        // A remaining time above zero replaces the date or lesson-number
                        // message chosen above, so this check must stay after that choice.
                        if (UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL) > 0) {
                            message = getString(R.string.lesson_locked_timer_dialog);
                        }
                        dialog.setMessage(message);
                        dialog.show();
                    }
                } else {
                    // The area stays hidden until UpdateUI runs again and sets it back to VISIBLE,
                    // for example through setMenuVisibility(true). The timer is usually already
                    // cancelled by then, because the lesson is unlocked.
                    action_container.setVisibility(View.GONE);
                    Analytics.PlayVideo(videoId);
                    UserData.Instance().SaveLessonDate(videoId);

                    String category = lesson.getCategory();
                    // A switch on a String throws NullPointerException for a null category. A
                    // category other than "video" or "slideshow" only hides the action area.
                    switch (category) {
                        case "video":
                            videoPlayer.ShowVideo(videoId);
                            break;
                        case "slideshow":
                            ArrayList<MediaAttachment> list = lesson.getSlides();
                            AttachmentActivity.startActivity(getContext(), list);
                            break;
                    }
                }
            }
        });

        fav_container = (LinearLayout) view.findViewById(R.id.fav_container);
        btnWatched = (ImageView) view.findViewById(R.id.button_watched);
        btnFav = (ImageView) view.findViewById(R.id.button_fav);
        share_container = (LinearLayout) view.findViewById(R.id.shareContainer);

        // The activity is captured once, when the view is built, for the watched interstitial. The
        // share and banner listeners call getActivity() at click time instead.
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

                    Utils.ShowInterstitial(currentActivity,false);

                    Analytics.ClickViewed();
                }
                else {
                    btnWatched.setImageResource(R.drawable.button_watched_off);
                }
            }
        });

        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The new state is the inverse of the stored one. It is saved first, and then the
                // icon is set to match it.
                boolean isFavorite = !UserData.Instance().isFavorite(lesson.getId());

                UserData.Instance().SaveFavoriteLessonPref(lesson.getId(), isFavorite);

                if (isFavorite) {
                    btnFav.setImageResource(R.drawable.button_fav_on);
                }
                else {
                    btnFav.setImageResource(R.drawable.button_fav_off);
                }
            }
        });



        // The share text is read once, when the view is built, so later changes to the lesson are
        // not seen by this listener.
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
                Utils.ShowInterstitial(getActivity(),true);

                Analytics.ClickBanner(lesson.getId());
            }
        });

        percent = (TextView) view.findViewById(R.id.percent);
        timerUI = (TextView) view.findViewById(R.id.timer);
        context = getActivity();
        View bannerView = view.findViewById(R.id.lesson_banner);
        // This first call passes the whole banner view, while the repeating runnable below passes
        // timerUI.
        Utils.UpdateBannerUI(context, percent, bannerView, false);

        // A view made again stops the loop and the timer of the one before.
        if (handler != null) handler.removeCallbacks(bannerRunnable);
        // onCreateView runs on the main thread, so this Handler posts to the main looper.
        handler = new Handler();
        bannerRunnable = new Runnable() {
            public void run() {
                // The loop stops on its own once the fragment is detached or once UpdateBannerUI
                // returns false.
                if(isAdded()) {
                    if (Utils.UpdateBannerUI(context, percent, timerUI, false)) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        handler.postDelayed(bannerRunnable, 1000);

        // This direct call sets the lock layout before the view is returned. The timer's first
        // tick, at delay 0, still arrives later through a post.
        UpdateUI();

        // Refreshes the lock state every second; UpdateUI cancels it once the lesson is unlocked
        if (timer != null) timer.cancel();
        // The TimerTask runs on the Timer's own background thread, so it only posts UpdateUI to
        // the main looper and never touches views itself.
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The banner runnable is left pending here; its isAdded check ends it on the next tick.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The watched and favourite icons are re-read from UserData on every resume, not only
        // after this fragment's clicks.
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


        // This runs on every resume, so each return to the fragment logs another lesson view.
        Analytics.LessonView(UserData.Instance().GetLessons().get(lessonIndex).getId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (timer != null) {
            // Cancelling a Timer that is already cancelled has no effect, so overlapping cancels
            // from UpdateUI, onDetach and here are harmless.
            timer.cancel();
        }

        if (handler != null) {
            handler.removeCallbacks(bannerRunnable);
        }

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        this.visible = visible;

        // Only becoming visible triggers a refresh; hiding only records the flag.
        if (visible) {
            UpdateUI();
        }
    }

    /**
     * Does nothing before onCreateView has set action_container, or while the fragment is not
     * added. In both the locked and the unlocked state it ends by showing the action area.
     */
    private void UpdateUI() {

        if (action_container != null && isAdded()) {
            Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

            if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                action_btn.setImageResource(R.drawable.icon_blocked);
                btnWatched.setVisibility(View.GONE);
                fav_container.setVisibility(View.GONE);
                share_container.setVisibility(View.GONE);
                locked_text.setVisibility(View.VISIBLE);

                String reason = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);

                if (reason.equals("profile")) {
                    locked_text.setText(R.string.lesson_locked_profile);
                } else if (reason.equals("date")) {
                    String message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                    locked_text.setText(message);
                } else if (reason.equals("lesson")) {
                    // A "lesson" reason writes text only when the lock comes from another lesson.
                    // In every other unmatched case, locked_text keeps its previous text.
                    if (UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                        long millis = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                        String message;
                        // A remaining time of zero or less falls back to naming the lesson number
                        // that holds the lock.
                        if (millis > 0) {
                            // Example: 3 723 000 ms gives 01:02:03; hours run past 24, so 90 000
                            // 000 ms shows 25:00:00.
                            int seconds = (int) (millis / 1000) % 60;
                            int minutes = (int) ((millis / (1000 * 60)) % 60);
                            int hours = (int) (millis / (1000 * 60 * 60));

                            String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            message = String.format(getString(R.string.lesson_locked_timer), time);
                        }
                        else {
                            message = String.format(getString(R.string.lesson_locked_reason),
                                    UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                        }
                        locked_text.setText(message);
                    }
                }
            } else {
                btnWatched.setVisibility(View.VISIBLE);
                fav_container.setVisibility(View.VISIBLE);
                share_container.setVisibility(View.VISIBLE);
                locked_text.setVisibility(View.GONE);

                String category = lesson.getCategory();

                switch (category) {
                    case "video":
                        action_btn.setImageResource(R.drawable.icon_play);
                        break;
                    case "slideshow":
                        action_btn.setImageResource(R.drawable.icon_slideshow);
                        break;
                }
                // Once the lesson is unlocked, the timer is gone, so a later lock shows only after
                // setMenuVisibility(true) or a new view.
                if (timer != null) {
                    timer.cancel();
                }
            }
            action_container.setVisibility(View.VISIBLE);
        }
    }
}
