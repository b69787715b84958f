package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.ui.Adapters.LessonsTabAdapter;

/**
 * Pages through the lessons of one UI mode, starting at the lesson clicked in the list.
 */
public class FragmentLessonsViewer extends Fragment {
    private static final String LESSON_INDEX = "lessonIndex";
    private static final String UIMODE = "uiMode";

    private int lessonIndex = 0;
    private int uiMode = 0;

    /**
     * index is what the list passes for a row: GetLessonIndexByUIPosition(row, true), i.e. row - 1.
     */
    public static FragmentLessonsViewer newInstance(int index, int mode) {
        FragmentLessonsViewer fragment = new FragmentLessonsViewer();
        Bundle args = new Bundle();
        args.putInt(LESSON_INDEX, index);
        args.putInt(UIMODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            lessonIndex = getArguments().getInt(LESSON_INDEX);
            uiMode = getArguments().getInt(UIMODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_LESSONS_VIEWER, container, false);

        ViewPager pager = (ViewPager) view.findViewById(R.id.lessons_pager);
        pager.setAdapter(new LessonsTabAdapter(getChildFragmentManager(), uiMode));
        // Row r of the list shows list entry r and passes r - 1 here; page p shows list entry
        // p + 1, so the clicked lesson is page r - 1, which is lessonIndex itself.
        pager.setCurrentItem(lessonIndex);

        return view;
    }
}
