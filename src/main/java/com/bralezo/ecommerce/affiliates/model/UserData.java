/*
 * Keeps one shared, in-memory copy of the affiliate app's lesson catalogue, remote config options
 * and the user's per-lesson progress, and persists progress through Utils. Init loads the saved
 * completed, favourite, tutorial and view-date lists, then starts a timer that polls the back end
 * every two seconds until lessons and options arrive; each attempt reports to the registered
 * callbacks. Lesson views feed the lock checks, which unlock a lesson a set time after its
 * prerequisite lesson was first viewed. CreateNotifications turns date, lesson and webinar locks
 * into alarms and stores the alarm count that DeleteAllNotifications later reads.
 */
package com.bralezo.ecommerce.affiliates.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.bralezo.ecommerce.affiliates.Log;
import com.bralezo.ecommerce.affiliates.Notification;
import com.bralezo.ecommerce.affiliates.R;
import com.bralezo.ecommerce.affiliates.Utils;
import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;
import com.bralezo.ecommerce.affiliates.backend.BackEndApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reached through Instance(); Init must run before any method that reads the saved lists, the
 * activity or the config options, since those fields stay null until then.
 */
public class UserData
{
	/**
	 * Runs on the timer's own thread, not the UI thread, so RetrieveData can block on the network
	 * call.
	 */
	class LessonDataTimer extends TimerTask
	{
        public void run()
        {
        	RetrieveData();
        }
	}
	
	public interface Callback
	{
		/**
		 * Called once per polling attempt, so a listener may see several false results before a
		 * single true one.
		 */
		void RetrieveDataCompleted(boolean success);
	}
	
	/**
	 * Set to the current time on the first Init.
	 */
	public long lastInterstitialDisplayed;
	
	public static final String WEBINAR_SUBSCRIBED = "webinar_subscribed";
	private static final String LESSON_VIDEO_DATES = "videoDates";
	private static final String NUM_NOTIFICATIONS = "num_notifications";
	
    private static final String FIRST_SESSION = "firstSession";
    private static final String COMPLETED_LESSONS = "completedLessons";
    private static final String FAVORITE_LESSONS = "favoriteLessons";
    private static final String COMPLETED_TUTORIALS = "completedTutorials";
	
	/**
	 * Created lazily by Instance() and shared by every caller afterwards.
	 */
	private static UserData instance = null;
	
	public static class UIMode
	{
		public static final int ALL = 0;
		public static final int EXTRA = 1;
	}
	
	private Activity activity;
	private UserProfile profile;
	private ArrayList<Lesson> lessons = null;
	private ArrayList<Lesson> extra = null;
	private UserOffers offers;
	/**
	 * Maps a lesson id to the epoch milliseconds when it was first viewed; it is the start point
	 * for every lesson-to-lesson lock timer.
	 */
	private JSONObject lessonsViewDate;
	private JSONArray completedLessons;
	private JSONArray completedTutorials;
	private JSONArray favoriteLessons;
	/**
	 * Starts at 0 and is only counted up once fetched lessons are matched against the saved
	 * completed list, so it reads 0 before the first successful retrieval.
	 */
	private int completedLessonsCount = 0;
	private Timer retrieveLessonsTimer;
	private ArrayList<Callback> callbacks = null;
	private int usersOnline;
	
	private JSONObject configOptions;	
	
	private UserData()
	{
		lessons = new ArrayList<Lesson>();
		extra = new ArrayList<Lesson>();
		callbacks = new ArrayList<Callback>();
		offers = new UserOffers();
	}
	
	/**
	 * Full setup runs only while the lesson list is empty, which is the first call; later calls
	 * only swap the activity and re-roll the online count, and their callback is not added, so
	 * later listeners must use AddCallback.
	 */
	public void Init(Callback callback, Activity activity)
	{
		this.activity = activity;
		if (lessons.size() == 0)
		{
			lastInterstitialDisplayed = System.currentTimeMillis();
			profile = new UserProfile(activity);
			callbacks.add(callback);
			// Because of these placeholders both lists hold one extra entry, which
			// RetrieveLessonsCompleted and GetLessonsCount rely on.
			lessons.add(new Lesson()); // so we know if the Json was already parsed
			extra.add(new Lesson()); // so we know if the Json was already parsed
			configOptions = new JSONObject();
			lessonsViewDate = new JSONObject();
			completedLessons = Utils.RetrieveSavedData(COMPLETED_LESSONS, activity);
			favoriteLessons = Utils.RetrieveSavedData(FAVORITE_LESSONS, activity);
			completedTutorials = Utils.RetrieveSavedData(COMPLETED_TUTORIALS, activity);
			lessonsViewDate = Utils.RetrieveSavedDataObject(LESSON_VIDEO_DATES, activity);
			retrieveLessonsTimer = new Timer("lessonDataTimer");
			// First run is immediate, then every 2000 ms until RetrieveData cancels the timer
			// after a success.
			retrieveLessonsTimer.schedule(new LessonDataTimer(), 0, 2000);
		}
		
		// A random base between 600 and 899 that GetNumberOfUsersOnline adds jitter to.
		usersOnline  = (new Random()).nextInt(300)+600;
	}
	
	public boolean LessonExists(String lessonId)
	{
		boolean result = false;
		for (int i = 0; i < lessons.size(); i++)
		{
			Lesson lesson = lessons.get(i);
			if (lesson.getId().equals(lessonId))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public void AddCallback(Callback callback)
	{
		callbacks.add(callback);
	}
	
	public ArrayList<Lesson> GetLessons()
	{
		return lessons;
	}
	
	public ArrayList<Lesson> GetExtra()
	{
		return extra;
	}
	
	public UserOffers GetOffers()
	{
		return offers;
	}
	
	/**
	 * Any mode other than ALL or EXTRA returns null, which the public lock checks hand on to their
	 * private helpers.
	 */
	public ArrayList<Lesson> GetLessonsByUIMode(int mode)
	{
		ArrayList<Lesson> result = null;
		
		switch (mode)
		{
		case UIMode.ALL:
			result = GetLessons();
			break;
			
		case UIMode.EXTRA:
			result = GetExtra();
			break;
		}
		
		return result;
	}	
	
	public int GetLessonIndexByUIPosition(int position, boolean hasHeader)
	{
		// Example: position 3 gives index 2 with a header and 4 without one.
		return ((hasHeader) ? position-1 : position+1);
	}
	
	public boolean TutorialCompleted(String tutorialId)
	{
		return Utils.JSONArrayHasEntry(completedTutorials, tutorialId);
	}
	
	public void SaveTutorialCompleted(String tutorialId)
	{ 
		completedTutorials.put(tutorialId);
		Utils.SaveUserData(COMPLETED_TUTORIALS, completedTutorials.toString(), activity);
	}
	
	public boolean LessonCompleted(String videoId)
	{
		return Utils.JSONArrayHasEntry(completedLessons, videoId);
	}
	
	/**
	 * A completion also stamps the lesson's first view date, which can start timers for lessons
	 * locked behind it.
	 */
	public void SaveLessonCompleted(String videoId, Boolean completed)
	{
		if (completed) {
			completedLessons.put(videoId);
			completedLessonsCount++;
			SaveLessonDate(videoId);
		}
		else {
			int index = Utils.GetIndexFromJSONArrayEntry(completedLessons, videoId);
			completedLessons.remove(index);
			completedLessonsCount--;
		}
		
		Utils.SaveUserData(COMPLETED_LESSONS, completedLessons.toString(), activity);
	}
	
	public boolean isFavorite(String videoId)
	{
		return Utils.JSONArrayHasEntry(favoriteLessons, videoId);
	}
	
	public void SaveFavoriteLessonPref(String videoId, boolean isFavorite)
	{
		if (isFavorite) {
			favoriteLessons.put(videoId);
		}
		else {
			int index = Utils.GetIndexFromJSONArrayEntry(favoriteLessons, videoId);
			favoriteLessons.remove(index);
		}
		
		Utils.SaveUserData(FAVORITE_LESSONS, favoriteLessons.toString(), activity);
	}
	
	/**
	 * Alarm ids come from a counter shared by date and lesson locks, except two fixed webinar
	 * lesson ids and the fixed ids for the subscribed webinar; only the counter is saved.
	 */
	public void CreateNotifications(Activity context)
	{
		int count = 0;
		
		for (int i = 0; i < lessons.size(); i++) {
			Lesson lesson = lessons.get(i);
			String reason = lesson.getLockedReason();
			
			// Lessons locked for a "profile" reason never get an alarm.
			if (!reason.equals("profile"))
			{
				if (reason.equals("date"))
				{
					TimeZone tmz = TimeZone.getDefault();
					// The default zone is switched to UTC while the lock date is parsed, so the
					// date string is read as UTC; it is restored in the catch and again
					// afterwards.
					TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
					Calendar c = Calendar.getInstance();
					Calendar tmpC = Calendar.getInstance();
					
					SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.ENGLISH);
					try {
						Date date = dateFormat.parse(lesson.getLockedDate());				
						tmpC.setTime(date);
						
						long dif = tmpC.getTimeInMillis() - c.getTimeInMillis();
						// Lock dates already in the past are skipped.
						if( dif > 0) {
							int notificationId;
							if (lesson.getId().equals("webinar01")) {
								notificationId = 778;
							}
							else if (lesson.getId().equals("webinar02")) {
								notificationId = 779;
							}
							else {
								notificationId = count;
								count++;
							}
							
							// The delay is passed as long milliseconds, so lock dates months ahead
							// keep their time.
							Notification.setAlarm(context, dif, notificationId);
						}
					}
					catch(Exception e) {
						TimeZone.setDefault(tmz);
					}
					
					TimeZone.setDefault(tmz);
				}
				else if (reason.equals("lesson"))
				{
					String lessonLockId = lesson.getLessonLockId();
					if (!lessonLockId.isEmpty() && lessonsViewDate.has(lessonLockId) ) 
					{ 						
						Long lastViewdDate =  GetVideoDateTime(lessonLockId);
						
						if (lastViewdDate != -1) {
							long now = (new Date()).getTime();
							
							// Remaining wait equals lock time minus time since the prerequisite
							// was first viewed; for a one-day lock viewed 20 hours ago this is 4
							// hours.
							long delta = (lesson.getLessonLockTime()) - (now - lastViewdDate);
							if (delta >= 0) {
								Notification.setAlarm(context, delta, count);
								count++;
							}
						}
					}
				}
			}
		}
		
		// DeleteAllNotifications reads this count back later.
		Utils.SaveUserData(NUM_NOTIFICATIONS, count+"", context);
		
		// The stored value is a millisecond timestamp; an empty string means no subscription.
		String webinarDate = Utils.ReadPreferences(WEBINAR_SUBSCRIBED, context);
		if (!webinarDate.isEmpty()) {
			Calendar c = Calendar.getInstance();
			Calendar tmpC = Calendar.getInstance();
			tmpC.setTimeInMillis( Long.parseLong(webinarDate));
			
			if(c.getTimeInMillis() < tmpC.getTimeInMillis() ) 
			{
				long dif = tmpC.getTimeInMillis() - c.getTimeInMillis();
				
				// Alarms are set at the start time, then 15 minutes before, then 60 minutes before
				// (15 plus 45), each only if still ahead; a webinar 30 minutes away gets the first
				// two only.
				Notification.setAlarm(context, dif, 777);
				
				tmpC.add(Calendar.MINUTE, -15);
				dif = tmpC.getTimeInMillis() - c.getTimeInMillis();
				
				if (dif > 0)
				{
					Notification.setAlarm(context, dif, 775);
				}
				
				tmpC.add(Calendar.MINUTE, -45);
				dif = tmpC.getTimeInMillis() - c.getTimeInMillis();
				
				if (dif > 0)
				{
					Notification.setAlarm(context, dif, 774);
				}
			}
		}
	}
	
	/**
	 * Does nothing when no count was ever saved; otherwise passes the saved count to cancelAlarms
	 * and resets it to 0.
	 */
	public void DeleteAllNotifications(Activity activity)
	{
		String value = Utils.ReadPreferences(NUM_NOTIFICATIONS, activity);
		if (!value.isEmpty())
		{
			int numNotifications = Integer.parseInt(value);
			Notification.cancelAlarms(activity, numNotifications);
			Utils.SaveUserData(NUM_NOTIFICATIONS, "0", activity);
		}
	}
	
	public void SaveLessonDate(String id)
	{
		// Only the first view is kept, so re-watching a lesson never restarts timers that depend
		// on it.
		if (!lessonsViewDate.has(id))
		{
			try {
			   lessonsViewDate.put(id, (new Date()).getTime());	
			}
			catch (Exception e) { }
		}
		
		Utils.SaveUserData(LESSON_VIDEO_DATES, lessonsViewDate.toString(), activity);
	}
	
	/**
	 * Returns -1 when the id has no entry or its value does not parse as a number, and callers
	 * test for that value.
	 */
	public Long GetVideoDateTime(String id)
	{
		Long result = -1L;
		
		if (lessonsViewDate.has(id))
		{
			try
			{
				result = Long.parseLong(lessonsViewDate.optString(id));
			}
			catch(Exception e) {}
		}
		
		return result;
	}
	
	private int GetLessonIndexById(String id)
	{
		int result = -1;
		for(int i=0; i< lessons.size(); i++)
		{
			Lesson lesson = lessons.get(i);
			if (lesson.getId().equals(id))
			{
				result = i;
				break;
			}
		}
		
		return result;
	}
	
	public int GetCompletedLessonsCount()
	{
		return completedLessonsCount;
	}
	
	/**
	 * Fetched extra lessons are in both lists and each list holds one placeholder, so the
	 * difference is the number of non-extra lessons: 10 fetched with 3 extra gives 11 - 4 = 7.
	 */
	public int GetLessonsCount()
	{
		return lessons.size() - extra.size();
	}
	
	public int GetNumberOfUsersOnline()
	{
		// Adds a value from -7 to 6 to the base count.
		int delta = (new Random()).nextInt(14)-7;
		
		return usersOnline + delta;
	}
	
	public boolean RetrieveLessonsCompleted()
	{
		// True once anything beyond the placeholder has been added.
		return lessons.size() > 1;
	}
	
	public UserProfile getProfile() {
		return profile;
	}
	
	/**
	 * Inverse of GetIdFromCategory; an unknown id logs an error and returns an empty string.
	 */
	public String GetCategoryFromId(int id)
	{
		String category = "";
		
		switch (id)
		{	
			case 0: category = "header"; break;
			case 1: category = "video"; break;
			case 2: category = "slideshow"; break;
			case 3: category = "extra"; break;
			case 4: category = "text"; break;
			case 5: category = "videoButton"; break;
			case 6: category = "webinar"; break;
			default: Log.Error("Invalid category [GetCategoryFromId]"); break;                
		}
		
		return category;
	}
	
	/**
	 * An unknown category logs an error and returns -1.
	 */
	public int GetIdFromCategory(String category)
	{
		int id = -1;
		
		switch (category)
		{
			case "header": id = 0; break;
			case "video": id = 1; break;
			case "slideshow": id = 2; break;
			case "extra": id = 3; break;
			case "text": id = 4; break;
			case "videoButton": id = 5; break;
			case "webinar": id = 6; break;
			default: Log.Error("Invalid category [GetIdFromCategory]"); break;
		}
		
		return id;
	}
	
	private void RetrieveData()
	{
		boolean success = false;
		JSONObject jso = BackEndApi.GetData();
		ArrayList<Lesson> rl = null;
		
		if (jso != null) {
			// ParseDataToLessons returns null when the response has no "lessons" key.
			rl = ParseDataToLessons(jso);
		}
		
		if( rl != null && rl.size() > 0)  {
			
			lessons.addAll(rl);
			for (int i = 0; i < rl.size(); i++) {
				Lesson lesson = rl.get(i);
				// Extra lessons are kept in the full list as well, so extra is a subset of
				// lessons.
				if (lesson.getCategory().equals("extra")) // separate into extra group
				{
					extra.add(rl.get(i));
				}
				
				if (Utils.JSONArrayHasEntry(completedLessons, lesson.getId())) { completedLessonsCount++; }
			}
		}
		
		if (jso != null && jso.has("options"))
		{
			try
			{
				configOptions = jso.getJSONObject("options"); 
				
				if (configOptions.has("offers"))
				{
					offers.Init(activity, configOptions.getJSONArray("offers"));
				}
			}
			catch(Exception e) { Log.Error("Error trying to parse Options"); }
		}
		
		// Success means at least one real lesson is present; lessons from earlier attempts count
		// too.
		if(lessons.size() > 1 && configOptions != null) { success = true; }
		for (int i = 0; i < callbacks.size(); i++) {
			callbacks.get(i).RetrieveDataCompleted(success);
		}

		if (!success)
		{	
			// The toast is posted to the UI thread because this runs on the timer thread.
			if (!Utils.isOnline(activity))
			{
				activity.runOnUiThread(new Runnable() {
				     public void run() {
				         Toast.makeText(activity, activity.getResources().getText(R.string.no_internet), Toast.LENGTH_SHORT).show();
				     }
				});
			}
		}
		else
		{
			// Polling stops only here, so failed attempts keep repeating every two seconds.
			retrieveLessonsTimer.cancel();
		}
	}
	
	private ArrayList<Lesson> ParseDataToLessons(JSONObject jso)
	{
		ArrayList<Lesson> lessons = null;
		
		// A missing required field throws partway through; the error is logged and the lessons
		// parsed so far are returned.
		try {			
			if (jso.has("lessons"))
			{
				JSONArray jsa = jso.getJSONArray("lessons");
				lessons = new ArrayList<Lesson>();
			
				for (int i = 0; i < jsa.length(); i++) {
					JSONObject json = jsa.getJSONObject(i);
					
					String title = json.getString("title");
					String description = json.getString("description");
					String id = json.getString("id");
					String share = json.getString("share");
					String category = json.getString("category");
					String actionUrl = json.optString("actionUrl");
					String webinarSignup = json.optString("webinarSignUp");
					int numSlides = 0;
					
					String sLocked = json.getString("locked");
					boolean locked = false;
					JSONObject lockedSettings = null;
					// An empty "locked" string leaves the lesson unlocked; "true" also requires a
					// "lessonLockSettings" object.
					if (!sLocked.isEmpty())
					{
						locked = Boolean.parseBoolean(sLocked);
						if (locked) { lockedSettings = json.getJSONObject("lessonLockSettings");  }
					}
					
					// The slide count is given as a string and only read for slideshow lessons.
					if(category.equals("slideshow")) { numSlides = Integer.parseInt(json.getString("numSlides")); }
					
		            lessons.add(new Lesson(title, description, id, share, category, numSlides, actionUrl, webinarSignup, locked, lockedSettings));
					Log.Debug("Category: " + category + " title: " + title + " description: " + description + " Id: " + id + " share: " + share  + " numSlides: " + numSlides);
				}
			}
		} catch (Exception e) {
			Log.Error("ParseDataToLessons Error: " + e.getMessage()); }		
		
		return lessons;
	}
	
	/**
	 * Returns true only on the first call ever for this install, because the flag is written false
	 * right away; a second call in the same session already gets false.
	 */
	public boolean FirstSession()
   	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean firstSession = sharedPref.getBoolean(FIRST_SESSION, true);
		
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(FIRST_SESSION, false);
		editor.commit();
		
		return firstSession;
   	}
	
	///////////////////////////////////////////////
	// LOCKS
	///////////////////////////////////////////////
	
	public boolean IsLessonLocked(int index, int uiMode)
	{
		return IsLessonLocked(GetLessonsByUIMode(uiMode), index);
	}
	
	/**
	 * A lesson counts as locked only when its config enables locking; a null list means not
	 * locked.
	 */
	private boolean IsLessonLocked(ArrayList<Lesson> list, int index)
	{
		boolean locked = false;
		if (list != null)
		{
			Lesson lesson = list.get(index);
			
			if (lesson.isLockedByConfig())
			{
				locked = lesson.isLocked();
			}
		}
		
		return locked;
	}
	
	public boolean IsLessonLockedByOtherLesson(int index, int uiMode)
	{
		return IsLessonLockedByOtherLesson(GetLessonsByUIMode(uiMode), index);
	}
	
	/**
	 * An empty or unknown lock id means not locked; a known prerequisite that was never viewed
	 * means locked; otherwise the timer decides.
	 */
	private boolean IsLessonLockedByOtherLesson(ArrayList<Lesson> list, int index)
	{
		boolean locked = false;
		Lesson lesson = list.get(index);
		
		String lockId = lesson.getLessonLockId();
		int lockIndex = GetLessonIndexById(lockId);
		
		if (lockIndex == -1)
		{
			locked = false;
		}
		else
		{
			if (!lessonsViewDate.has(lockId))
			{
				locked = true;
			}
			else 
			{
				locked = CheckTimerLocked(lockId, lesson.getLessonLockTime());
			}
		}
		
		return locked;
	}
	
	public String GetLockedReason(int index, int uiMode)
	{
		return GetLockedReason(GetLessonsByUIMode(uiMode), index);
	}
	
	private String GetLockedReason(ArrayList<Lesson> list, int index)
	{
		String reason = "";
		
		Lesson lesson = list.get(index);
		reason = lesson.getLockedReason(); 
		
		return reason;
	}

	/**
	 * Locked while elapsed time is under the lock time; viewed 2 hours ago with a 24-hour lock
	 * gives 7200000 < 86400000, so it stays locked.
	 */
	private boolean CheckTimerLocked(String lockId, long lessonLockTime)
	{
		boolean isLocked = false;
		Long d = GetVideoDateTime(lockId);
		
		if (d == -1) { isLocked = false; }
		else
		{
			long now = (new Date()).getTime();

			long dif = now - d;
			if (dif < lessonLockTime) { isLocked = true; }
		}
		
		return isLocked;
	}
	
	/**
	 * Returns -1 when the prerequisite has no view date; after the lock time has passed the result
	 * turns negative.
	 */
	public long GetRemainingLockTimeMillis(int index, int uiMode)
	{
		ArrayList<Lesson> list = GetLessonsByUIMode(uiMode);
		Lesson lesson = list.get(index);
				
		Long lessonTime = GetVideoDateTime(lesson.getLessonLockId());
		long timeInMillis = lesson.getLessonLockTime();
		
		if (lessonTime == -1) { return lessonTime; }
		
		long now = (new Date()).getTime();
			
		return (timeInMillis - (now - lessonTime));
	}
	
	///////////////////////////////////////////////
	// Wallpapers
	///////////////////////////////////////////////
	
	public ArrayList<MediaAttachment> GetWallpapers()
	{
		ArrayList<MediaAttachment> slides = new ArrayList<MediaAttachment>();
		// Wallpapers are numbered from 1 up to this count; a missing option gives 0 and an empty
		// list.
		int wallpapercount = GetConfigOptionInt("wallpapercount");
		
		for (int i = 1; i <= wallpapercount; i++) {
			String url = "http://assets.example/app/images/wallpaper_" + i + ".jpg";
			slides.add(new MediaAttachment(url, MediaAttachment.MIME_PATTERN_IMAGE, null, ""));
		}
		
		return slides;
	}
	
	/**
	 * Returns null when the key is missing or cannot be read, unlike the typed getters below,
	 * which fall back to "" or 0.
	 */
	public Object GetConfigOption(String key)
	{
		Object val = null;
		
		if (configOptions != null && configOptions.has(key))
		{
			try { val = configOptions.get(key); }
			catch(Exception e) {  Log.Error("Error trying to get " + key); }
		}
		
		return val;
	}
	
	public String GetConfigOptionString(String key) { return configOptions.optString(key, ""); }
	public Long GetConfigOptionLong(String key) { return configOptions.optLong(key, 0); }
	public int GetConfigOptionInt(String key) { return configOptions.optInt(key, 0); }
	
	///////////////////////////////////////////////
	// AUXILIAR Functions
	///////////////////////////////////////////////
	
	public Context GetUserContext() { return activity; }
	
	public static UserData Instance()
	{
		if (instance == null) {
			instance = new UserData();
		}
		return instance;
	}

	public String GetLessonLockedNumberByLessonIndex(int index, int uiMode)
	{
		String number = "#0";
		ArrayList<Lesson> list = GetLessonsByUIMode(uiMode);
		// The index refers to the list for this mode, but the prerequisite is looked up in the
		// full lesson list; "#0" is returned when it is not found.
		Lesson lesson = list.get(index);

		// the lock index refers to the full lessons list
		int lockIndex = GetLessonIndexById(lesson.getLessonLockId());
		
		if ( lockIndex != -1 )
		{
			number = lessons.get(lockIndex).getNumber();
		}
		
		return number;
	}
}
