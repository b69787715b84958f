/*
 * Models one course lesson built from parsed fields and optional JSON lock data, and works out its
 * display number, image URLs and whether it is currently locked. The constructor filters the JSON
 * "lockedBy" reasons into lockConditions and stores each reason's "lock_" value in lockData.
 * Later, getLockedReason and isLocked re-check those conditions against the user's profile, the
 * clock or lesson-view history, so the lock state can change without rebuilding the object. Lesson
 * numbers come from a static counter shared by every instance.
 */
package com.bralezo.ecommerce.affiliates.model;

import com.bralezo.ecommerce.affiliates.attachmentviewer.model.MediaAttachment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Lesson {

	public static class Category{
		public static final String VIDEO = "video";
		public static final String HEADER = "header";
		public static final String SLIDE_SHOW = "slideshow";
		public static final String EXTRA = "extra";
		public static final String TEXT = "text";
		public static final String WEBINAR = "webinar";
		public static final String VIDEO_BUTTON = "videoButton";
	}
	
	public static class LockReason {
		public static final String PROFILE = "profile";
		public static final String DATE = "date";
		
		public static final String LESSON = "lesson";
		private static final String TIME = "time";
		
	}
	
	/**
	 * Counts every non-extra lesson built with the full constructor, so numbers follow
	 * construction order across all instances.
	 */
	private static int lessonCount = 0;
	String title = "", description = "", id = "", share = "", category = "";
	String webinarSignUpURL = "", actionURL = "";
	int numSlides = 0, lessonNumber = 0;
	boolean locked = false;
	private List<String> lockConditions = new ArrayList<String>();
	private Hashtable<String, String> lockData = new Hashtable<String, String>();;
	
	/**
	 * Builds a header lesson without touching lessonCount, so its number stays 0.
	 */
	public Lesson() {
		this.category = Category.HEADER;
	}
	
	public Lesson(String title, String description, String id, String share, String category, int numSlides, 
			String actionURL, String webinarSignUp, boolean locked, JSONObject jsLockData) {
		this.title = title;
		this.description = description;
		this.id = id;
		this.share = share;
		this.category = category;
		this.numSlides = numSlides;
		this.locked = locked;
		this.actionURL = actionURL;
		this.webinarSignUpURL = webinarSignUp;
		
		// A reason other than profile is kept only if its "lock_"+reason value is non-empty; a
		// reason with a value that CheckCondition does not recognise is kept but never locks.
		if (this.locked){
			//Verify conditions
			if (jsLockData!=null){
				try{
					JSONArray lockReasons = jsLockData.getJSONArray("lockedBy");
					for (int i=0; i<lockReasons.length(); i++){
						String reason = (String)lockReasons.get(i);
						
						//Is the lock condition related to the profile?
						if (reason.equals(LockReason.PROFILE))
							lockConditions.add(reason);
						else {
							String constraintTag = "lock_" + reason;
							String constraint = jsLockData.optString(constraintTag, "");
							
							//Does the condition have a tag?
							if (!constraint.isEmpty()){
								lockConditions.add(reason);
								lockData.put(constraintTag, constraint);
							}
						}
					}
				} catch (Exception ex){
					// If reading the JSON throws, the flag is cleared, but conditions added before
					// the failure stay in lockConditions, which isLocked still uses.
					this.locked = false;
				}
			}
			
			//If no conditions are present (unknown perhaps?) unlock
			if (lockConditions.size() == 0)
				this.locked = false;
		}
		
		// Extra lessons get number 0 and do not advance the counter.
		if (!category.equals(Category.EXTRA))
		{
			lessonCount++;
			lessonNumber = lessonCount;
		}
		else lessonNumber = 0;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getThumbUrl() {
		return "http://media.example/images/" + id + "_thumbnail.jpg";
	}
	
	public String getBannerUrl() {
		return "http://media.example/images/" + id + "_banner.jpg";
	}
	
	public String getPosterUrl() {
		return "http://media.example/images/" + id + "_poster.jpg";
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getShareText() {
		return share;
	}
	
	public String getId(){
		return id;
	}
	
	public String getCategory(){
		return category;
	}

	public String getNumber() {
		return "#" + lessonNumber;
	}

	/**
	 * Returns the flag set at construction, not the live state that isLocked computes.
	 */
	public boolean isLockedByConfig() {
		return locked;
	}

	/**
	 * Returns null when no date lock was stored.
	 */
	public String getLockedDate(){
		return lockData.get("lock_date");
	}
	
	public String getLessonLockId(){
		return lockData.get("lock_" + LockReason.LESSON);
	}
	
	/**
	 * Converts the stored minutes to milliseconds, e.g. "30" gives 30*60*1000 = 1,800,000; no
	 * entry gives 0, and a non-numeric value makes parseInt throw.
	 */
	public long getLessonLockTime(){
		int mins = 0;
		for (String key : lockData.keySet()){
			if (key.equals("lock_" + LockReason.TIME)){
				String time = lockData.get(key);
				mins = Integer.parseInt(time);
				break;
			}
		}
		
		return mins*60*1000L;
	}
	
	public String getActionURL() {
		return actionURL;
	}
	
	public String getSignUpURL() {
		return webinarSignUpURL;
	}
	
	/**
	 * Returns the first condition, in JSON order, that currently holds, or an empty string if none
	 * does.
	 */
	public String getLockedReason(){
		String reason = "";
		for (int i=0; i<lockConditions.size(); i++)
		{
			if (CheckCondition(lockConditions.get(i))){
				reason = lockConditions.get(i);
				break;
			}
		}
		
		return reason;
	}
	
	public boolean isLocked() {
		//Checks the current condition of lesson lock
		return !getLockedReason().isEmpty();
	}
	
	/**
	 * Slide images are numbered from 1 to numSlides, so zero slides gives an empty list.
	 */
	public ArrayList<MediaAttachment> getSlides() {
		ArrayList<MediaAttachment> slides = new ArrayList<MediaAttachment>();
		
		for (int i=1; i<=numSlides; i++){
			String slideUrl = "http://media.example/images/" + id + "_" + i + ".jpg";
			slides.add(new MediaAttachment(slideUrl, MediaAttachment.MIME_PATTERN_IMAGE, null, ""));
		}
		return slides;
	}

	private boolean CheckCondition(String reason){
		boolean locked = false;
		//Is the lock condition related to the profile?
		if (reason.equals(LockReason.PROFILE)){
			//check if profile is complete
			if (!UserData.Instance().getProfile().Completed())
				locked = true;
			else 
				locked = false;
		}
		else if (reason.equals(LockReason.DATE)){
			//check date is reached, parsing the lock date as UTC
			TimeZone curTZ = TimeZone.getDefault();
			// Changes the JVM-wide default time zone so the lock date is read as UTC, then
			// restores it below.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));

			Calendar today = Calendar.getInstance();
			Calendar endDate = Calendar.getInstance();

			// KK is the 0 to 11 hour, paired with the AM/PM marker.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.ENGLISH);
			
			try{
				endDate.setTime(sdf.parse(lockData.get("lock_date")));
				
				if(today.getTimeInMillis() < endDate.getTimeInMillis())
					locked = true;
			}
			catch(Exception ex){
				// A lock date that is missing or fails to parse leaves the lesson unlocked.
				TimeZone.setDefault(curTZ);
			}
		
			TimeZone.setDefault(curTZ);
		}
		else if (reason.equals(LockReason.LESSON)){
			//check the lesson this lock depends on
			String lockedBy = lockData.get("lock_" + LockReason.LESSON);
			
			// If the lesson this lock depends on does not exist, the condition does not lock.
			if (UserData.Instance().LessonExists(lockedBy)){
				//Check time passed since that lesson was viewed
				long viewedAt = UserData.Instance().GetVideoDateTime(lockedBy);
				// -1 means that lesson was never viewed, so this lesson stays locked.
				if (viewedAt == -1)
					locked = true;
				else {
					Date now = new Date();
					// For example, a 30-minute lock viewed 10 minutes ago gives 1,800,000 -
					// 600,000 = 1,200,000 ms left, so the lesson is still locked.
					long msRemaining = getLessonLockTime() - (now.getTime() - viewedAt);
					if (msRemaining >0)
						locked = true;
				}
			}
		}
		
		return locked;
	}
	
}
