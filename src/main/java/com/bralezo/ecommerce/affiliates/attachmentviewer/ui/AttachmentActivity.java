/*
 * Shows the MediaAttachment list handed over in an Intent as swipeable pages, one image per page.
 * startActivity packs the list as a Serializable extra, and onCreate reads it back into
 * attachments and gives the pager a FragmentStatePagerAdapter. That adapter's getItem builds an
 * AttachmentFragment from the attachment's URL alone. Each fragment keeps the URL in its arguments
 * and loads it into its ImageView with Picasso once its view exists.
 */
package com.bralezo.ecommerce.affiliates.attachmentviewer.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Constants;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;

import java.util.ArrayList;

/**
 * Pages through a list of image attachments (lesson slides, wallpapers), one page per attachment.
 */
public class AttachmentActivity extends AppCompatActivity {

    public static final String EXTRA_ATTACHMENTS = "attachments";

    private ArrayList<MediaAttachment> attachments;

    /**
     * ArrayList and MediaAttachment are both Serializable, so the list goes through putExtra's
     * Serializable overload and comes back whole in onCreate.
     */
    public static void startActivity(Context context, ArrayList<MediaAttachment> attachments) {
        Intent intent = new Intent(context, AttachmentActivity.class);
        intent.putExtra(EXTRA_ATTACHMENTS, attachments);
        context.startActivity(intent);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager comes from LAYOUT_GALERY_ATTACHMENT, included by this layout.
        setContentView(Constants.LAYOUT_ACTIVITY_ATTACHMENT);

        // The cast is unchecked because getSerializableExtra returns a plain Serializable, here
        // the list that startActivity put under EXTRA_ATTACHMENTS.
        attachments = (ArrayList<MediaAttachment>) getIntent().getSerializableExtra(EXTRA_ATTACHMENTS);

        ViewPager pager = (ViewPager) findViewById(R.id.attachment_pager);
        // The state adapter lets pages far from the current one be destroyed and rebuilt on
        // demand, so getItem may be called more than once for the same position.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return AttachmentFragment.newInstance(attachments.get(position).getUrl());
            }

            @Override
            public int getCount() {
                return attachments.size();
            }
        });
    }

    /**
     * One page: the attachment's image, loaded with Picasso.
     */
    public static class AttachmentFragment extends Fragment {
        private static final String URL = "url";

        /**
         * The URL travels in the arguments bundle rather than in a field, because the framework
         * recreates fragments through their no-argument constructor and restores only their
         * arguments.
         */
        public static AttachmentFragment newInstance(String url) {
            AttachmentFragment fragment = new AttachmentFragment();
            Bundle args = new Bundle();
            args.putString(URL, url);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(Constants.LAYOUT_FRAGMENT_ATTACHMENT, container, false);
            ImageView image = (ImageView) view.findViewById(R.id.attachment_image);
            // Picasso fetches and decodes the image in the background and sets it on the ImageView
            // when it is ready, so the view is returned before the image shows.
            Picasso.with(getContext()).load(getArguments().getString(URL)).into(image);
            return view;
        }
    }
}
