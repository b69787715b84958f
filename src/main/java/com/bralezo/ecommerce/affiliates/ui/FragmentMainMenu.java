/*
 * Shows the main menu with lesson progress, the number of users online, a start button and a
 * banner. If UserData has not finished loading lessons, the fragment registers itself as a
 * callback and fills the screen when RetrieveDataCompleted reports success. Otherwise it fills the
 * screen on resume. UpdateUI fills the views on the UI thread and starts a one-second loop that
 * refreshes the banner until Utils.UpdateBannerUI returns false or the fragment is detached.
 * onDestroy removes the pending banner callback.
 */
package com.bralezo.ecommerce.affiliates.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.Analytics;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.UserData;

public class FragmentMainMenu extends Fragment implements UserData.Callback{

    /**
     * The handler and runnable are kept so onDestroy can remove the pending banner refresh. The
     * context is captured in onCreateView for later banner updates.
     */
    Handler handler = null;
    Runnable bannerRunnable = null;
    Context context = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        context = getActivity();

        getActivity().findViewById(R.id.toolbar2).setVisibility(View.VISIBLE);
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // getView() returns null until onCreateView has returned, so the screen actually fills
        // either through onResume, once the view exists, or through the callback.
        if(!UserData.Instance().RetrieveLessonsCompleted()){
            UserData.Instance().AddCallback(this);
        }else{
            UpdateUI();
        }

        view.findViewById(R.id.mainmenu_button_begin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.OpenFragment(getActivity().getSupportFragmentManager(), FragmentLessons.newInstance(UserData.UIMode.ALL));
            }
        });

        view.findViewById(R.id.banner_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Utils.ShowInterstitial(getActivity(), true);
                Analytics.ClickBanner("MainMenu");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(UserData.Instance().RetrieveLessonsCompleted()){
            UpdateUI();
        }
    }

    @Override
    public void RetrieveDataCompleted(boolean success) {
        // The callback can arrive after the fragment has detached. The getActivity() check skips
        // the update then, because UpdateUI calls getActivity() directly.
        if(success && getActivity() != null){UpdateUI();}
    }

    private void UpdateUI(){
        // runOnUiThread runs the block at once when already on the UI thread and otherwise posts
        // it, so callbacks from other threads can touch views.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                final View view = getView();
                if(view != null) {
                    int maxLessons = UserData.Instance().GetLessonsCount();
                    int completedLessons = UserData.Instance().GetCompletedLessonsCount();

                    view.findViewById(R.id.mainmenu_title).setVisibility(View.VISIBLE);
                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.mainmenu_progressbar_bar);
                    // The max is set before the progress so the progress falls inside the new
                    // range. For example, 3 of 10 lessons fills the bar to 30% and the text reads
                    // "3/10".
                    progressBar.setMax(maxLessons);
                    progressBar.setProgress(completedLessons);
                    progressBar.setVisibility(View.VISIBLE);
                    TextView progressBarText = (TextView) view.findViewById(R.id.mainmenu_progressbar_text);
                    progressBarText.setText(completedLessons + "/" + maxLessons);
                    progressBarText.setVisibility(View.VISIBLE);
                    TextView online_value =(TextView) view.findViewById(R.id.mainmenu_online_value);
                    // The empty-string concatenation turns the count into text, because setText
                    // with a bare int would treat it as a string resource id.
                    online_value.setText(""+ UserData.Instance().GetNumberOfUsersOnline());
                    view.findViewById(R.id.mainmenu_progressbar_description).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.mainmenu_message).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.mainmenu_button_begin).setVisibility(View.VISIBLE);

                    final View bannerView = view.findViewById(R.id.mainmenu_bannerview);
                    final TextView percent = (TextView) bannerView.findViewById(R.id.percent);
                    Utils.UpdateBannerUI(context, percent, bannerView, false);
                    bannerView.setVisibility(View.VISIBLE);

                    // Refresh the banner every second while it reports it is still active
                    handler = new Handler();
                    bannerRunnable = new Runnable(){
                        public void run() {
                            // The runnable reposts itself every 1000 ms only while the fragment is
                            // added and UpdateBannerUI returns true. The first false result ends
                            // the loop.
                            if(isAdded() && Utils.UpdateBannerUI(context, percent, bannerView, false)){
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };
                    handler.postDelayed(bannerRunnable, 1000);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // handler stays null when UpdateUI never reached a non-null view, so there is nothing to
        // remove.
        if(handler != null){
            handler.removeCallbacks(bannerRunnable);
        }
    }
}
