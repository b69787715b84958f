package com.bralezo.ecommerce.affiliates;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.CVFragment;
import com.bralezo.ecommerce.affiliates.ui.FragmentMainMenu;

/**
 * The main screen's frame: toolbar, navigation drawer and the main menu in R.id.container. On the
 * first session the CV screen is put over the menu, on the back stack, so closing it brings the
 * menu back.
 */
public class BaseActivity extends AppCompatActivity
{
    protected NavigationView navigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(Constants.LAYOUT_MAIN_ACTIVITY);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FragmentMainMenu()).commit();

            if (UserData.Instance().FirstSession())
            {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new CVFragment(), Constants.CV_FRAGMENT).addToBackStack(null).commit();
            }
        }
    }
}
