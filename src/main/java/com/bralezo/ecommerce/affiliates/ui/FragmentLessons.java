package com.bralezo.ecommerce.affiliates.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.ui.Adapters.LessonsListAdapter;

/**
 * Lesson list of one UI mode (UserData.UIMode: 0 all lessons, 1 extra lessons), one row per entry
 * of that mode's list, header included.
 */
public class FragmentLessons extends Fragment {
    private static final String UIMODE = "uiMode";

    private int uiMode = 0;

    public static FragmentLessons newInstance(int mode) {
        FragmentLessons fragment = new FragmentLessons();
        Bundle args = new Bundle();
        args.putInt(UIMODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uiMode = getArguments().getInt(UIMODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(Constants.LAYOUT_LESSONS, container, false);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.lessons_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter casts its context to AppCompatActivity on row clicks, so it gets the activity.
        list.setAdapter(new LessonsListAdapter(getActivity(), uiMode));

        return view;
    }
}
