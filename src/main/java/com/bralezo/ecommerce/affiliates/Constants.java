/*
 * Collects the app's shared constants: layout and menu resource ids, the lesson config file names,
 * backend and storage locations, fragment tags and string keys. Values are compile-time constants,
 * so changing one here changes every place that names it. MainActivity reads CV_FRAGMENT and
 * PROFILE_FRAGMENT to find fragments by tag and uses the menu id to fill the navigation drawer.
 */
package com.bralezo.ecommerce.affiliates;

public class Constants {

    public static final int LAYOUT_MAIN_ACTIVITY = R.layout.activity_main;
    /**
     * Despite the LAYOUT prefix this holds a menu resource id; MainActivity passes it to
     * NavigationView.inflateMenu, which needs a menu.
     */
    public static final int LAYOUT_ACTIVITY_MAIN_MENU = R.menu.activity_main_drawer;
    public static final int LAYOUT_ACTIVITY_ATTACHMENT = R.layout.activity_attachment;
    public static final int LAYOUT_FRAGMENT_ATTACHMENT = R.layout.fragment_attachment;
    public static final int LAYOUT_GALERY_ATTACHMENT = R.layout.activity_attachment_gallery_view;

    public static final int LAYOUT_MAIN_MENU = R.layout.fragment_main_menu;
    public static final int LAYOUT_LESSONS = R.layout.fragment_lessons;
    public static final int LAYOUT_LISTVIEW_HEADER = R.layout.listview_header;
    public static final int LAYOUT_LISTVIEW_ROW_LESSON = R.layout.listview_row_lesson;
    public static final int LAYOUT_LISTVIEW_HEADER_EXTRA = R.layout.listview_header_extra;
    public static final int LAYOUT_LISTVIEW_ROW_EXTRA = R.layout.listview_row_extra;
    public static final int LAYOUT_CONTACT = R.layout.fragment_contact;
    public static final int LAYOUT_CV = R.layout.fragment_cv_binary;
    public static final int LAYOUT_PROFILE = R.layout.fragment_profile_tulibro;
    public static final int LAYOUT_WEBINAR = R.layout.fragment_webinar_details;
    public static final int LAYOUT_HOTMART_BUY = R.layout.fragment_hotmart_buy;
    public static final int LAYOUT_LESSONS_VIEWER = R.layout.fragment_lessons_viewer;
    public static final int LAYOUT_LESSON_DETAILS = R.layout.fragment_lesson_details;
    public static final int LAYOUT_LESSON_DETAILS_BUTTON = R.layout.fragment_lesson_details_button;
    public static final int LAYOUT_TEXT_DETAILS = R.layout.fragment_text_details;
    public static final int LAYOUT_EXTRA_DETAILS = R.layout.fragment_extra_details;
    public static final int LAYOUT_INTERSTITIAL_BOOK = R.layout.fragment_interstitial_book;
    public static final int LAYOUT_INTERSTITIAL_WEBINAR = R.layout.fragment_interstitial_webinar;
    public static final int LAYOUT_VIDEO_PLAYER = R.layout.videoplayer;
    public static final int LAYOUT_SUBSCRIBE = R.layout.fragment_subscribe;

    public static final String LESSONS_FILE = "config_v1.json";
    public static final String LESSONS_FILE_DEBUG = "config_dev.json";

    public static final String BACKEND_URL = "https://backend.example";
    /**
     * Also used by Log to build its tag and below to form CLOUD_STORAGE_URL, so renaming it
     * changes both.
     */
    public static final String BACKEND_APP_ID = "memoriaAgil";

    /**
     * Built once by string concatenation, with BACKEND_APP_ID appended as the last path segment.
     */
    public static final String CLOUD_STORAGE_URL = "http://storage.googleapis.com/example-bucket/hotmart/"+BACKEND_APP_ID;

    /**
     * Fragment tags for FragmentManager lookups; a fragment added with one tag is found only by
     * that same string.
     */
    public static final String CV_FRAGMENT = "CV_FRAGMENT";
    public static final String PROFILE_FRAGMENT = "PROFILE";
    public static final String INTERSTITIAL_FRAGMENT = "INTERSTITIAL";
    public static final String INTERSTITIAL_BOOK = "INTERSTITIAL_BOOK";
    public static final String INTERSTITIAL_WEBINAR = "INTERSTITIAL_WEBINAR";
    public static final String HOTMART_BUY_FRAGMENT = "HOTMART_BUY";
    public static final String LESSON_VIEWER_FRAGMENT = "LESSONS_VIEWER";

    public static final String WALLPAPER_ID = "wallpaper";
    public static final String WALLPAPER_COUNT = "wallpapercount";
    /**
     * IMAGES_FOLDER and IMAGE_FILE_FORMAT are bare names with no slash or dot, so callers must add
     * the separators.
     */
    public static final String IMAGES_FOLDER = "images";
    public static final String IMAGE_FILE_FORMAT = "jpg";

    public static final String WEBINAR_ID = "webinarId";
    public static final String WEBINAR_SCHEDULES = "webinarSchedules";
    public static final String HOTMART_BUY_URL = "hotmartBuyUrl";
    public static final String TIME_BETWEEN_INTERSTITIAL = "timeBetweenInterstitial";
    public static final String SUBSCRIBE_VIDEO_ID = "subscribeVideoId";
}
