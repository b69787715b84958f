/*
 * Supplies one detail fragment per swipe page for the lessons of one UI mode, choosing the
 * fragment class from the lesson's category. UserData first maps each page position to a lesson
 * index, passing false where the list adapter passes true. That index is used both to read the
 * lesson and as the argument to the fragment's newInstance; only extra pages also receive the
 * mode.
 */
package com.bralezo.ecommerce.affiliates.ui.Adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.ExtraDetails;
import com.bralezo.ecommerce.affiliates.ui.LessonButtonDetails;
import com.bralezo.ecommerce.affiliates.ui.LessonDetails;
import com.bralezo.ecommerce.affiliates.ui.TextDetails;
import com.bralezo.ecommerce.affiliates.ui.WebinarDetails;

public class LessonsTabAdapter extends FragmentPagerAdapter
{
    /**
     * Selects the lesson list and is passed on to extra pages.
     */
    int uiMode;

    public LessonsTabAdapter(FragmentManager fm, int mode) {
        super(fm);
        uiMode = mode;
    }

    @Override
    public Fragment getItem(int position) {
        int index =  UserData.Instance().GetLessonIndexByUIPosition(position, false);

        Fragment f = null;
        Lesson l = UserData.Instance().GetLessonsByUIMode(uiMode).get(index);

        // A category that is not listed here leaves f null, and getItem returns that null.
        switch (l.getCategory())
        {
            case "video":
            case "slideshow":
                f =  LessonDetails.newInstance(index);
                break;
            case "videoButton":
                f =  LessonButtonDetails.newInstance(index);
                break;
            case "text":
                f =  TextDetails.newInstance(index);
                break;
            case "webinar":
                f =  WebinarDetails.newInstance(index);
                break;
            case "extra":
                f =  ExtraDetails.newInstance(index, uiMode);
                break;
        }

        return f;
    }

    @Override
    public int getCount() {
        // How many lessons are available
        // is - 1 because we don't count header
        return UserData.Instance().GetLessonsByUIMode(uiMode).size() - 1;
    }
}
