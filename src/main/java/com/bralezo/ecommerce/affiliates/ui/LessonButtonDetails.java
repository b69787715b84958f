/*
 * Shows the details of one lesson, picked by its position in the UserData lesson list. The
 * lesson's action container either plays or opens the lesson or explains why it is locked. The
 * screen also has watched and favorite toggles, sharing, a banner, and an optional action button
 * that opens HotmartBuyFragment with the lesson's URL. Two loops run once a second: a Handler loop
 * refreshes the banner countdown until UpdateBannerUI returns false, and a Timer posts UpdateUI to
 * the main looper until the lesson is unlocked or the fragment detaches or is destroyed. UpdateUI
 * depends on the views bound in onCreateView and returns early before they exist.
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

/**
 * Use the {@link LessonButtonDetails#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LessonButtonDetails extends Fragment {

    /**
     * The index travels in the arguments as a string and is parsed back in onCreate.
     */
    private static final String LESSON_INDEX = "lessonIndex";
    private static final String ACTION_URL = "actionURL";
    /**
     * Stays -1 unless arguments are present, so instances need to come from newInstance.
     */
    private int lessonIndex = -1;
    private ImageView action_btn = null;
    private ImageView btnWatched;
    private ImageView btnFav;
    private LinearLayout fav_container = null;
    private LinearLayout share_container = null;
    private LinearLayout action_container = null;
    private TextView locked_text;
    private VideoPlayer videoPlayer;
    /**
     * Runs UpdateUI every second. UpdateUI cancels it once the lesson is unlocked, and onDetach,
     * onDestroy and a later onCreateView also cancel it.
     */
    Timer timer;
    private boolean visible = false;
    private TextView percent = null;
    private TextView timerUI = null;
    private Context context = null;
    /**
     * The handler and runnable are kept in fields so that a recreated view or onDestroy can remove
     * callbacks that are still pending.
     */
    private Handler handler = null;
    private Runnable uiRunnable = null;
    View actionButton = null;
    /**
     * Stays empty when the lesson has no action URL, and UpdateUI then never shows actionButton.
     */
    String actionUrl = "";

    public LessonButtonDetails() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment LessonButtonDetails.
     */
    public static LessonButtonDetails newInstance(int lessonIndex) {
        LessonButtonDetails fragment = new LessonButtonDetails();
        Bundle args = new Bundle();
        // For example, 3 is stored as "3" and read back as 3 by Integer.parseInt in onCreate.
        args.putString(LESSON_INDEX, "" + lessonIndex);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_lesson_details_button, container, false);

        // Looked up by position when the view is created. onResume and UpdateUI repeat the lookup
        // with the same index.
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);

        final ImageView image = (ImageView)view.findViewById(R.id.LessonDetailsImage);
        Picasso.with(getContext()).load(lesson.getPosterUrl()).placeholder(R.drawable.placeholder_video).into(image);

        final TextView lessonNumber = (TextView)view.findViewById(R.id.LessonDetailsNumber);
        lessonNumber.setText(lesson.getNumber());
        final TextView title = (TextView)view.findViewById(R.id.LessonDetailsTitle);
        title.setText(lesson.getTitle());
        final TextView description = (TextView)view.findViewById(R.id.LessonDetailsDescription);
        description.setText(lesson.getDescription());

        action_btn = (ImageView) view.findViewById(R.id.action_btn);
        action_container = (LinearLayout) view.findViewById(R.id.action_container);
        locked_text = (TextView) view.findViewById(R.id.locked_text);
        videoPlayer = (VideoPlayer) view.findViewById(R.id.tarkin_player);

        final View img = view.findViewById(R.id.LessonDetailsImage);
        videoPlayer.SetBounds(img);
        videoPlayer.SetFragmentManager(this.getChildFragmentManager());

        final String videoId = lesson.getId();

        action_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Si la lección no esta desbloqueada, que la desbloquee
                if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL)) {
                    // Obtener el motivo por el cual esta bloqueada
                    String reason = lesson.getLockedReason();
                    if (reason.equals("profile")) {
                        Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), new FragmentProfile(), "PROFILE");
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.lesson_locked);
                        String message = "";
                        if (reason.equals("date")) {
                            message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                        } else {
                            message = String.format(getString(R.string.lesson_locked_reason),  UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                        }
                        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        if (UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL) > 0) {
                            message = getString(R.string.lesson_locked_timer_dialog);
                        }
                        dialog.setMessage(message);
                        dialog.show();
                    }
                } else {
                    // Elimina el botón
                    action_container.setVisibility(View.GONE);

                    // Envia evento que quierio ver el video
                    Analytics.PlayVideo(videoId);

                    // Almacena info en nube para saber última vez usada clase
                    UserData.Instance().SaveLessonDate(videoId);

                    // "video" and "videoButton" go to the player and "slideshow" opens the slide
                    // viewer. Any other category only hides the container, sends the event and
                    // saves the date.
                    switch(lesson.getCategory())
                    {
                        case "video":
                        case "videoButton":
                            // Solicita el video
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
        btnFav = (ImageView)view.findViewById(R.id.button_fav);
        share_container = (LinearLayout) view.findViewById(R.id.shareContainer);

        final FragmentActivity currentActivity = getActivity();
        btnWatched.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the opposite of the current state. Only marking a lesson as watched shows
                // the interstitial and sends the analytics event.
                boolean completed = UserData.Instance().LessonCompleted(lesson.getId());
                UserData.Instance().SaveLessonCompleted(lesson.getId(), !completed);
                if (!completed) {
                    btnWatched.setImageResource(R.drawable.button_watched_on);
                    // Muestra el banner
                    Utils.ShowInterstitial(currentActivity, false);
                    Analytics.ClickViewed();
                } else {
                    btnWatched.setImageResource(R.drawable.button_watched_off);
                }
            }
        });
        btnFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean fav = false;
                // The favorite flag flips in the same way, and the icon follows the new value.
                if (!UserData.Instance().isFavorite(lesson.getId())) {
                    fav = true;
                }
                UserData.Instance().SaveFavoriteLessonPref(lesson.getId(), fav);
                if (fav) {
                    btnFav.setImageResource(R.drawable.button_fav_on);
                } else {
                    btnFav.setImageResource(R.drawable.button_fav_off);
                }
            }
        });

        final String shareText = lesson.getShareText();

        final View buttonShare = view.findViewById(R.id.btn_share);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.ClickShare();
                Utils.ShareContent(getActivity(), shareText);
            }
        });

        final View banner = view.findViewById(R.id.banner_image);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.ShowInterstitial(getActivity(), true);
                Analytics.ClickBanner(lesson.getId());
            }
        });

        // Actualiza el banner una vez, antes de iniciar el cronómetro
        percent = (TextView) view.findViewById(R.id.percent);
        timerUI = (TextView) view.findViewById(R.id.timer);
        context = getActivity();
        final View lessonBanner = view.findViewById(R.id.lesson_banner);
        // This one-off call passes the lesson banner view. The repeating loop below passes timerUI
        // instead.
        Utils.UpdateBannerUI(context, percent, lessonBanner, false);

        // Obtiene la URL de la acción
        actionUrl = lesson.getActionURL();
        actionButton = view.findViewById(R.id.lesson_button_action);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes -1 as the offer number, which HotmartBuyFragment stores and uses in its
                // purchase analytics label.
                Utils.OpenFragmentWithTag(getActivity().getSupportFragmentManager(), HotmartBuyFragment.newInstance(actionUrl, -1), "HOTMART_BUY");
            }
        });

        // A view made again stops the loop and the timer of the one before.
        if (handler != null) handler.removeCallbacks(uiRunnable);
        // Created on the main thread during onCreateView, so the runnables posted to it run where
        // they may touch views.
        handler = new Handler();
        uiRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop stops once the fragment is no longer added, or once UpdateBannerUI
                // returns false. Otherwise it posts itself again every 1000 ms.
                if (isAdded()) {
                    if (Utils.UpdateBannerUI(context, percent, timerUI, false)) {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        };
        handler.postDelayed(uiRunnable,1000);

        // The first UpdateUI runs right away, so the locked or unlocked state is correct before
        // the first timer tick.
        UpdateUI();
        // Creates a new Timer for calling the handler
        if (timer != null) timer.cancel();
        // TimerTask runs on the timer's own thread, which must not touch views, so each tick posts
        // UpdateUI to the main looper.
        timer = new Timer("lessonDetailsUI");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Gets a handler attached to the main (UI) thread and posts a Runnable to update the UI
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        // Update the UI here
                        UpdateUI();
                    }
                });
            }
        }, 0, 1000L);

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
        // Stops the ticks after detach. Because UpdateUI also checks isAdded, any tick already
        // posted does nothing.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Obtiene la clase y actualiza el botón visto o marcar favorito según esté visto o guardado en memoria
        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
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

        Analytics.LessonView(UserData.Instance().GetLessons().get(lessonIndex).getId());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both loops are stopped here. Cancelling the Timer more than once has no further effect.
        if (timer != null) timer.cancel();
        if (handler != null) handler.removeCallbacks(uiRunnable);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        this.visible = visible;

        // When this page becomes visible it is refreshed at once instead of waiting for the next
        // timer tick, which may already be cancelled.
        if (visible) {
            UpdateUI();
        }
    }

    private void UpdateUI()
    {
        // Si no se ha creado el contenedor de botones, salir
        if (action_container == null) return;
        // Returns early before the views are bound, or after the fragment is no longer added.
        if (!isAdded()) return;

        final Lesson lesson = UserData.Instance().GetLessons().get(lessonIndex);
        if (UserData.Instance().IsLessonLocked(lessonIndex, UserData.UIMode.ALL))
        {
            action_btn.setImageResource(R.drawable.icon_blocked);
            btnWatched.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            fav_container.setVisibility(View.GONE);
            share_container.setVisibility(View.GONE);
            locked_text.setVisibility(View.VISIBLE);

            // The reason here comes from UserData.GetLockedReason, while the click handler reads
            // lesson.getLockedReason().
            String reason = UserData.Instance().GetLockedReason(lessonIndex, UserData.UIMode.ALL);
            if (reason.equals("lesson")) {
                // Verifica si es la siguiente pendiente o espera a que se desbloqueen las anteriores
                if (UserData.Instance().IsLessonLockedByOtherLesson(lessonIndex, UserData.UIMode.ALL)) {
                    String message = "";
                    long remaining = UserData.Instance().GetRemainingLockTimeMillis(lessonIndex, UserData.UIMode.ALL);
                    if (remaining > 0) {
                        // Worked example: 3,725,000 ms remaining gives 5 seconds, 2 minutes and 1
                        // hour, shown as "01:02:05". Hours are not wrapped, so 100 hours shows as
                        // "100:00:00".
                        int seconds = (int) (remaining / 1000) % 60;
                        int minutes = (int) (((remaining / (1000 * 60)) % 60));
                        int hours = (int) ((remaining / (1000 * 60 * 60)));
                        String strTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                        message = String.format(getString(R.string.lesson_locked_timer), strTime);
                    } else {
                        message = String.format(getString(R.string.lesson_locked_reason), UserData.Instance().GetLessonLockedNumberByLessonIndex(lessonIndex, UserData.UIMode.ALL));
                    }
                    locked_text.setText(message);
                }
            } else if (reason.equals("profile")) {
                locked_text.setText(R.string.lesson_locked_profile);
            } else if (reason.equals("date")) {
                String message = String.format(getString(R.string.lesson_locked_date), lesson.getLockedDate());
                locked_text.setText(message);
            }
        } else {
            // Actualizar iconos
            btnWatched.setVisibility(View.VISIBLE);
            if (!actionUrl.isEmpty()) actionButton.setVisibility(View.VISIBLE);
            fav_container.setVisibility(View.VISIBLE);
            share_container.setVisibility(View.VISIBLE);
            locked_text.setVisibility(View.GONE);

            // "videoButton" and other categories leave the icon as it was.
            switch(lesson.getCategory()) {
                case "video":
                    action_btn.setImageResource(R.drawable.icon_play);
                    break;

                case "slideshow":
                    action_btn.setImageResource(R.drawable.icon_slideshow);
                    break;
            }
            // Once the lesson is unlocked the periodic refresh stops. Later refreshes come only
            // from setMenuVisibility or from a newly created view.
            if (timer != null) timer.cancel();
        }
        // This runs in both branches, so any UpdateUI call shows the container again after a tap
        // has hidden it.
        action_container.setVisibility(View.VISIBLE);
    }
}
