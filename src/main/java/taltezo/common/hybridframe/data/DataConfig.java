/*
 * Holds app-wide state in one lazily created instance that other code reaches through
 * getInstance(). The state includes screen size, photo lists, settings, account and push data,
 * location and alarm lists, and assorted flags. Three SharedPreferences stores are injected from
 * outside. setPref_key derives the key names for the stored items, and several of those getters
 * append the current userid so each user gets separate entries. The save methods turn the
 * in-memory lists, settings or account into a string (Gson JSON, or a comma-joined line) and write
 * it under those keys, so the stores and setPref_key must be set before any save runs.
 */
package taltezo.common.hybridframe.data;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import taltezo.common.hybridframe.tools.StringTools;
import taltezo.common.hybridframe.tools.TimestampTypeAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.matomo.sdk.Tracker;

import tw.org.taitra.miceiti.R;

public class DataConfig {
	 private static DataConfig _instance = null;
	 /**
	  * Screen-width thresholds that getSizeWord compares against with a strict greater-than.
	  */
	 public static final int SMALL_SIZE = 640;
	 public static final int MIDDLE_SIZE = 800;
	 public static final int BIG_SIZE = 1024;
	 public static final String PUSH_ID = "pushid";
	 public static final String FIRST_LOADING = "first_loading";
	 public static final String VERSION_CODE = "version_code";
	 /**
	  * Timeout value in seconds; nothing in this class reads it.
	  */
	 public static final int TIMEOUT_SEC = 10;
	 /**
	  * Letters of both cases plus comma, period, question mark, exclamation mark and space.
	  */
	 public static final String ENGLISH_WORDS =	"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ,.?! ";

	 /**
	  * URL_TYPE_DEFAULT and URL_TYPE_TEST name the two request templates below. The test template
	  * carries a bracketed placeholder in its text parameter that callers must replace before use.
	  * Both templates ask for 300 results per page as JSON, newest taken first, starting at page
	  * 1.
	  */
	 public final static String URL_TYPE_DEFAULT = "default";
	 public final static String URL_TYPE_TEST = "test";
	 public final static String DEFAULT_URL ="https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&user_id=12345678%40N00&per_page=300&format=json&nojsoncallback=1&sort=date-taken-desc&page=1";
	 public final static String TEST_URL ="https://api.flickr.com/services/rest/?method=flickr.photos.search&api_key=YOUR_FLICKR_API_KEY&text=[KEYWORD]&sort=date-taken-desc&per_page=300&format=json&nojsoncallback=1&page=1";

	 
	 
	 /**
	  * TYPE_APK has no initializer, so it is 0. None of these type codes is final, so any code can
	  * reassign them.
	  */
	 public static int TYPE_APK;
	 public static int TYPE_HTML = 1;
	 public static int TYPE_URL = 2;
	 public static int TYPE_PHONE = 3;
	 public static int TYPE_EMAIL = 4;
	 public static int TYPE_SHARE = 5;
	 
	 public static int TYPE_IMAGE_GRID = 6;
	 public static int TYPE_IMAGE_SLIDER = 7;
	 public static int TYPE_SETTING = 8;
	 public static int TYPE_HTML_CALLMETHOD = 11;
	 	 
	 /**
	  * Preference key names stored as plain static values rather than derived from pref_key.
	  */
	 public static String SCREEN_MAX_BRIGHTNESS = "SCREEN_MAX_BRIGHTNESS";
	 public static String SCREEN_BRIGHTNESS_SETUP = "SCREEN_BRIGHTNESS_SETUP";
	 public static String ALARM_SETUP = "ALARM_SETUP";

	 /**
	  * Both icon arrays hold nine drawables in matching positions, one array with the white
	  * variant of each icon and the other with the black one.
	  */
	 public static int[] iconLightList = {R.drawable.ic_face_white_24dp,R.drawable.ic_collections_white_24dp,
			 R.drawable.ic_collections_bookmark_white_24dp,R.drawable.ic_phone_white_24dp,
			 R.drawable.ic_email_white_24dp,R.drawable.ic_share_white_24dp,
			 R.drawable.ic_photo_library_white_24dp,R.drawable.ic_slideshow_white_24dp,
			 R.drawable.ic_settings_white_24dp};
	 public static int[] iconList = {R.drawable.ic_face_black_24dp,R.drawable.ic_collections_black_24dp,
			 R.drawable.ic_collections_bookmark_black_24dp,R.drawable.ic_phone_black_24dp,
			 R.drawable.ic_email_black_24dp,R.drawable.ic_share_black_24dp,
			 R.drawable.ic_photo_library_black_24dp,R.drawable.ic_slideshow_black_24dp,
			 R.drawable.ic_settings_black_24dp};

	 
	 /**
	  * The three lists hold the photos, favourites and hidden photos. The three maps below index
	  * the same Photo objects by id, and setListX and transListToHashMap keep them filled.
	  */
	 private List<Photo> listPhoto;
	 private List<Photo> listFavorite;
	 private List<Photo> listHidden;
	 private String passlock;
	 private HashMap<String,Photo> mapFavorite;
	 private HashMap<String,Photo> mapHidden;
	 private HashMap<String,Photo> mapPhotos;
	 /**
	  * Private so the only instance comes from getInstance.
	  */
	 private DataConfig(){
			 
	 }
	 
	 public boolean isSettingVolume() {
		return isSettingVolume;
	}

	public void setSettingVolume(boolean isSettingVolume) {
		this.isSettingVolume = isSettingVolume;
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public boolean isTest_mode() {
		return test_mode;
	}


	private Bundle bundle = null;
	 private boolean isSettingVolume = false;


	private boolean test_mode = false;


	private boolean firebase_google_signin = false;

	/**
	 * Stores the account as "id,password,login" under the user-suffixed saveaccounts key. When
	 * account_id is null or empty the key is removed instead, even if a password or login is set.
	 * sharedPref must be set first, or edit() throws.
	 */
	public void saveAccountToSharePreference(){
			if (StringTools.replaceNullToEmpty(account_id).equals("")){
				sharedPref.edit().remove(DataConfig.getInstance().getPref_saveaccounts()).apply();
			}else{
			// A null password or login is written as the text "null", because string concatenation
			// turns null into that text.
			String account = account_id+ "," + account_password+ "," + account_login;
			sharedPref.edit().putString(DataConfig.getInstance().getPref_saveaccounts(),account).apply();
			}
	 }
	 
	 /**
	  * Same remove-or-write pattern as the account, under the user-suffixed passlock key.
	  */
	 public void savePasswordToSharePreference(){
			if (StringTools.replaceNullToEmpty(passlock).equals("")){
			sharedPref.edit().remove(DataConfig.getInstance().getPref_passlock()).apply();
	         }else{
					sharedPref.edit().putString(DataConfig.getInstance().getPref_passlock(),passlock).apply();
	         }
	 }
	 
	 
	 public boolean isAllowOpenBottomMenu() {
		return allowOpenBottomMenu;
	}

	public void setAllowOpenBottomMenu(boolean allowOpenBottomMenu) {
		this.allowOpenBottomMenu = allowOpenBottomMenu;
	}

	 public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	// 開關是否允許開啟 bottom menu
	 private boolean allowOpenBottomMenu = true;
	 private String userid = "";

	 private FileCache fileCache = null;
	 private int screenWidth;
	 private int screenHeight;
	 private List<DefineMenuItem> currentDefineMenuItems;
	 /**
	  * version_name and version_code hold the app version.
	  */
	 private String version_name;//app版本
	 private int version_code;//app版本
	 private String notification_message;
	 private String urlResponseData = "";
	 private String phone_number = "";
	 private String email = "";
	 /**
	  * settings is the locally kept copy; onlineSettings is held separately and is never merged
	  * into it here.
	  */
	 private Settings settings;
	 private Settings onlineSettings;
	 /**
	  * The pref_* names stay null until setPref_key fills them.
	  */
	 private String pref_key;
	 private String pref_aes_key;
	 private String pref_userid;
	 private String pref_pushid;
	 private String pref_setup;
	 private String pref_set_screen_on;
	 private String pref_settings;
	 private String pref_settingsURL;
	 private String pref_photolist;
	 private String pref_saveaccounts;
	 private String pref_gpslist;
	 private String pref_alarmlist;
	 private String pref_passlock;

	 
	 /**
	  * sharedPref holds the user data the save methods write. sharedPrefForSETUP is read for the
	  * push id and tracker settings.
	  */
	 private SharedPreferences sharedPref;
	 private SharedPreferences sharedPrefForAES;
	 private SharedPreferences sharedPrefForSETUP;
	 private String account_id;
	 private String account_password;
	 private String account_login;
	 private String pushid;
	 private List<UserLocation> listUserLocation;
	 private List<AlarmData> listAlarm;
	 private UserLocation currentLocation;
	 private String settingsURL;
	 /**
	  * Starts as an empty map, but setMapTemp can replace it with null.
	  */
	 private HashMap<String,String> mapTemp = new HashMap<String,String>();
	 private String pushService;
	 private boolean  first_reload = true;
	 private String device_id;
	 private String default_user_agent;
	 private String customize_user_agent;
	 private String imei;
	 private String robot_service;
	 private int versionNameSuffix;
	 private String store_id;
	 private String applicationViewStatus;
   

	 
	 private String base64 = "";
	 private Bitmap bitmap = null;
	 private boolean auto_ws_flag;   
     private int imageMaxSidePixel = 0;
     private boolean auto_sb_flag;
     private String scheme_parameter;
     private Intent shareIntent = null;
     private int locationIntentNumber = 0;

	private String temp_file_path;
	private String shareFilePath = null;
	private String limit_device;
	private Tracker tracker;
	private String matomo_api;
	private int matomo_siteid;
	private Intent nfcTagIntent = null;
	private NFCData nfc_data;

	/**
	 * Pre-increment, so the first call returns 1, then 2, and so on, for as long as the instance
	 * lives.
	 */
	public int getNextLocationIntentNumber() {
		
		return ++locationIntentNumber;
	}

	public String getTemp_file_path() {
		return temp_file_path;
	}

	public void setTemp_file_path(String temp_file_path) {
		this.temp_file_path = temp_file_path;
	}

	public String getShareFilePath() {
		return shareFilePath;
	}

	public void setShareFilePath(String shareFilePath) {
		this.shareFilePath = shareFilePath;
	}

	public String getLimit_device() {
		return limit_device;
	}

	public void setLimit_device(String limit_device) {
		this.limit_device = limit_device;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * Re-reads the "matomo_api" entry on every call while the setup store is set. Without the
	 * store, it returns the last value read, or null if none was ever read.
	 */
	public String getMatomo_api() {
		if (getSharedPrefForSETUP()!=null){
			matomo_api = getSharedPrefForSETUP().getString("matomo_api", null);
		}

		return matomo_api;
	}


	/**
	 * Unlike getMatomo_api there is no null check, so the setup store must be set first. It
	 * returns 0 when no site id is stored.
	 */
	public int getMatomo_siteid() {
		matomo_siteid = getSharedPrefForSETUP().getInt("matomo_siteid", 0);
		return matomo_siteid;
	}

public Intent getNfcTagIntent() {
	return nfcTagIntent;
}
	public void setNfcTagIntent(Intent nfcTagIntent) {
		this.nfcTagIntent = nfcTagIntent;
	}

	public NFCData getNfc_data() {
		return nfc_data;
	}

	public void setNfc_data(NFCData nfc_data) {
		this.nfc_data = nfc_data;
	}

	/**
	 * Picks a size letter from screenWidth. For example, 1080 gives "b", 900 gives "c" and 720
	 * gives "z". Exactly 640, or 0 when the width was never set, gives "m".
	 */
	public String getSizeWord(){
	        if (screenWidth>BIG_SIZE){
	        	return "b";
	        }else if(screenWidth>MIDDLE_SIZE){
	        	return "c";
	        }else if(screenWidth>SMALL_SIZE){
	        	return "z";
	        }else{
	        	return "m";
	        }	
	 }

	/**
	 * Always "m", whatever the screen size.
	 */
	public String getIconSizeWord(){
		return "m";

	}


	/**
	 * Creates the instance on first use. The second null check inside the lock means that when two
	 * threads race past the first check, only the one that enters first constructs it.
	 */
	public static DataConfig getInstance(){
		if (_instance==null){
			 synchronized(DataConfig.class){
				 if (_instance==null){
			          _instance = new DataConfig();
				 }
			 }
		}
		  return _instance;
     }
	
	
	

	public SharedPreferences getSharedPref() {
		return sharedPref;
	}

	public void setSharedPref(SharedPreferences sharedPref) {
		this.sharedPref = sharedPref;
	}

	

	public SharedPreferences getSharedPrefForAES() {
		return sharedPrefForAES;
	}

	public void setSharedPrefForAES(SharedPreferences sharedPrefForAES) {
		this.sharedPrefForAES = sharedPrefForAES;
	}

	public SharedPreferences getSharedPrefForSETUP() {
		return sharedPrefForSETUP;
	}


	public void setSharedPrefForSETUP(SharedPreferences sharedPrefForSETUP) {
		this.sharedPrefForSETUP = sharedPrefForSETUP;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public void setScreenWidth(int screenWidth) {
		this.screenWidth = screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public void setScreenHeight(int screenHeight) {
		this.screenHeight = screenHeight;
	}


	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * Lazily creates an empty list, so callers never get null. The same holds for the favourite,
	 * hidden, location and alarm getters below.
	 */
	public List<Photo> getListPhoto() {
		if (listPhoto==null){
			listPhoto = new ArrayList<Photo>();
		}
		return listPhoto;
	}

	/**
	 * Adds each photo to the id map on top of what is already there. An id seen again replaces the
	 * earlier entry, and ids no longer in the new list stay in the map. A null list is stored as
	 * is and leaves the map untouched; transListToHashMap rebuilds the map cleanly.
	 */
	public void setListPhoto(List<Photo> listPhoto) {
		this.listPhoto = listPhoto;
	    if (this.listPhoto==null){
	    	return;
	    }
		for (Photo photo:listPhoto){
			this.getMapPhotos().put(photo.getId(), photo);
		}
	}

	public List<Photo> getListFavorite() {
		if (listFavorite==null){
			listFavorite = new ArrayList<Photo>();
		}
		return listFavorite;
	}

	/**
	 * Same merge-into-map behaviour as setListPhoto, for favourites.
	 */
	public void setListFavorite(List<Photo> listFavorite) {
		this.listFavorite = listFavorite;
	    if (this.listFavorite==null){
	    	return;
	    }
		for (Photo photo:listFavorite){
			this.getMapFavorite().put(photo.getId(), photo);
		}
	}

	public List<Photo> getListHidden() {
		if (listHidden==null){
			listHidden = new ArrayList<Photo>();
		}
		return listHidden;
	}

	/**
	 * Same merge-into-map behaviour as setListPhoto, for hidden photos.
	 */
	public void setListHidden(List<Photo> listHidden) {
		this.listHidden = listHidden;
	    if (this.listHidden==null){
	    	return;
	    }
		for (Photo photo:listHidden){
			this.getMapHidden().put(photo.getId(), photo);
		}
	}
	
	public String getPasslock() {
		return passlock;
	}

	public void setPasslock(String passlock) {
		this.passlock = passlock;
	}

	

	public HashMap<String, Photo> getMapFavorite() {
		if (mapFavorite==null){
			mapFavorite = new HashMap<String, Photo>();
		}
		return mapFavorite;
	}

	



	public HashMap<String, Photo> getMapHidden() {
		if (mapHidden==null){
			mapHidden = new HashMap<String, Photo>();
		}
		return mapHidden;
	}



	public HashMap<String, Photo> getMapPhotos() {
		if (mapPhotos==null)
			mapPhotos = new HashMap<String, Photo>();
		return mapPhotos;
	}

	

	/**
	 * Replaces all three maps, then rebuilds them from the lists in a fixed order. The photo map
	 * has to be filled first, because the favourite and hidden passes look their ids up in it.
	 */
	public void transListToHashMap() {
		mapPhotos = new HashMap<String, Photo>();
		mapFavorite = new HashMap<String, Photo>();
		mapHidden = new HashMap<String, Photo>();
		for (Photo photo:getListPhoto()){
			getMapPhotos().put(photo.getId(), photo);
		}
		
		// When a favourite's id is among the photos, the matching photo object gets isFavorite
		// "1". Otherwise the favourite's own object is marked "0". For example, favourite id "7"
		// with photo "7" present marks that photo; with no photo "7", the favourite entry itself
		// is set to "0".
		for (Photo photo:getListFavorite()){
			getMapFavorite().put(photo.getId(), photo);
			Photo mapPhoto = getMapPhotos().get(photo.getId());
			if (mapPhoto!=null){
				mapPhoto.setIsFavorite("1");
			}else{
				photo.setIsFavorite("0");
			}
		}
		
		// Same marking rule as favourites, using isHidden.
		for (Photo photo:getListHidden()){
			getMapHidden().put(photo.getId(), photo);
			Photo mapPhoto = getMapPhotos().get(photo.getId());
			if (mapPhoto!=null){
				mapPhoto.setIsHidden("1");
			}else{
				photo.setIsHidden("0");
			}
		}
		return;
	}


	public FileCache getFileCache() {
		return fileCache;
	}

	public void setFileCache(FileCache fileCache) {
		this.fileCache = fileCache;
	}




	

	public String getApp_name() {
		return app_name;
	}

	public void setApp_name(String app_name) {
		this.app_name = app_name;
	}

	private String app_name;
	
	

	public String getApp_code() {
		return app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}

	private String app_code;



	public String getVersion_name() {
		return version_name;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

	public int getVersion_code() {
		return version_code;
	}

	public void setVersion_code(int version_code) {
		this.version_code = version_code;
	}

	public String getPhone_number() {
		return phone_number;
	}

	public void setPhone_number(String phone_number) {
		this.phone_number = phone_number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * When no settings have been set, a new Settings with update notifications turned on is
	 * created and kept, so later calls return that same object.
	 */
	public Settings getSettings() {
		if (this.settings==null){
			settings = new Settings();
			settings.setOpen_update_notification(true);
		}
		return settings;
	}

	public void setSettings(Settings settings) {
		this.settings = settings;
	}

	public Settings getOnlineSettings() {
		return onlineSettings;
	}

	public void setOnlineSettings(Settings onlineSettings) {
		this.onlineSettings = onlineSettings;
	}

	public String getPref_aes_key() {
		return pref_aes_key;
	}

	public String getPref_key() {
		return pref_key;
	}
	
	/**
	 * Derives every per-feature key name from the given base. For example, base "app" gives
	 * "app_passlock" and "app_setup". Must be called before any getPref_* or save method, or those
	 * keys are null.
	 */
	public void setPref_key(String pref_key) {
		Log.d("pref_key",pref_key);
		this.pref_key = pref_key;
		this.pref_aes_key = pref_key+"_aes_key" ;
		this.pref_userid = pref_key+"_userid" ;
		this.pref_pushid = pref_key+"_pushid" ;
		this.pref_settings = pref_key+"_settings";
		this.pref_settingsURL = pref_key+"_settingsURL" ;
		this.pref_saveaccounts = pref_key+"_saveaccounts" ;
		this.pref_photolist = pref_key+"_photolist" ;
		this.pref_passlock = pref_key+"_passlock" ;
		this.pref_gpslist = pref_key+"_gpslist" ;
		this.pref_alarmlist = pref_key+"_alarmlist" ;
		this.pref_set_screen_on = pref_key+"_set_screen_on" ;
		this.pref_setup = pref_key+ "_setup";
	}
 
	public String getPref_pushid() {
		return pref_pushid;
	}

	public String getPref_userid() {
		return pref_userid;
	}

	/**
	 * Photo list, push id, AES and setup keys are never suffixed with the userid; the other keys
	 * are.
	 */
	public String getPref_photolist() {
		return pref_photolist;
	}

	/**
	 * userid starts as "" and is read with length(), so it must never be set to null. With userid
	 * "u1" and base "app" the key is "app_passlock_u1"; with an empty userid it is "app_passlock".
	 */
	public String getPref_passlock() {
		if (userid.length()>0){
			return pref_passlock+"_"+userid;
		}
		return pref_passlock;
	}



	
	public String getPref_settings() {
		if (userid.length()>0){
			return pref_settings+"_"+userid;
		}
		return pref_settings;
	}

	

	/**
	 * Same userid-suffix rule as getPref_passlock, so a saved account belongs to the user who is
	 * current at the moment of saving.
	 */
	public String getPref_saveaccounts() {
		if (userid.length()>0){
			return pref_saveaccounts+"_"+userid;
		}
		return pref_saveaccounts;
	}

	
	
	public String getPref_gpslist() {
		if (userid.length()>0){
			return pref_gpslist+"_"+userid;
		}
		return pref_gpslist;
	}

	

	public String getPref_alarmlist() {
		if (userid.length()>0){
			return pref_alarmlist+"_"+userid;
		}
		return pref_alarmlist;
	}

	public String getPref_set_screen_on() {
		if (userid.length()>0){
			return pref_set_screen_on+"_"+userid;
		}
		return pref_set_screen_on;
	}

	public String getPref_setup(){
		return pref_setup;
	}
	


	public List<DefineMenuItem> getCurrentDefineMenuItems() {
		 return currentDefineMenuItems;
	}
	
	public void setCurrentDefineMenuItems(List<DefineMenuItem> defineMenuItems) {
		this.currentDefineMenuItems = defineMenuItems;
		
	}

	public String getAccount_id() {
		return account_id;
	}

	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}

	public String getAccount_password() {
		return account_password;
	}

	public void setAccount_password(String account_password) {
		this.account_password = account_password;
	}

	public String getDevice_id() {
		return device_id;
	}

	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}

	


	/**
	 * Same userid-suffix rule as the other per-user keys.
	 */
	public String getPref_settingsURL() {
		if (userid.length()>0){
			return pref_settingsURL+"_"+userid;
		}
		return pref_settingsURL;

	}



	public String getSettingsURL() {
		return settingsURL;
	}



	public void setSettingsURL(String settingsURL) {
		this.settingsURL = settingsURL;
	}



	/**
	 * A null, empty or whitespace-only id falls back to the value stored under the fixed key
	 * "pushid" in the setup preferences, where it is written. The result is still "" when nothing is
	 * stored. sharedPrefForSETUP must be set before the first call.
	 */
	public String getPushid() {
		if (pushid==null || pushid.trim().equals(""))
		{
			this.pushid = getSharedPrefForSETUP().getString(PUSH_ID, "");
		}
		return pushid;
	}



	public void setPushid(String pushid) {
		this.pushid = pushid;
	}



	public String getAccount_login() {
		return account_login;
	}



	public void setAccount_login(String account_login) {
		this.account_login = account_login;
	}



	public List<UserLocation> getListUserLocation() {
		if (listUserLocation==null){
			listUserLocation = new ArrayList<UserLocation>();
		}
		return listUserLocation;
	}



	public void setListUserLocation(List<UserLocation> listUserLocation) {
		this.listUserLocation = listUserLocation;
	}

	public void saveAlarmListToSharePreference(){
		// The TypeToken keeps the List<AlarmData> element type, which a plain class literal would
		// lose to erasure, for Gson. The Gson setup, with its Timestamp adapter and date format,
		// matches the other save methods.
		Type listType = new TypeToken<List<AlarmData>>(){}.getType();
		Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
		String json = gson.toJson(listAlarm,listType);
		sharedPref.edit().putString(DataConfig.getInstance().getPref_alarmlist(),json).apply();
	}

	

	/**
	 * Writes the settings field as it is, without going through getSettings, under the
	 * user-suffixed settings key.
	 */
	public void saveSettingsToSharePreference(){
		Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
		String json = gson.toJson(settings,Settings.class);
		Log.i("json",json);
		sharedPref.edit().putString(DataConfig.getInstance().getPref_settings(),json).apply();
		
	}

	/**
	 * Wraps the three photo lists in one PhotoList so they are written together under a single key
	 * that is shared across users.
	 */
	public void savePhotoListToSharePreference() {
		PhotoList photoList = new PhotoList();
		photoList.setListPhoto(listPhoto);
		photoList.setListFavorite(listFavorite);
		photoList.setListHidden(listHidden);
		Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
		String json = gson.toJson(photoList,PhotoList.class);
		Log.i("json",json);
		sharedPref.edit().putString(DataConfig.getInstance().getPref_photolist(),json).apply();	
	}
	
	/**
	 * Wraps the location list in a GpsList and writes it under the user-suffixed gps key.
	 */
	public void saveUserLocationListToSharePreference(){
		Log.d("DataConfig","saveUserLocationListToSharePreference");
		GpsList gpsList = new GpsList();
		gpsList.setListUserLocation(listUserLocation);
		Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class, new TimestampTypeAdapter()).setDateFormat(TimestampTypeAdapter.DATE_FORMAT).create();
		String json = gson.toJson(gpsList,GpsList.class);
		Log.i("json",json);
		sharedPref.edit().putString(DataConfig.getInstance().getPref_gpslist(),json).apply();
	}



	public UserLocation getCurrentLocation() {
		return currentLocation;
	}



	public void setCurrentLocation(UserLocation currentLocation) {
		this.currentLocation = currentLocation;
	}



	public HashMap<String, String> getMapTemp() {
		return mapTemp;
	}



	public void setMapTemp(HashMap<String, String> mapTemp) {
		this.mapTemp = mapTemp;
	}


	 public String getPushService() {
		return pushService;
	 }
	
	 public void setPushService(String pushService) {
		this.pushService = pushService;
	 }

	public boolean isFirst_reload() {
		return first_reload;
	}

	public void setFirst_reload(boolean first_reload) {
		this.first_reload = first_reload;
	}



	public String getDefault_user_agent() {
		return default_user_agent;
	}



	public void setDefault_user_agent(String default_user_agent) {
		this.default_user_agent = default_user_agent;
	}



	public String getCustomize_user_agent() {
		return customize_user_agent;
	}



	public void setCustomize_user_agent(String customize_user_agent) {
		this.customize_user_agent = customize_user_agent;
	}



	public List<AlarmData> getListAlarm() {
		if (listAlarm==null){
			listAlarm = new ArrayList<AlarmData>();
		}
		return listAlarm;
	}



	public void setListAlarm(List<AlarmData> listAlarm) {
		this.listAlarm = listAlarm;
	}



	public String getUrlResponseData() {
		return urlResponseData;
	}



	public void setUrlResponseData(String urlResponseData) {
		this.urlResponseData = urlResponseData;
	}



	public String getNotification_message() {
		return notification_message;
	}



	public void setNotification_message(String notification_message) {
		this.notification_message = notification_message;
	}



	public boolean isFirebase_google_signin() {
		return firebase_google_signin;
	}



	public void setFirebase_google_signin(boolean firebase_google_signin) {
		this.firebase_google_signin = firebase_google_signin;
	}

	private String afoBotWakeUpStatus = "";

	public String getAfoBotWakeUpStatus() {
		return afoBotWakeUpStatus;
	}

	public void setAfoBotWakeUpStatus(String afoBotWakeUpStatus) {
		this.afoBotWakeUpStatus = afoBotWakeUpStatus;
	}



	public String getRobot_service() {
		return robot_service;
	}

	public void setRobot_service(String robot_service) {
		this.robot_service = robot_service;
	}



	public int getVersionNameSuffix() {
		return versionNameSuffix;
	}



	public void setVersionNameSuffix(int versionNameSuffix) {
		this.versionNameSuffix = versionNameSuffix;
	}






	public String getStore_id() {
		return store_id;
	}



	public void setStore_id(String store_id) {
		this.store_id = store_id;
	}



	public String getApplicationViewStatus() {
		return applicationViewStatus;
	}



	public void setApplicationViewStatus(String applicationViewStatus) {
		this.applicationViewStatus = applicationViewStatus;
	}



	public String getBase64() {
		return base64;
	}



	public void setBase64(String base64) {
		this.base64 = base64;
	}



	public Bitmap getBitmap() {
		return bitmap;
	}



	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}



	public boolean isAuto_ws_flag() {
		return auto_ws_flag;
	}



	public void setAuto_ws_flag(boolean auto_ws_flag) {
		this.auto_ws_flag = auto_ws_flag;
	}

	public int getImageMaxSidePixel() {
		return imageMaxSidePixel;
	}

	public void setImageMaxSidePixel(int imageMaxSidePixel) {
		this.imageMaxSidePixel = imageMaxSidePixel;
	}

	public boolean isAuto_sb_flag() {
		return auto_sb_flag;
	}

	public void setAuto_sb_flag(boolean auto_sb_flag) {
		this.auto_sb_flag = auto_sb_flag;
	}

	public String getScheme_parameter() {
		return scheme_parameter;
	}

	public void setScheme_parameter(String scheme_parameter) {
		this.scheme_parameter = scheme_parameter;
	}

	public Intent getShareIntent() {
		return shareIntent;
	}

	public void setShareIntent(Intent shareIntent) {
		this.shareIntent = shareIntent;
	}


}
