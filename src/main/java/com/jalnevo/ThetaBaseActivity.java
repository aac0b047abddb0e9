/*
 * Holds the string keys used for shared preference entries, intent extras, dialog tags and hint
 * flags, plus a few display timing and default values, so that every screen that writes or reads
 * the same entry uses one name. Most members are constants. The two static methods build the news
 * RSS keys by appending the current default locale, so cached RSS content and its fetch date are
 * stored separately per locale. The class has no superclass and cannot be instantiated. Its
 * mutable activityTitle field is a single static value shared by all code that reads it.
 */
package com.jalnevo;

import java.util.Locale;

/**
 * The string values, not the constant names, are what end up in stored preferences and intents.
 * Changing a value makes any data saved under the old value unreachable, while renaming a constant
 * has no such effect. Values follow two styles: upper-case names such as
 * "SHARED_PREFERENCE_KEY_GPS", and short lower-case or camel-case words such as "loginWithSns".
 * Check the exact value before reusing it.
 */
public class ThetaBaseActivity {

	// 現在表示しているウィンドウのタイトル
	protected static CharSequence activityTitle;

	/**
	 * The stored key is the value "calledFrom", not the constant name, so any code that matches
	 * raw strings must use this value.
	 */
	public static final String EXTRA_NAME_CALLED_FROM = "calledFrom";

	/** 前画面に戻るためのKey名 */
	public static final String CALLBACK_RETURN_ACTIVITY = "returnActivity";
	/** 画像ファイル名のKey名 */
	public static final String CALLBACK_IMAGE_FILE_NAME = "CALLBACK_IMAGE_FILE_NAME";
	/** 前画面で設定されていたzenithKey */
	public static final String DEFAULT_ZENITH_KEY = "defaultZenithKey";
	/** シェアードプリファレンスのファイル名 */
	public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";
	/** ACCESS_KEY_IDのキー名 */
	public static final String SHARED_PREFERENCE_KEY_ACCESS_KEY_ID = "SHARED_PREFERENCE_KEY_ACCESS_KEY_ID";
	/** SECRET_ACCESS_KEYのキー名 */
	public static final String SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY = "SHARED_PREFERENCE_KEY_SECRET_ACCESS_KEY";
	/** ACCOUNT_NAMEのキー名 */
	public static final String SHARED_PREFERENCE_KEY_ACCOUNT_NAME = "SHARED_PREFERENCE_KEY_ACCOUNT_NAME";
	/** EXPIRE_DATEのキー名 */
	public static final String SHARED_PREFERENCE_KEY_EXPIRE_DATE = "SHARED_PREFERENCE_KEY_EXPIRE_DATE";
	/** RSS更新日のキー名 */
	private static final String SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS = "SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS";
	/** RSSのキー名 */
	private static final String SHARED_PREFERENCE_KEY_NEWS_RSS = "SHARED_PREFERENCE_KEY_NEWS_RSS";
	/** Twitter用シェアドプリファレンスのトークンキー名 */
	public static final String TWITTER_SHARED_PREFERENCE_TOKEN = "TWITTER_SHARED_PREFERENCE_TOKEN";
	/** Twitter用シェアドプリファレンスのシークレットキー名 */
	public static final String TWITTER_SHARED_PREFERENCE_SECRET = "TWITTER_SHARED_PREFERENCE_SECRET";
	/** Twitter用投稿スイッチキー */
	public static final String SHARED_PREFERENCE_KEY_TWITTER_POST = "twitter_post_switch";
	/** Facebook用投稿スイッチキー */
	public static final String SHARED_PREFERENCE_KEY_FACEBOOK_POST = "facebook_post_switch";

	/** SNSログインキー：アクセストークンを保持しているSNSの種類を記憶しているKey */
	public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS = "loginWithSns";
	/**
	 * These are the two values that can be stored under SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS to
	 * record which SNS holds the access token. Compare against these constants rather than
	 * retyping the lower-case words.
	 */
	public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_FACEBOOK = "facebook";
	public static final String SHARED_PREFERENCE_KEY_LOGIN_WITH_SNS_TWITTER = "twitter";

	/** SNS関連のキー */
	public static final String SOCIAL_LAST_ID = "socialLastId";
	/**
	 * Grouped with SOCIAL_LAST_ID under the SNS-related keys, with its own distinct value.
	 */
	public static final String SOCIAL_NOTIFICATION_KEY = "socialNotificationKey";
	/** facebook login check */
	public static final String SHARED_PREFERENCE_KEY_FACEBOOK_USER_NAME = "facebook_user_name";
	/** twitter login check */
	public static final String SHARED_PREFERENCE_KEY_TWITTER_NAME = "twitter_name";
	/**
	 * Kept separate from SHARED_PREFERENCE_KEY_TWITTER_NAME, so a name and a screen name can both
	 * be stored without one overwriting the other.
	 */
	public static final String SHARED_PREFERENCE_KEY_TWITTER_SCREEN_NAME = "twitter_screen_name";
	/** バックグランドタスクのタスク数のキー名 */
	public static final String SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER = "SHARED_PREFERENCE_KEY_NOTIFICATION_NUMBER";
	/** RSSの件数のキー名 */
	public static final String SHARED_PREFERENCE_KEY_RECENT_NEWS_NUMBER = "SHARED_PREFERENCE_KEY_RECENT_NEWS_NUMBER";

	/** プライバシー設定 */
	public static final String SHARED_PREFERENCE_KEY_PRIVACY_USER_DEFAULT = "privacy_choice";

	/** custom billing status key */
	public static final String SHARED_PREFERENCE_KEY_BILLING_STATUS_CUSTOM = "SHARED_PREFERENCE_KEY_BILLING_STATUS_CUSTOM";
	/** number of times shot during custom trial  */
	public static final String SHARED_PREFERENCE_KEY_CUSTOM_TRIAL_COUNT = "SHARED_PREFERENCE_KEY_CUSTOM_TRIAL_COUNT";

	/**
	 * Key for the saved shooting mode ID, in the same upper-case style as the camera setting keys
	 * that follow.
	 */
	public static final String SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID = "SHARED_PREFERENCE_KEY_SHOOTING_MODE_ID";

	/** GPSのKey名 */
	public static final String SHARED_PREFERENCE_KEY_GPS = "SHARED_PREFERENCE_KEY_GPS";
	/** Gammaのキー名 */
	public static final String SHARED_PREFERENCE_KEY_GAMMA_CORRECTION = "SHARED_PREFERENCE_KEY_GAMMA_CORRECTION";
	/** 静止画撮影モードキー名 */
	public static final String SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE = "SHARED_PREFERENCE_KEY_STILL_CAPTURE_MODE";
	/** 静止画の露出補正キー名 */
	public static final String SHARED_PREFERENCE_KEY_EXPOSURE = "SHARED_PREFERENCE_KEY_EXPOSURE";
	/** シャッタースピード キー名 */
	public static final String SHARED_PREFERENCE_KEY_SHUTTERSPEED = "SHARED_PREFERENCE_KEY_SHUTTERSPEED";
	/** ISO感度 キー名 */
	public static final String SHARED_PREFERENCE_KEY_ISOSPEED = "SHARED_PREFERENCE_KEY_ISOSPEED";
	/** リピート キー名 */
	public static final String SHARED_PREFERENCE_KEY_MOVIE_REPEATING = "SHARED_PREFERENCE_KEY_MOVIE_REPEATING";
	/** ホワイトバランス キー名 */
	public static final String SHARED_PREFERENCE_KEY_WHITEBALANCE = "SHARED_PREFERENCE_KEY_WHITEBALANCE";
	/** ポストビュー キー名 */
	public static final String SHARED_PREFERENCE_KEY_POSTVIEW = "SHARED_PREFERENCE_KEY_POSTVIEW";
	/** タイムラプス間隔 キー名 */
	public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL = "SHARED_PREFERENCE_KEY_TIMELAPSE_INTERVAL";
	/** タイムラプス枚数 キー名 */
	public static final String SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER = "SHARED_PREFERENCE_KEY_TIMELAPSE_NUMBER";
	/** 直前に開いていたファイル名を保持 */
	public static final String EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME = "EXTRA_NAME_LAST_OPENED_IMAGE_FILE_NAME";
	/** 撮影状態のintentキー */
	public static final String EXTRA_NAME_CAPTURE_STATUS = "EXTRA_NAME_CAPTURE_STATUS";
	/** シンプルプログレスダイアログのタグ */
	public static final String DIALOG_TAG_SIMPLE_PROGRESS = "SimpleProgressDialog";
	/** カメラ接続済みキー名 */
	public static final String SHARED_PREFERENCE_KEY_HAS_BEEN_CONNECTED_TO_CAMERA_ONCE = "has_been_connected_to_camera_once";

	/** ファームアップデート要否 */
	public static final String EXTRA_NAME_NEED_TO_FIRMUPDATE = "EXTRA_NAME_NEED_TO_FIRMUPDATE";
	/** アプリアルバムから開いたか */
	public static final String EXTRA_NAME_OPEN_FROM_APP_ALBUM = "EXTRA_NAME_OPEN_FROM_APP_ALBUM";

	/** 撮影後画像消去のキー */
	public static final String SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO = "SHARED_PREFERENCE_KEY_SETTING_DELETE_CAMERA_PHOTO";

	/** 写真削除済みのintentキー */
	public static final String EXTRA_NAME_PHOTO_DELETED = "EXTRA_NAME_PHOTO_DELETED";

	/** Gammaのデフォルト値 */
	protected static final boolean SHARED_PREFERENCE_GAMMA_DEFAULT = true;
	/** GPSのデフォルト値 */
	protected static final boolean SHARED_PREFERENCE_GPS_DEFAULT = true;

	/**
	 * 表示時間 各画像で共通
	 */
	public static final double DISPLAY_TIME_THUMBNAIL = 1.5;
	/**
	 * Has the same 1.5 value as DISPLAY_TIME_THUMBNAIL but is a separate constant, so the
	 * animation delay can change without affecting the thumbnail display time.
	 */
	public static final double DISPLAY_DELAY_TIME_ANIMATION = 1.5;

	/** ヒントチュートリアルのバージョン */
	public static final int HINT_TUTORIAL_VERSION = 5;

	/**
	 * The hint keys start here. Each value is distinct, so the state of each hint is kept in its
	 * own entry.
	 */
	public static final String HINT_TUTORIAL_KEY = "hintTutorialKey";

	public static final String HINT_VIEW_KEY = "hintViewKey";
	public static final String HINT_WIPE_KEY = "hintWipeKey";

	// 動画キー
	public static final String HINT_VIDEO_SEMIAUTO_KEY = "hintVideoSemiautoKey";
	public static final String HINT_VIDEO_SEMIAUTO_OPERATE_KEY = "hintVideoSemiautoOperateKey";

	// 加工キー
	public static final String HINT_VIDEO_TILT_CORRECTION_KEY = "hintVideoTiltCorrectionKey";
	public static final String HINT_VIDEO_SCREENSHOT_KEY = "hintVideoScreenshotKey";
	public static final String HINT_VIDEO_CROP_KEY = "hintVideoCropKey";
	/**
	 * Its value "hintCropSizeKey" differs from the "hintPhotoCropSizeKey" of
	 * HINT_PHOTO_CROP_SIZE_KEY, so the video and photo crop-size hints are stored separately.
	 */
	public static final String HINT_VIDEO_CROP_SIZE_KEY = "hintCropSizeKey";
	public static final String HINT_VIDEO_TELOP_KEY = "hintVideoTelopKey";
	
	public static final String HINT_VIDEO_CROP_RENEW_KEY = "hintVideoCropRenewKey";
	
	/**
	 * Keys for the hints on the video join screens, one entry per hint.
	 */
	public static final String HINT_VIDEO_JOIN_FULLSCREEN_KEY = "hintVideoJoinFullscreenKey";
	public static final String HINT_VIDEO_JOIN_KEY = "hintVideoJoinKey";
	public static final String HINT_VIDEO_JOIN_SAVE_KEY = "hintVideoJoinSaveKey";
	
	public static final String HINT_VIDEO_JOIN_VIEWPOINT_KEY = "hintVideoJoinViewpointKey";
	public static final String HINT_VIDEO_JOIN_THEME_KEY = "hintVideoJoinThemeKey";
	public static final String HINT_VIDEO_JOIN_TRANSITION_KEY = "hintVideoJoinTransitionKey";

	public static final String HINT_MOVIE_EDIT_KEY = "hintMovieEditKey";
	public static final String HINT_EDIT_TAB_KEY = "hintEditTabKey";
	public static final String HINT_EDIT_ICON_KEY = "hintEditIconKey";

	public static final String HINT_MORPHING_KEY = "hintMorphingKey";
	/**
	 * Photo counterparts of the video tilt-correction and crop-size hints, with distinct values;
	 * for example, "hintPhotoTiltCorrectionKey" versus "hintVideoTiltCorrectionKey".
	 */
	public static final String HINT_PHOTO_TILT_CORRECTION_KEY = "hintPhotoTiltCorrectionKey";
	public static final String HINT_PHOTO_CROP_SIZE_KEY = "hintPhotoCropSizeKey";
	// ライブフォトのヒントキー
	public static final String HINT_LIVE_PHOTO_KEY = "hintLivePhotoKey";
	
	public static final String HINT_ANIMATION_AUTO_KEY = "hintAnimationAutoKey";
	public static final String HINT_HORIZONTAL_KEY = "hintHorizontalKey";

	/**
	 * RSSのキーを地域ごとに変える。
	 */
	public static String getsharedPreferenceKeyNewsRss() {
		// Concatenating Locale.getDefault() uses its toString form. Under Locale.JAPAN the key
		// becomes "SHARED_PREFERENCE_KEY_NEWS_RSSja_JP". If the default locale changes, a
		// different key results, and RSS cached under the earlier locale is no longer found by
		// this key.
		return SHARED_PREFERENCE_KEY_NEWS_RSS + Locale.getDefault();
	}

	/**
	 * Builds the key for the RSS fetch date the same way. When this method and
	 * getsharedPreferenceKeyNewsRss run under the same default locale, the date entry and the
	 * content entry share the same suffix and so stay paired.
	 */
	public static String getsharedPreferenceKeyDateGetNewsRss() {
		return SHARED_PREFERENCE_KEY_DATE_GET_NEWS_RSS + Locale.getDefault();
	}

	/**
	 * The private constructor prevents creating instances from outside this class, so only its
	 * static members are usable.
	 */
	private ThetaBaseActivity() {}
}
