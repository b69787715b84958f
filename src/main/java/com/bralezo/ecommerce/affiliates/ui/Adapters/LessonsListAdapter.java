/*
 * Feeds a RecyclerView with the lesson list that UserData returns for one UI mode, and reads that
 * singleton on every count, type lookup and bind instead of keeping its own copy. getItemViewType
 * turns a lesson's category string into an id through UserData. onCreateViewHolder and
 * onBindViewHolder turn the id back into the category to pick a header, lesson-row or extra-row
 * layout and fill it. Bound holders remember their adapter position so that a tap can map it to a
 * lesson index, swap FragmentLessonsViewer into R.id.container on the back stack, open the lesson
 * tutorial until it is completed, and request an interstitial.
 */
package com.bralezo.ecommerce.affiliates.ui.Adapters;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.TutorialManager;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.model.Lesson;
import com.bralezo.ecommerce.affiliates.model.UserData;
import com.bralezo.ecommerce.affiliates.ui.FragmentLessonsViewer;

public class LessonsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Must be an AppCompatActivity, because both row holders receive it and cast it to one on
     * click, to reach the support fragment manager and to show the interstitial.
     */
    Context context;
    /**
     * Selects which lesson list UserData returns, picks the header layout, and is passed to
     * FragmentLessonsViewer on a tap.
     */
    int uiMode;

    /**
     * Each adapter inflates with the inflater of the context it was constructed with.
     */
    private LayoutInflater inflater=null;
    /**
     * Carries no bound data; onBindViewHolder does nothing for header rows.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View view)
        {
            super(view);
        }
    }

    /**
     * Row for video, slideshow, text and videoButton lessons; the whole row view is the click
     * target.
     */
    private class RowLessonHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        /**
         * Adapter position stored by SetupRowLesson; it stays 0 until the holder is bound, and
         * UserData turns it into a lesson index on click.
         */
        public int position;

        Context context;

        public RowLessonHolder(View view, Context c) {
            super(view);
            position = 0;
            context = c;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The list passes true when mapping a UI position to a lesson index, while
            // LessonsTabAdapter passes false for the same lookup.
            int realIndex = UserData.Instance().GetLessonIndexByUIPosition(position, true);

            FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.container, FragmentLessonsViewer.newInstance(realIndex, uiMode), "LESSONS_VIEWER").addToBackStack(null).commit();
            // Running the transaction at once means the viewer is already attached when
            // TutorialManager.Open uses the same manager.
            fm.executePendingTransactions();

            // The tutorial is keyed by its layout resource id turned into a string, so it opens on
            // every tap until UserData records that key as completed.
            if (!UserData.Instance().TutorialCompleted(String.valueOf(R.layout.lesson_tutorial))) {
                TutorialManager.Open(fm, R.layout.lesson_tutorial);

            }

            Utils.ShowInterstitial((AppCompatActivity) context, false);
        }
    }

    /**
     * Row for extra and webinar entries; its click path matches RowLessonHolder's, but its
     * position is set directly in onBindViewHolder.
     */
    private class RowExtraHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public int position;

        Context context;

        public RowExtraHolder(View view, Context c) {
            super(view);
            position = 0;
            context = c;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = UserData.Instance().GetLessonIndexByUIPosition(position, true);

            FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            fm.beginTransaction().replace(R.id.container, FragmentLessonsViewer.newInstance(index, uiMode), "LESSONS_VIEWER").addToBackStack(null).commit();
            fm.executePendingTransactions();

            if (!UserData.Instance().TutorialCompleted(String.valueOf(R.layout.lesson_tutorial))) {
                TutorialManager.Open(fm, R.layout.lesson_tutorial);
            }

            Utils.ShowInterstitial((AppCompatActivity) context, false);
        }
    }

    /**
     * Caches the system LayoutInflater from c, so c must already be a usable Context when the
     * adapter is built.
     */
    public LessonsListAdapter(Context c, int mode) {
        context = c;
        uiMode = mode;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rows that share a category share a view type and therefore recycled holders; for example,
     * every "video" lesson returns the one id UserData maps to "video".
     */
    @Override
    public int getItemViewType(int position) {
        String catStr = UserData.Instance().GetLessonsByUIMode(uiMode).get(position).getCategory();
        return UserData.Instance().GetIdFromCategory(catStr);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        // Turns the type id back into its category string; a category not handled below logs an
        // error and leaves vh null.
        String cat = UserData.Instance().GetCategoryFromId(viewType);

        switch (cat)
        {
            case "header":
                // UIMode.ALL uses the plain header layout; every other mode uses the extra header
                // layout.
                if (uiMode == UserData.UIMode.ALL)
                {
                    // Inflated with a null parent, so the RecyclerView does not apply layout
                    // params from the XML root.
                    View v = inflater.inflate(R.layout.listview_header, null);
                    vh = new HeaderViewHolder(v);
                }
                else
                {
                    View v = inflater.inflate(R.layout.listview_header_extra, null);
                    vh = new HeaderViewHolder(v);
                }
                break;
            case "video":
            case "slideshow":
            case "text":
            case "videoButton":
            {
                View v = inflater.inflate(R.layout.listview_row_lesson, null);
                vh = new RowLessonHolder(v, context);
                break;
            }
            case "extra":
            case "webinar":
            {
                View v = inflater.inflate(R.layout.listview_row_extra, null);
                vh = new RowExtraHolder(v, context);
                break;
            }
            default:
                Log.Error("Invalid Category");
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Looks up the lesson by raw adapter position in the mode's list, the same list that
        // getItemCount sizes.
        Lesson l = UserData.Instance().GetLessonsByUIMode(uiMode).get(position);
        // Switches on the holder's view type rather than on the lesson's category; the two agree
        // because getItemViewType derives the type from that category.
        String cat = UserData.Instance().GetCategoryFromId(holder.getItemViewType());

        switch (cat) {
            case "header":
            {
                break;
            }
            case "video":
            case "videoButton":
            {
                RowLessonHolder vh = (RowLessonHolder) holder;
                ImageView video_action_btn = (ImageView) vh.itemView.findViewById(R.id.action_btn);
                // Lock state is asked by adapter position and mode, not by lesson id. Locked rows
                // show the blocked icon and the others show the play icon.
                if (UserData.Instance().IsLessonLocked(position, uiMode))
                {
                    video_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else
                {
                    video_action_btn.setImageResource(R.drawable.icon_play);
                }
                SetupRowLesson(holder, l, position);
                break;
            }
            case "slideshow":
            {
                RowLessonHolder rtl = (RowLessonHolder) holder;
                ImageView slide_action_btn = (ImageView) rtl.itemView.findViewById(R.id.action_btn);
                if (UserData.Instance().IsLessonLocked(position, uiMode))
                {
                    slide_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else
                {
                    slide_action_btn.setImageResource(R.drawable.icon_play);
                }
                SetupRowLesson(holder, l, position);
                break;
            }
            case "text":
            {
                RowLessonHolder vh = (RowLessonHolder) holder;
                ImageView text_action_btn = (ImageView) vh.itemView.findViewById(R.id.action_btn);
                // Reset to VISIBLE first because a recycled holder may have been set to GONE by an
                // earlier unlocked text row.
                text_action_btn.setVisibility(View.VISIBLE);
                if (UserData.Instance().IsLessonLocked(position, uiMode))
                {
                    text_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else
                {
                    // Unlocked text lessons hide the action button instead of showing a play icon.
                    text_action_btn.setVisibility(View.GONE);
                }
                SetupRowLesson(holder, l, position);
                break;
            }
            case "extra":
            case "webinar":
            {
                RowExtraHolder rte = (RowExtraHolder) holder;
                // Stored here because extra rows skip SetupRowLesson, which is where lesson rows
                // get their position.
                rte.position = position;
                TextView title = (TextView) rte.itemView.findViewById(R.id.title);
                title.setText(l.getTitle());

                ImageView bannerImg = (ImageView) rte.itemView.findViewById(R.id.bannerImg);
                // Picasso shows the extra placeholder while the banner loads into the possibly
                // recycled view.
                Picasso.with(context)
                        .load(l.getBannerUrl())
                        .placeholder(R.drawable.placeholder_extra)
                        .into(bannerImg);

                ImageView extra_action_btn = (ImageView) rte.itemView.findViewById(R.id.action_btn);
                if (UserData.Instance().IsLessonLocked(position, uiMode))
                {
                    extra_action_btn.setImageResource(R.drawable.icon_blocked);
                }
                else
                {
                    extra_action_btn.setImageResource(R.drawable.icon_play);
                }
                break;
            }
        }
    }

    @Override
    public final int getItemCount() {
        // Counts every entry for the mode, the header included; LessonsTabAdapter subtracts it.
        return UserData.Instance().GetLessonsByUIMode(uiMode).size();
    }

    /**
     * Fills the views that all lesson rows share. It stores the position for the click handler,
     * sets the title and number, loads the thumbnail, and sets the watched and favorite icons. The
     * holder passed in must be a RowLessonHolder, or the cast throws.
     */
    private void SetupRowLesson(RecyclerView.ViewHolder holder, Lesson l, int position)
    {
        RowLessonHolder rtl = (RowLessonHolder) holder;
        rtl.position = position;
        TextView title = (TextView) rtl.itemView.findViewById(R.id.title);
        title.setText(l.getTitle());

        TextView subtitle = (TextView) rtl.itemView.findViewById(R.id.LessonDetailsNumber);
        subtitle.setText(l.getNumber());

        ImageView thumb = (ImageView) rtl.itemView.findViewById(R.id.thumbnail);
        Picasso.with(context)
                .load(l.getThumbUrl())
                .placeholder(R.drawable.placeholder_video_thumbnail)
                .into(thumb);

        ImageView watched = (ImageView) rtl.itemView.findViewById(R.id.lesson_watched);

        // Completion and favorite state are looked up by lesson id, unlike lock state, which uses
        // the position.
        if (UserData.Instance().LessonCompleted(l.getId()))
        {
            watched.setImageResource(R.mipmap.watched_on);
        }
        else
        {
            watched.setImageResource(R.mipmap.watched_off);
        }
        ImageView fav = (ImageView) rtl.itemView.findViewById(R.id.lesson_fav);
        if (UserData.Instance().isFavorite(l.getId()))
        {
            fav.setImageResource(R.mipmap.fav_on);
        }
        else
        {
            fav.setImageResource(R.mipmap.fav_off);
        }

    }
}
