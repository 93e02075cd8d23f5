/*
 * Holds the program's shared constants: licensing values, numeric codes for bitmap-pool types,
 * retrieve and file status, activity request and result codes, string keys for preferences,
 * service names, friend, message, album, photo and contacts fields, and pixel sizes for icons and
 * thumbnails. Codes are compared by value and strings are used as lookup keys. Renaming a
 * preference name or key therefore stops the program from reading data that was already saved
 * under the old string.
 */
package com.sylerex.michelin;

public class Constants {
	/**	App Licensing related constants**/
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate 20 random bytes, and put them here:
	public static final byte[] SALT = new byte[] {
	    0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0 };
	
    // Constants for obtain bitmap matrix in bitmap pool
    public static final int TYPE_FACEBOOK_ALBUM = 1;
    public static final int TYPE_FACEBOOK_PHOTO_GRID = 2;
    public static final int TYPE_FACEBOOK_PHOTO = 3;
	/**
	 * The pool type codes 1 to 4 must stay distinct, because each one selects a different bitmap
	 * matrix.
	 */
	public static final int TYPE_FRIEND_ICON = 4;
    
	// Bitmap Retrieve status code
	public final static byte BITMAP_RETRIEVE_SUCCESS = 1;
	/**
	 * Byte status codes that callers compare by value. Zero is not used as a code.
	 */
	public final static byte BITMAP_RETRIEVE_FAIL = 2;
	
	// File save/load status code
	public static final byte FILE_SAVE_SUCCESS = 1;
	/**
	 * Save and load codes share one range from 1 to 4, so a single byte shows both the operation
	 * and its outcome.
	 */
	public static final byte FILE_SAVE_FAIL = 2;
	public static final byte FILE_LOAD_SUCCESS = 3;
	public static final byte FILE_LOAD_FAIL = 4;

    // person data preferences name
    public final static String PERSONAL_DATA = "Personal_Data";
    /**
     * Key stored inside the PERSONAL_DATA preferences file, not in PREFS_NAME.
     */
    public final static String PERSONAL_DATA_MODIFY = "modify";
    
    // temporary records
    public final static String PREFS_NAME = "Records";

    // Activity.startActivityForResult related _requestCode
    public final static int FRIEND_LIST_ACTIVITY = 1;
    /**
     * Request codes 1 to 10 must stay unique so onActivityResult can tell which activity has
     * returned.
     */
    public final static int INTRODUCTION_ACTIVITY = 2;
    public final static int EULA_ACTIVITY = 3;
    public final static int PERSONAL_DATA_ACTIVITY = 4;
    public final static int PICK_FRIEND_ACTIVITY = 5;
    public final static int SERVICE_ACCOUNT_ACTIVITY = 6;
    public final static int AUTOBIND_ACTIVITY = 7;
    public final static int CANDIDATE_ACTIVITY = 8;
    public final static int PEOPLE_DETAIL_ACTIVITY = 9;
    public final static int ERROR_MESG_ACTIVITY = 10;

    // strings for Facebook
    public final static String FACEBOOK = "facebook";
    /**
     * Same string as ALBUM_AID, so either constant reads the same field.
     */
    public final static String FACEBOOK_AID = "aid";
    
    // strings for Plurk
    public final static String PLURK = "plurk";
    
    // strings for Twitter
    public final static String TWITTER = "twitter";
    
    // strings for Picasa
    public final static String PICASA = "picasa";
    
    // strings for Flickr
    public final static String FLICKR = "flickr";
    
    // strings for YouTube
    public final static String YOUTUBE = "youtube";
    
    // friend info from friend list JSON
    public final static String FRIEND_POSITION = "position";
    /**
     * FRIEND_POSITION holds the same "position" string as POSITION, and FRIEND_NAME holds the same
     * "name" string as NAME and CONTACTS_NAME.
     */
    public final static String FRIEND_FID = "fid";
    public final static String FRIEND_CID = "cid";
    public final static String FRIEND_NAME = "name";
    public final static String FRIEND_PIC_URL = "pic_url";
    public final static String FRIEND_SERVICES = "services";
    public final static String FRIEND_TYPE = "type";
    
    // Stub data for UI
    public final static String NAME = "name";
    /**
     * These keys collide with the friend and contacts keys that share a value, so maps must not
     * mix data from those sets.
     */
    public final static String EMAIL = "email";
    public final static String PHONE_NUM = "phone";
    public final static String COMMENT = "comment";
   
    // Stub comment data for UI
    public final static String COMMENT_FROM_NAME = "friend";
    public final static String MESSAGE = "message";
    /**
     * Comment entries use "date" for their time, while messages use "create_time".
     */
    public final static String COMMENT_CREATE_TIME = "date";
    public final static String POSITION = "position";
    
    // ContactsProvider related
    public final static String CONTACTS = "contacts";
    public final static String CONTACTS_NUMBER = "number";
    public final static String CONTACTS_NAME = "name";
    public final static String CONTACTS_EMAIL= "email";
    public final static String CONTACTS_PHOTO = "photo";
    
    // EULA preference keys
    public final static String IS_FIRST_START = "isFirstStart";
    /**
     * Two independent boolean flag keys: one for first start and one for EULA agreement.
     */
    public final static String IS_AGREE_EULA = "isAgreeEULA";
    
    // name of app
    public final static String APP_NAME = "9s-People";
    
    // name of company
    public final static String COMPANY_NAME = "Sylerex";
    
    // Twitter Plurk words restriction
    public final static int TWITTER_PLURK_WORD_RESTRICTION = 140;
    
    public final static String LOGIN_SERVICE_ONLY = "loginServiceOnly";
    
    // Ad client id and keywords
    public final static String CLIENT_ID = "YOUR_AD_CLIENT_ID";
    /**
     * A single comma-separated string rather than an array, so any consumer has to split it.
     */
    public final static String KEYWORD = "sale, discount, travel, cheap, mlb";
    
    // Encode Bitmap to File
    public final static String PNG_EXT_NAME = ".png";
    /**
     * The extension and the MIME type describe the same PNG encoding; change them together.
     */
    public final static String PNG_MIME_TYPE = "image/png";
    
    // Message related
    public final static String MESSAGE_MID = "mid";
    public final static String MESSAGE_LIKE_NUM = "like_num";
    public final static String MESSAGE_COMMENT_NUM = "comment_num";
    public final static String MESSAGE_CREATE_TIME = "create_time";
    
    // Album related
    public final static String ALBUM_TITLE = "title";
    public final static String ALBUM_AID = "aid";
    public final static String ALBUM_PHOTO_NUM = "photo_num";
    public final static String ALBUM_COVER_URL = "cover_url";
    public final static int ALBUM_COVER_WIDTH = 56;    // 56px ...
    public final static int ALBUM_COVER_HEIGHT = 56;
    /**
     * Friend icons are 44 px square, smaller than the 56 px album covers and photo thumbnails.
     */
    public final static int FRIEND_ICON_WIDTH = 44;
    public final static int FRIEND_ICON_HEIGHT = 44;
    public final static int PHOTO_THUMB_WIDTH = 56;
    public final static int PHOTO_THUMB_HEIGHT = 56;
    
    // Photo info from Facebook
    public final static String PHOTO_PID = "pid";
    public final static String PHOTO_THUMB_URL = "thumb_url";
    public final static String PHOTO_SRC_URL = "src_url";
    
    // Attached Photos of Send Message Screen
    public final static int ATTACHED_PHOTO_WIDTH = 72;   // 72px ...
    /**
     * Attached photos are 72 px square, larger than the 56 px thumbnails.
     */
    public final static int ATTACHED_PHOTO_HEIGHT = 72;
    
    // resultCode
    public final static int RESULTCODE_CHAIN_CLOSE = 100;
    /**
     * Result codes 100 to 102 lie well above Activity's RESULT_CANCELED (0), RESULT_OK (-1) and
     * RESULT_FIRST_USER (1), so they never clash with them.
     */
    public final static int RESULTCODE_AUTOBIND_FINISH = 101;
    public final static int RESULTCODE_AGREE_EULA = 102;
}
