/*
 * Main screen activity that hosts the navigation drawer and swaps content fragments into
 * R.id.container. It registers itself as the UserData callback in onCreate; when data retrieval
 * completes, RetrieveDataCompleted moves to the UI thread, may open the profile form, shows the
 * main banner and starts a one-second refresh loop that onDestroy stops. Notifications are cleared
 * on create and scheduled again in onStop.
 */
package com.bralezo.ecommerce.affiliates;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.attachmentviewer.ui.AttachmentActivity;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.CVFragment;
import com.bralezo.ecommerce.affiliates.ui.FragmentContact;
import com.bralezo.ecommerce.affiliates.ui.FragmentDisplayAndAction;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessons;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;
import com.bralezo.ecommerce.affiliates.ui.FragmentProfile;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, UserData.Callback {

    /**
     * handler and bannerRunnable are replaced on each successful retrieval and read by onDestroy
     * to stop the banner loop.
     */
    Handler handler = null;
    Runnable bannerRunnable = null;
    Context context = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate so the UserData singleton already has this activity as its
        // callback when the base setup runs.
        UserData.Instance().Init(this, this);

        super.onCreate(savedInstanceState);

        context = this;

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.inflateMenu(Constants.LAYOUT_ACTIVITY_MAIN_MENU);
        navigationView.setNavigationItemSelectedListener(this);

        Notification.cancelNotifications(this); // Limpa notificações ao ligar/criar o app
        UserData.Instance().DeleteAllNotifications(this);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        FragmentManager fragmentManager = getSupportFragmentManager();

        switch(id)
        {
            case R.id.home:
                // Home clears the whole back stack before opening a fresh main menu, so Back from
                // it does not return to earlier screens.
                Utils.PopBackAllFragments(fragmentManager);
                Utils.OpenFragment(fragmentManager, new FragmentMainMenu());
                break;
            case R.id.extra_lessons:
                Utils.OpenFragment(fragmentManager, FragmentLessons.newInstance(UserData.UIMode.EXTRA));
                break;
            case R.id.user_profile_settings:
                Utils.OpenFragmentWithTag(fragmentManager, new FragmentProfile(), Constants.PROFILE_FRAGMENT);
                break;
            case R.id.exclusive_content:
                Utils.OpenFragmentWithTag(getSupportFragmentManager(),
                        FragmentDisplayAndAction.newInstance(Constants.LAYOUT_INTERSTITIAL_BOOK, UserData.Instance().GetConfigOptionString("bookUrl")),
                        Constants.INTERSTITIAL_BOOK);
                break;
            case R.id.contact_us:
                // Added to the back stack so Back returns to the previous screen;
                // executePendingTransactions applies the replace immediately instead of on a later
                // pass.
                fragmentManager.beginTransaction().replace(R.id.container, new FragmentContact()).addToBackStack(null).commit();
                fragmentManager.executePendingTransactions();
                break;
            case R.id.rate_us:
                Utils.RateApp(this, getPackageName());
                break;
            case R.id.share:
                Utils.ShareContent(this, getString(R.string.share_app));
                break;
            case R.id.wallpapers:
                ArrayList<MediaAttachment> attachments = UserData.Instance().GetWallpapers();
                AttachmentActivity.startActivity(this, attachments);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Unchecks the item so no drawer entry stays highlighted; returning true marks the
        // selection as handled.
        item.setChecked(false);

        return true;
    }

    @Override
    public void onResume() {

        super.onResume();


        if( UserData.Instance().RetrieveLessonsCompleted() )
            UpdateUI();
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Scheduling happens each time the activity leaves the foreground, after onCreate's
        // clearing.
        UserData.Instance().CreateNotifications(this);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Stops any pending banner refresh so the runnable does not touch views of a destroyed
        // activity.
        if (handler != null) handler.removeCallbacks(bannerRunnable);
    }

    @Override
    public void RetrieveDataCompleted(boolean result) {

        if( result ) {

            // Fragment and view changes must happen on the main thread; runOnUiThread runs the
            // block there, immediately if already on it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean bShowProfile = true ;

                    {
                        CVFragment cvFragment = (CVFragment) getSupportFragmentManager().findFragmentByTag(Constants.CV_FRAGMENT);
                        if (cvFragment != null && cvFragment.isVisible())
                            bShowProfile = false; // Aguarda o cv ser preenchido primeiro
                    }

                    if( bShowProfile ) {
                        // The profile form opens only when the CV screen is not showing and the
                        // stored profile is not complete.
                        if (! UserData.Instance().getProfile().Completed()) {

                            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentProfile(), Constants.PROFILE_FRAGMENT).addToBackStack(null).commit();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                    }

                    final View mBanner = findViewById(R.id.main_banner);
                    final TextView percentTextView = (TextView) mBanner.findViewById(R.id.percent);

                    // The first refresh runs now so the banner appears up to date; the loop below
                    // repeats it each second.
                    Utils.UpdateBannerUI(context, percentTextView, mBanner, true);
                    mBanner.setVisibility(View.VISIBLE);

                    // A loop from an earlier retrieval is stopped before the new one starts.
                    if (handler != null) handler.removeCallbacks(bannerRunnable);
                    // Created inside the UI-thread block, so it binds to the main looper and every
                    // posted run also executes on the UI thread.
                    handler = new Handler();
                    bannerRunnable = new Runnable() {

                        @Override
                        public void run() {

                            // Reschedules itself every 1000 ms for as long as UpdateBannerUI
                            // returns true. The first false, or onDestroy, stops the loop for good.
                            if( Utils.UpdateBannerUI(context, percentTextView, mBanner, true) ) {

                                handler.postDelayed(this, 1000);
                            }
                        }
                    };

                    handler.postDelayed(bannerRunnable, 1000);
                }
            });
        }
    }

    private void UpdateUI() {
    }
}
