/*
 * Collects string constants in one non-instantiable holder: keys for stored settings, account and
 * camera data, names for intent extras and callback values, one dialog tag, and two boolean
 * defaults. Code elsewhere reads these fields by name and never the literal text, so the string
 * values themselves are the contract. The only mutable state is the static activityTitle field,
 * shared by all code that can see it. The private constructor prevents creating an instance or
 * subclassing it from outside the class.
 */
package com.bellatra.theta;

/**
 * Holds shared preference keys and intent extra names.
 */
public class ThetaBaseActivity {

    /**
     * Tag string for a progress dialog; being protected, it is visible to code in this package.
     */
    protected static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";

    /**
     * [Key] Date of getting rss
     */
    private static final String SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS = "SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS";

    /**
     * [Key] News list info of rss
     */
    private static final String SHARED_PREFERENCE_KEY_NEWS_RSS = "SHARED_PREFERENCE_KEY_NEWS_RSS";
    
    /**
     * [Key] Camera AccessKeyId
     */
    public static final String SHARED_PREFERENCE_KEY_ACCESS_KEY_ID = "SHARED_PREFERENCE_KEY_ACCESS_KEY_ID";
    
    /**
     * [Key] Camera SecretAccessKey
     */
    public static final String SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY = "SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY";


    /**
     * Name of the store itself, as opposed to the keys defined around it.
     */
    public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";
    
    /**
     * [Key]Whether deleting photos in camera at time of connection
     */
    public static final String SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO = "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO";
   
    /**
     * Unlike most keys here, whose value repeats the constant's name, these use short lowercase
     * values; renaming a constant is harmless, but changing a value changes the key under which
     * data is looked up.
     */
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME = "facebook_user_name";
    public static final String SHARED_PREFERENCE_KEY_FACEBOOK_POST = "facebook_post_switch";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_NAME = "twitter_name";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_POST = "twitter_post_switch";
    public static final String SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME = "twitter_screen_name";
    
    /**
     * One key string followed by two short provider strings that share its name prefix.
     */
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS = "loginWithSns";
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK = "facebook";
    public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER = "twitter";

    public static final String TWITTER_SHARED_PREFERENCE_TOKEN = "TWITTER_SHARED_PREFERENCE_TOKEN";
    public static final String TWITTER_SHARED_PREFERENCE_SECRET = "TWITTER_SHARED_PREFERENCE_SECRET";

    public static final String SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID = "SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID";
    public static final String SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE = "SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE";
    public static final String EXTRA_NAME_CAPTURE_STATUS = "EXTRA_NAME_CAPTURE_STATUS";

    /**
     * Both defaults are true and sit next to the key each one pairs with by name; they are
     * protected while the keys are public.
     */
    protected static final boolean SHARED_PREFERENCE_GAMMA_DEFAULT = true;
    public static final String SHARED_PREFERENCE_KEY_GAMMA_CORRECTION = "SHARED_PREFERENCE_KEY_GAMMA_CORRECTION";
    protected static final boolean SHARED_PREFERENCE_GPS_DEFAULT= true;
    public static final String SHARED_PREFERENCE_KEY_GPS = "SHARED_PREFERENCE_KEY_GPS";
    /**
     * The value is the short string "privacy_choice", not the constant's own name.
     */
    public static final String SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT = "privacy_choice";
    
    public static final String SHARED_PREFERENCE_KEY_WHITEBALANCE = "SHARED_PREFERENCE_KEY_WHITEBALANCE";
    public static final String SHARED_PREFERENCE_KEY_ISOSPEED = "SHARED_PREFERENCE_KEY_ISOSPEED";
    public static final String SHARED_PREFERENCE_KEY_SHUTTERSPEED = "SHARED_PREFERENCE_KEY_SHUTTERSPEED";
    public static final String SHARED_PREFERENCE_KEY_POSTVIEW = "SHARED_PREFERENCE_KEY_POSTVIEW";
    
    public static final String SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER = "SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER";
    public static final String SHARED_PREFERENCE_KEY_ACCOUNT_NAME = "SHARED_PREFERENCE_KEY_ACCOUNT_NAME";
    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER = "SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER";
    public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL = "SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL";
    
    /**
     * Extra names, mostly equal to their constant names; EXTRA_NAME_CALLED_FROM uses the camelCase
     * value "calledFrom".
     */
    public static final String EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME = "EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME";
    public static final String EXTRA_NAME_CALLED_FROM = "calledFrom";
    public static final String EXTRA_NAME_NEED_TO_FIRMUPDATE = "EXTRA_NAME_NEED_TO_FIRMUPDATE";
    public static final String EXTRA_NAME_OPEN_FROM_APP_ALBUM = "EXTRA_NAME_OPEN_FROM_APP_ALBUM";        
    public static final String EXTRA_NAME_PHOTO_DELETED = "EXTRA_NAME_PHOTO_DELETED";
    
    /**
     * Callback names, where the return-activity value is the short camelCase string
     * "returnActivity".
     */
    public static final String CALLBACK_RETURN_ACTIVITY = "returnActivity";
    public static final String CALLBACK_IMAGE_FILE_NAME = "CALLBACK_IMAGE_FILE_NAME";
    
    public static final String SHARED_PREFERENCE_KEY_MOVIE_REPEATING = "SHARED_PREFERENCE_KEY_MOVIE_REPEATING";
    
    public static final String SHARED_PREFERENCE_KEY_EXPOSURE= "SHARED_PREFERENCE_KEY_EXPOSURE";
    /**
     * [Key] Expiration date
     */
    public static final String SHARED_PREFERENCE_KEY_EXPIRE_DATE = "SHARED_PREFERENCE_KEY_EXPIRE_DATE";

    public static final String SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE = "has_been_connected_to_camera_once";

    /**
     * The only non-final member: one static value shared by every user of this class.
     */
    protected static CharSequence activityTitle;
    
    private ThetaBaseActivity() {
        // nothing
    }
}
