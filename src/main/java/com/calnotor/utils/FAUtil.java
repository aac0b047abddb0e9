/*
 * Turns the app's editing, sharing and navigation choices into fixed event-name strings and
 * forwards named events to the analytics object of the application. init must run first. It stores
 * the application in a weak reference held by one eagerly created instance, and sendEvent reads
 * that reference on every call, writes a debug line and then logs the event or drops it when the
 * application is gone. Most other static methods are stateless lookups that map one input (a
 * string resource id, an enum value, a stop time or a tab position) to one of the constants, for
 * use as the event argument of sendEvent. Inputs a lookup does not cover give an empty string, or
 * null for the map-based enum lookups.
 */
package com.calnotor.utils;

import android.content.Context;
import android.os.Bundle;

import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.galvitro.convertlibrary.tween.values.TimingFunction;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.calnotor.view.HomeListHeaderView;
import com.pelvilia.model.WipeType;
import com.pelvilia.model.videojoin.VideoJoinItem;
import com.pelvilia.model.videojoin.VideoJoinThemeType;
import com.bellatra.theta.opengl.filter.FilterType;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Callers use only static members. The single instance exists just to carry the application
 * reference, so every caller shares that one field.
 */
public class FAUtil {

	/**
	 * イベント
	 */

	public static final String EVENT_INFO = "tap_info";

	/**
	 * Startup pair. Choosing between them is left to callers, since no method here picks one.
	 */
	public static final String EVENT_START_SELF = "startup_self";
	public static final String EVENT_START_OTHER = "startup_other";

	/**
	 * Tutorial events: a general name, a start name and one name per page, numbered 1 to 5.
	 */
	public static final String EVENT_TUTORIAL = "tutorial";
	public static final String EVENT_TUTORIAL_START = "tutorial_start";
	public static final String EVENT_TUTORIAL_1 = "tutorial_1";
	public static final String EVENT_TUTORIAL_2 = "tutorial_2";
	public static final String EVENT_TUTORIAL_3 = "tutorial_3";
	public static final String EVENT_TUTORIAL_4 = "tutorial_4";
	public static final String EVENT_TUTORIAL_5 = "tutorial_5";

	/**
	 * Terms-of-service and privacy-policy screen events. The privacy group has no accept
	 * counterpart.
	 */
	public static final String EVENT_TERMS = "terms_of_service";
	public static final String EVENT_TERMS_ACCEPT = "terms_of_service_accept";
	public static final String EVENT_TERMS_CLOSE = "terms_of_service_close";

	public static final String EVENT_PRIVACY_POLICY = "privacypolicy";
	public static final String EVENT_PRIVACY_CLOSE = "privacypolicy_close";

	/**
	 * Social feature toggles and post loading. The POSTS key further down holds the text a caller
	 * may attach as a parameter.
	 */
	public static final String EVENT_SOCIAL_ON = "social_on";
	public static final String EVENT_SOCIAL_OFF = "social_off";
	public static final String EVENT_SOCIAL_GET_POSTS = "social_get_posts";

	public static final String EVENT_TIPS = "tips";
	public static final String EVENT_NOTICE = "notice";
	/**
	 * getHomeTab returns these three tab names for positions 0, 1 and 2.
	 */
	public static final String EVENT_TOP_SOCIAL = "tab_social";
	public static final String EVENT_TOP_ALL = "tab_all";
	public static final String EVENT_TOP_EDITED = "tab_edited";

	public static final String EVENT_TOP_RANGE = "range";
	public static final String EVENT_TOP_FLAT = "flat_view";
	public static final String EVENT_TOP_THUMB = "thumbnail_view";
	/**
	 * getListMode returns the flat, thumbnail and timeline view names for its three list modes.
	 */
	public static final String EVENT_TOP_TIMELINE = "timeline_view";
	public static final String EVENT_TOP_ONE_BY_ONE = "one_by_one";
	public static final String EVENT_TOP_SETTING = "setting";
	public static final String EVENT_TOP_STORE_REVIEW = "store_review";
	public static final String EVENT_TOP_EDIT_PICTURE = "edit_picture";
	public static final String EVENT_TOP_EDIT_VIDEO = "edit_video";
	public static final String EVENT_TOP_EDIT_TIMELAPSE = "edit_timelapse";
	public static final String EVENT_TOP_EDIT_MORPHING = "edit_morphing";
	public static final String EVENT_TOP_EDIT_PICTURE_CAMERA = "edit_picture_camera";
	public static final String EVENT_TOP_PICTURE = "picture";
	public static final String EVENT_TOP_VIDEO = "video";

	/**
	 * Photo events from here on carry a "pic_" prefix, apart from the stamp add, fix and remove
	 * names and the tilt-correction names that start with "photo_".
	 */
	public static final String EVENT_PIC_WITHOUT_ANIMATION = "pic_without_animation";
	public static final String EVENT_PIC_WITH_ANIMATION = "pic_with_animation";

	public static final String EVENT_PIC_FILTER = "pic_filter";
	public static final String EVENT_PIC_TEXT = "pic_text";
	public static final String EVENT_PIC_STAMP = "pic_stamp";
	public static final String EVENT_PIC_BLUR = "pic_blur";
	public static final String EVENT_PIC_CROP = "pic_crop";
	public static final String EVENT_PIC_SPLIT = "pic_split";
	public static final String EVENT_PIC_CORRECTION = "pic_correction";
	public static final String EVENT_PIC_BACK = "pic_backcolor";
	public static final String EVENT_PIC_BACKCOLOR = "pic_background_color_slider";
	public static final String EVENT_PIC_BACKCOLOR_BRIGHT = "pic_background_brightness_slider";
	public static final String EVENT_PIC_BACKIMAGE = "pic_backimage";
	public static final String EVENT_PIC_PROJECTION = "pic_projection";

	public static final String EVENT_PIC_CONFIRM = "pic_confirm";

	/**
	 * getImageFilterAction selects from these 24 filter names, in the same order as its cases. The
	 * suffixes are the reported names, not the enum constant names.
	 */
	public static final String EVENT_PIC_NONE = "pic_none";
	public static final String EVENT_PIC_PYXYS = "pic_Pyxis";
	public static final String EVENT_PIC_VIRGO = "pic_Virgo";
	public static final String EVENT_PIC_GEMINI = "pic_Gemini";
	public static final String EVENT_PIC_ORION = "pic_Orion";
	public static final String EVENT_PIC_LIBRA = "pic_Libra";
	public static final String EVENT_PIC_PAVO = "pic_Pavo";
	public static final String EVENT_PIC_LYNX = "pic_Lynx";
	public static final String EVENT_PIC_GRUS = "pic_Grus";
	public static final String EVENT_PIC_CARINA = "pic_Carina";
	public static final String EVENT_PIC_VELA = "pic_Vela";
	public static final String EVENT_PIC_SAGITTAR = "pic_Sagittar";
	public static final String EVENT_PIC_AQUIRA = "pic_Aquira";
	public static final String EVENT_PIC_SCORPIUS = "pic_Scorpius";
	public static final String EVENT_PIC_ANDROME = "pic_Androme";
	public static final String EVENT_PIC_CORONAB = "pic_Coronab";
	public static final String EVENT_PIC_SERPENS = "pic_Serpens";
	public static final String EVENT_PIC_DELPHINUS = "pic_Delphinus";
	public static final String EVENT_PIC_ERIDANUS = "pic_Eridanus";
	public static final String EVENT_PIC_CRATER = "pic_Crater";
	public static final String EVENT_PIC_PEGASUS = "pic_Pegasus";
	public static final String EVENT_PIC_CEPHEUS = "pic_Cepheus";
	public static final String EVENT_PIC_LEONEL = "pic_Leonel";
	public static final String EVENT_PIC_PERSEUS = "pic_Perseus";

	/**
	 * getImageCorrectionAction selects from these seven. Its WHITE_BALANCE item is reported as
	 * pic_color_temperature.
	 */
	public static final String EVENT_PIC_EXPOSURE = "pic_exposure";
	public static final String EVENT_PIC_CONTRAST = "pic_contrast";
	public static final String EVENT_PIC_TEMPERATURE = "pic_color_temperature";
	public static final String EVENT_PIC_HIGHLIGHT = "pic_highlight";
	public static final String EVENT_PIC_SHADOW = "pic_shadow";
	public static final String EVENT_PIC_BRIGHTNESS = "pic_brightness";
	public static final String EVENT_PIC_SATURATION = "pic_saturation";

	/**
	 * Tilt-correction events use a "photo_" prefix, so the reported names group apart from the
	 * pic_ names.
	 */
	public static final String EVENT_PIC_TILT_CORRECTION_OPEN = "photo_tilt_correction_open";
	public static final String EVENT_PIC_TILT_CORRECTION_X = "photo_tilt_correction_change_x";
	public static final String EVENT_PIC_TILT_CORRECTION_Y = "photo_tilt_correction_change_y";
	public static final String EVENT_PIC_TILT_CORRECTION_Z = "photo_tilt_correction_change_z";
	public static final String EVENT_PIC_TILT_CORRECTION_RESET = "photo_tilt_correction_reset";

	/**
	 * getTrimmingAction reads the ratio, free, square and original names in this block. Ratios are
	 * written width_height, so 16_9 is landscape.
	 */
	public static final String EVENT_PIC_16_9 = "pic_16_9";
	public static final String EVENT_PIC_4_3 = "pic_4_3";
	public static final String EVENT_PIC_3_2 = "pic_3_2";
	public static final String EVENT_PIC_2_1 = "pic_2_1";
	public static final String EVENT_PIC_FREE = "pic_free";
	public static final String EVENT_PIC_SQUARE = "pic_square";
	public static final String EVENT_PIC_ORIGINAL = "pic_original";
	public static final String EVENT_PIC_STRAIGHT = "pic_straight";
	public static final String EVENT_PIC_LITTLEPLANET = "pic_littleplanet";
	public static final String EVENT_PIC_MIRRORBALL = "pic_mirrorball";
	public static final String EVENT_PIC_FLAT = "pic_flat";

	/**
	 * Portrait ratios, reported by getTrimmingAction for TWO_BY_THREE, THREE_BY_FOUR and
	 * NINE_BY_SIXTEEN.
	 */
	public static final String EVENT_PIC_9_16 = "pic_9_16";
	public static final String EVENT_PIC_3_4 = "pic_3_4";
	public static final String EVENT_PIC_2_3 = "pic_2_3";

	public static final String EVENT_PIC_BLUR_ADD = "pic_blur_add";
	public static final String EVENT_PIC_BLUR_ERASE = "pic_blur_erase";

	/**
	 * The stamp add, fix and remove values have no "pic_" prefix, unlike the pic_stamp_text value
	 * beside them.
	 */
	public static final String EVENT_PIC_STAMP_ADD = "stamp_add";
	public static final String EVENT_PIC_STAMP_FIX = "stamp_fix";
	public static final String EVENT_PIC_STAMP_REMOVE = "stamp_remove";
	public static final String EVENT_PIC_STAMP_TEXT = "pic_stamp_text";

	public static final String EVENT_PIC_TEXT_ADD = "pic_text_add";
	public static final String EVENT_PIC_TEXT_ATTACH = "pic_text_attach";
	public static final String EVENT_PIC_TEXT_DELETE = "pic_text_delete";
	public static final String EVENT_PIC_TEXT_PALLET = "pic_pallet";
	public static final String EVENT_PIC_TEXT_FONT = "pic_text_font";
	public static final String EVENT_PIC_TEXT_SLIDER_HUE = "pic_slider_hue";
	public static final String EVENT_PIC_TEXT_SLIDER_ALPHA = "pic_slider_alpha";
	public static final String EVENT_PIC_TEXT_SLIDER_BRIGHTNESS = "pic_slider_brightness";
	public static final String EVENT_PIC_TEXT_SLIDER_SATURATION = "pic_slider_saturation";

	public static final String EVENT_PIC_TAP_BLUR_SAVE = "pic_blursave";
	public static final String EVENT_PIC_TAP_BLUR_ERASE = "pic_blurerase";
	public static final String EVENT_PIC_TEXTCOLOR = "pic_textcolor";
	public static final String EVENT_PIC_TEXTFONT = "pic_textfont";
	public static final String EVENT_PIC_TEXTCOLOR_SLIDER = "pic_textcolor_slider";
	public static final String EVENT_PIC_TEXTCOLOR_PALLET = "pic_textcolor_pallet";

	public static final String EVENT_EDIT_IMAGE = "pic_edit";

	/**
	 * getImageSnsAction chooses among the platform names in this block by string resource id.
	 */
	public static final String EVENT_SHARE_IMAGE = "pic_share";
	public static final String EVENT_SHARE_360LOCAL = "pic_360local";
	public static final String EVENT_SHARE_360SHARE = "pic_360share";
	public static final String EVENT_SHARE_FACEBOOK = "pic_Facebook";
	public static final String EVENT_SHARE_INSTAGRAM = "pic_Instagram";
	public static final String EVENT_SHARE_LINE = "pic_LINE";
	public static final String EVENT_SHARE_OTHERS = "pic_Others";
	public static final String EVENT_SHARE_TEMPORARY_SAVE = "pic_Temporarily_save";
	public static final String EVENT_SHARE_TWITTER = "pic_Twitter";
	public static final String EVENT_SHARE_WECHAT = "pic_WeChat";
	public static final String EVENT_SHARE_WEIBO = "pic_Weibo";
	public static final String EVENT_SHARE_WHATSAPP = "pic_WhatsApp";

	public static final String EVENT_ANIMATION_PHOTO = "pic_animation_photo";
	public static final String EVENT_ANIMATION_AUTO = "ani_auto";
	public static final String EVENT_ANIMATION_CUSTOM = "ani_custom";
	public static final String EVENT_ANIMATION_CUSTOM_SWITCH_LINE = "ani_cus_switch_line";
	public static final String EVENT_ANIMATION_CUSTOM_SPEED_SLIDER = "ani_cus_speed_slider";
	/**
	 * getEasingAction numbers its timing functions 1 to 6 in this order: LINEAR, QUART_IN,
	 * QUART_OUT, QUAD_IN_OUT, EXPO_IN_OUT, BACK_IN_OUT.
	 */
	public static final String EVENT_ANIMATION_CUSTOM_EASING_1 = "ani_cus_easing_1";
	public static final String EVENT_ANIMATION_CUSTOM_EASING_2 = "ani_cus_easing_2";
	public static final String EVENT_ANIMATION_CUSTOM_EASING_3 = "ani_cus_easing_3";
	public static final String EVENT_ANIMATION_CUSTOM_EASING_4 = "ani_cus_easing_4";
	public static final String EVENT_ANIMATION_CUSTOM_EASING_5 = "ani_cus_easing_5";
	public static final String EVENT_ANIMATION_CUSTOM_EASING_6 = "ani_cus_easing_6";
	/**
	 * Each suffix is a stop time with its point replaced by an underscore, so 0_8 stands for 0.8.
	 * getStopTimeAction pairs these by index with its stopTimes array, so a new stop needs an
	 * entry in both arrays at the same position.
	 */
	public static final String EVENT_ANIMATION_CUSTOM_STOP_0_0 = "ani_cus_stop_0_0";
	public static final String EVENT_ANIMATION_CUSTOM_STOP_0_3 = "ani_cus_stop_0_3";
	public static final String EVENT_ANIMATION_CUSTOM_STOP_0_5 = "ani_cus_stop_0_5";
	public static final String EVENT_ANIMATION_CUSTOM_STOP_0_8 = "ani_cus_stop_0_8";
	public static final String EVENT_ANIMATION_CUSTOM_STOP_1_0 = "ani_cus_stop_1_0";
	public static final String EVENT_ANIMATION_CUSTOM_STOP_1_5 = "ani_cus_stop_1_5";
	public static final String EVENT_ANIMATION_CUSTOM_POINT_ADD = "ani_cus_point_add";
	public static final String EVENT_ANIMATION_CUSTOM_POINT_MODIFY = "ani_cus_point_modify";
	public static final String EVENT_ANIMATION_CUSTOM_POINT_DELETE = "ani_cus_point_delete";
	public static final String EVENT_ANIMATION_CUSTOM_POINT_PROPERTY = "ani_cus_point_property";
	public static final String EVENT_ANIMATION_CUSTOM_STRAIGHT = "ani_cus_straight";
	public static final String EVENT_ANIMATION_CUSTOM_LONG_WAY = "ani_cus_long_way";
	public static final String EVENT_ANIMATION_CUSTOM_SHORTEST = "ani_cus_shortest";
	public static final String EVENT_ANIMATION_CUSTOM_MIRRORBALL = "ani_cus_mirrorball";
	public static final String EVENT_ANIMATION_CUSTOM_LITTLEPLANET = "ani_cus_littleplanet";
	public static final String EVENT_ANIMATION_BUILDING = "ani_building";
	public static final String EVENT_ANIMATION_FLOWER_GARDEN = "ani_flower_garden";
	public static final String EVENT_ANIMATION_GROUP_PHOTO1 = "ani_group_photo1";
	public static final String EVENT_ANIMATION_GROUP_PHOTO2 = "ani_group_photo2";
	public static final String EVENT_ANIMATION_MEAL = "ani_meal";
	public static final String EVENT_ANIMATION_SKY = "ani_sky";
	public static final String EVENT_ANIMATION_NATURE = "ani_nature";
	public static final String EVENT_ANIMATION_STARRY_SKY = "ani_starry_sky";
	public static final String EVENT_ANIMATION_POSITIONING = "ani_positioning";
	public static final String EVENT_ANIMATION_FACE_TO_FACE = "ani_face_to_face";
	public static final String EVENT_ANIMATION_HORIZONTAL = "ani_horizontal";

	/**
	 * Slider and share events for animation, morphing and timelapse output. The
	 * getAnimationSnsAction, getMorphingVideoSnsAction and getTimelapseVideoSnsAction lookups
	 * return the share names.
	 */
	public static final String EVENT_ANIMATION_SPEED = "pic_animation_slider_speed";
	public static final String EVENT_MORPHING_SPEED = "morphing_speed";
	public static final String EVENT_MORPHING_LOOP = "morphing_loop";
	public static final String EVENT_MORPHING_SAVE = "morphing_save";
	public static final String EVENT_MORPHING_SHARE_FACEBOOK = "morphing_Facebook";
	public static final String EVENT_MORPHING_SHARE_YOUTUBE = "morphing_YouTube";
	public static final String EVENT_MORPHING_SHARE_OTHER = "morphing_other";

	/**
	 * EVENT_TIMELAPSE_FPS holds the same text as the FPS key below, so that string can reach the
	 * analytics side both as an event name and as a parameter key.
	 */
	public static final String EVENT_TIMELAPSE_FPS = "timelapse_fps";
	public static final String EVENT_TIMELAPSE_SAVE = "timelapse_save";
	public static final String EVENT_TIMELAPSE_SHARE_FACEBOOK = "TL_Facebook";
	public static final String EVENT_TIMELAPSE_SHARE_YOUTUBE = "TL_YouTube";
	public static final String EVENT_TIMELAPSE_SHARE_OTHER = "TL_other";

	public static final String EVENT_ANIMATION_SHARE_FACEBOOK = "ani_Facebook";
	public static final String EVENT_ANIMATION_SHARE_YOUTUBE = "ani_YouTube";
	public static final String EVENT_ANIMATION_SHARE_INSTAGRAM = "ani_Instagram";
	public static final String EVENT_ANIMATION_SHARE_WHATSAPP = "ani_WhatsApp";
	public static final String EVENT_ANIMATION_SHARE_OTHER = "ani_other";

	public static final String EVENT_VIDEO_EDIT = "video_edit";

	/**
	 * getCroppedSnsAction returns the cropped-video share names from this block, and
	 * getSphereSnsActionCrop returns the 360 names in the next one.
	 */
	public static final String EVENT_VIDEO_CROP_SHARE_FACEBOOK = "video_crop_Facebook";
	public static final String EVENT_VIDEO_CROP_SHARE_YOUTUBE = "video_crop_YouTube";
	public static final String EVENT_VIDEO_CROP_SHARE_INSTAGRAM = "video_crop_Instagram";
	public static final String EVENT_VIDEO_CROP_SHARE_WHATSAPP = "video_crop_WhatsApp";
	public static final String EVENT_VIDEO_CROP_SHARE_OTHER = "video_crop_other";

	public static final String EVENT_VIDEO_CROP_SHARE_360LOCAL = "video_crop_360local";
	public static final String EVENT_VIDEO_CROP_SHARE_360FACEBOOK = "video_crop_360Facebook";
	public static final String EVENT_VIDEO_CROP_SHARE_360YOUTUBE = "video_crop_360YouTube";
	public static final String EVENT_VIDEO_CROP_SHARE_WECHAT = "video_crop_WeChat";

	public static final String EVENT_VIDEO_TELOP = "video_telop";
	public static final String EVENT_VIDEO_TRIM = "video_trim";
	public static final String EVENT_VIDEO_SNAPSHOT = "video_screenshot";
	public static final String EVENT_VIDEO_BGM = "video_bgm";
	public static final String EVENT_VIDEO_FILTER = "video_filter";
	public static final String EVENT_VIDEO_CROP_SIZE = "video_cropsize";
	public static final String EVENT_VIDEO_CORRECTION = "video_correction";
	public static final String EVENT_VIDEO_SHARE = "video_share";

	public static final String EVENT_VIDEO_BACK = "video_backcolor";
	public static final String EVENT_VIDEO_BACKCOLOR = "video_background_color_slider";
	public static final String EVENT_VIDEO_BACKCOLOR_BRIGHT = "video_background_brightness_slider";
	public static final String EVENT_VIDEO_BACKIMAGE = "video_backimage";
	public static final String EVENT_VIDEO_PROJECTION = "video_projection";

	public static final String EVENT_VIDEO_CONFIRM = "video_confirm";

	public static final String EVENT_VIDEO_SEMIAUTO_CROP = "semiauto_crop";
	public static final String EVENT_VIDEO_MANUAL_CROP = "manual_crop";

	/**
	 * Background-music and time-slider events for video editing. The slider values start with
	 * "video_timeslider_", while the TRIM_START and TRIM_END keys below lack the "video_" prefix.
	 */
	public static final String EVENT_VIDEO_BGM_NAME = "video_select_music";
	public static final String EVENT_VIDEO_BGM_MY_MUSIC = "video_bgm_my_music";
	public static final String EVENT_VIDEO_BGM_SELECT = "video_bgm_select";
	public static final String EVENT_VIDEO_BGM_SAMPLE = "video_bgm_sample";
	public static final String EVENT_VIDEO_BGM_MUTE = "video_bgm_mute";
	public static final String EVENT_VIDEO_BGM_ADD = "video_bgm_add";
	public static final String EVENT_VIDEO_BGM_DELETE = "video_bgm_delete";
	public static final String EVENT_SLIDER_START = "video_timeslider_start";
	public static final String EVENT_SLIDER_END = "video_timeslider_end";
	public static final String EVENT_VIDEO_BGM_START = "video_bgm_start";

	/**
	 * getVideoFilterAction selects from these 24 names. They mirror the photo filter block, with a
	 * "video_" prefix.
	 */
	public static final String EVENT_VIDEO_NONE = "video_none";
	public static final String EVENT_VIDEO_PYXYS = "video_Pyxis";
	public static final String EVENT_VIDEO_VIRGO = "video_Virgo";
	public static final String EVENT_VIDEO_GEMINI = "video_Gemini";
	public static final String EVENT_VIDEO_ORION = "video_Orion";
	public static final String EVENT_VIDEO_LIBRA = "video_Libra";
	public static final String EVENT_VIDEO_PAVO = "video_Pavo";
	public static final String EVENT_VIDEO_LYNX = "video_Lynx";
	public static final String EVENT_VIDEO_GRUS = "video_Grus";
	public static final String EVENT_VIDEO_CARINA = "video_Carina";
	public static final String EVENT_VIDEO_VELA = "video_Vela";
	public static final String EVENT_VIDEO_SAGITTAR = "video_Sagittar";
	public static final String EVENT_VIDEO_AQUIRA = "video_Aquira";
	public static final String EVENT_VIDEO_SCORPIUS = "video_Scorpius";
	public static final String EVENT_VIDEO_ANDROME = "video_Androme";
	public static final String EVENT_VIDEO_CORONAB = "video_Coronab";
	public static final String EVENT_VIDEO_SERPENS = "video_Serpens";
	public static final String EVENT_VIDEO_DELPHINUS = "video_Delphinus";
	public static final String EVENT_VIDEO_ERIDANUS = "video_Eridanus";
	public static final String EVENT_VIDEO_CRATER = "video_Crater";
	public static final String EVENT_VIDEO_PEGASUS = "video_Pegasus";
	public static final String EVENT_VIDEO_CEPHEUS = "video_Cepheus";
	public static final String EVENT_VIDEO_LEONEL = "video_Leonel";
	public static final String EVENT_VIDEO_PERSEUS = "video_Perseus";

	/**
	 * getVideoTrimmingAction covers the six ratio, square and original names. The 1.91:1 ratio is
	 * reported as video_191_1, with no separator inside 191.
	 */
	public static final String EVENT_VIDEO_4_5 = "video_4_5";
	public static final String EVENT_VIDEO_16_9 = "video_16_9";
	public static final String EVENT_VIDEO_1_91_1 = "video_191_1";
	public static final String EVENT_VIDEO_9_16 = "video_9_16";
	public static final String EVENT_VIDEO_SQUARE = "video_square";
	public static final String EVENT_VIDEO_ORIGINAL = "video_original";
	/**
	 * getProjectionAction returns these four projection names, for both photo and video callers of
	 * that method.
	 */
	public static final String EVENT_VIDEO_STRAIGHT = "video_straight";
	public static final String EVENT_VIDEO_LITTLEPLANET = "video_littleplanet";
	public static final String EVENT_VIDEO_MIRRORBALL = "video_mirrorball";
	public static final String EVENT_VIDEO_FLAT = "video_flat";

	/**
	 * getVideoCorrectionAction selects from these seven, in the same order as the photo correction
	 * names.
	 */
	public static final String EVENT_VIDEO_EXPOSURE = "video_exposure";
	public static final String EVENT_VIDEO_CONTRAST = "video_contrast";
	public static final String EVENT_VIDEO_TEMPERATURE = "video_color_temperature";
	public static final String EVENT_VIDEO_HIGHLIGHT = "video_highlight";
	public static final String EVENT_VIDEO_SHADOW = "video_shadow";
	public static final String EVENT_VIDEO_BRIGHTNESS = "video_brightness";
	public static final String EVENT_VIDEO_SATURATION = "video_saturation";

	public static final String EVENT_VIDEO_TILT_CORRECTION_OPEN = "video_tilt_correction_open";
	public static final String EVENT_VIDEO_TILT_CORRECTION_X = "video_tilt_correction_change_x";
	public static final String EVENT_VIDEO_TILT_CORRECTION_Y = "video_tilt_correction_change_y";
	public static final String EVENT_VIDEO_TILT_CORRECTION_Z = "video_tilt_correction_change_z";
	public static final String EVENT_VIDEO_TILT_CORRECTION_RESET = "video_tilt_correction_reset";

	public static final String EVENT_APP_CLOSE="close_app";

	public static final String EVENT_VIDEO_WIPE = "video_wipe";

	/**
	 * getWipeAction returns these. Its OVAL type is reported under the value video_wipe_opal
	 * exactly as written.
	 */
	public static final String EVENT_VIDEO_WIPE_NONE = "video_wipe_none";
	public static final String EVENT_VIDEO_WIPE_OPAL = "video_wipe_opal";
	public static final String EVENT_VIDEO_WIPE_ROUND = "video_wipe_round";
	public static final String EVENT_VIDEO_WIPE_SQUARE = "video_wipe_square";
	public static final String EVENT_VIDEO_WIPE_3_2 = "video_wipe_3_2";

	/**
	 * Caption (telop) editing events. No lookup here returns them, so callers pass them to
	 * sendEvent directly.
	 */
	public static final String EVENT_VIDEO_TELOP_ADD = "video_telop_add";
	public static final String EVENT_VIDEO_TELOP_COPY = "video_telop_copy";
	public static final String EVENT_VIDEO_TELOP_DELETE = "video_telop_delete";
	public static final String EVENT_VIDEO_TELOP_DIVIDE = "video_telop_divide";
	public static final String EVENT_VIDEO_TELOP_FONT = "video_telop_font";
	public static final String EVENT_VIDEO_TELOP_LEFT_ALIGN = "video_telop_left_align";
	public static final String EVENT_VIDEO_TELOP_CENTER_ALIGN = "video_telop_center_align";
	public static final String EVENT_VIDEO_TELOP_RIGHT_ALIGN = "video_telop_right_align";
	public static final String EVENT_VIDEO_TELOP_POSITION = "video_telop_position";
	public static final String EVENT_VIDEO_TELOP_BAR_DURATION_TIME = "video_telop_bar_duration_time";
	public static final String EVENT_VIDEO_TELOP_TEXT_COLOR = "video_telop_text_color";
	public static final String EVENT_VIDEO_TELOP_BACKGROUND_COLOR = "video_telop_background_color";
	public static final String EVENT_VIDEO_TELOP_TEXT_EDIT = "video_telop_text_edit";
	public static final String EVENT_VIDEO_TELOP_TEXT_SPACE = "video_telop_text_space";
	public static final String EVENT_VIDEO_TELOP_BOX_STYLE = "video_telop_box_style";
	public static final String EVENT_VIDEO_TELOP_BGM_MUTE = "video_telop_bgm_mute";

	public static final String EVENT_VIDEO_TELOP_NORMAL_STYLE = "video_telop_normal_style";
	public static final String EVENT_VIDEO_TELOP_BOX_TRANSLUCENT_STYLE = "video_telop_box_translucent_style";
	public static final String EVENT_VIDEO_TELOP_NEON_STYLE = "video_telop_neon_style";

	/**
	 * getVideoSnsAction returns five of these platform names, and getSphereSnsAction returns the
	 * two 360 names.
	 */
	public static final String EVENT_VIDEO_SHARE_360LOCAL = "video_360local";
	public static final String EVENT_VIDEO_SHARE_FACEBOOK = "video_Facebook";
	public static final String EVENT_VIDEO_SHARE_YOUTUBE = "video_YouTube";
	public static final String EVENT_VIDEO_SHARE_INSTAGRAM = "video_Instagram";
	public static final String EVENT_VIDEO_SHARE_WHATSAPP = "video_WhatsApp";
	public static final String EVENT_VIDEO_SHARE_WECHAT = "video_wechat";
	public static final String EVENT_VIDEO_SHARE_360FACEBOOK = "video_360Facebook";
	public static final String EVENT_VIDEO_SHARE_360YOUTUBE = "video_360YouTube";
	public static final String EVENT_VIDEO_SHARE_TEMP_SAVE = "video_Temporarily_saved";
	public static final String EVENT_VIDEO_SHARE_OTHER = "video_other";

	public static final String EVENT_VIDEO_JOIN_EDIT = "edit_video_join";

	public static final String EVENT_VIDEO_JOIN_MOVIE_ADD = "video_join_movie_add";
	public static final String EVENT_VIDEO_JOIN_MOVIE_DELETE = "video_join_movie_delete";

	/**
	 * getVideoJoinTheme maps its five theme types onto these effect names.
	 */
	public static final String EVENT_VIDEO_JOIN_EFFECT_NONE = "video_join_effect_none";
	public static final String EVENT_VIDEO_JOIN_EFFECT_VIVID = "video_join_effect_vivid";
	public static final String EVENT_VIDEO_JOIN_EFFECT_MONOCHROME = "video_join_effect_monochrome";
	public static final String EVENT_VIDEO_JOIN_EFFECT_RETRO = "video_join_effect_retro";
	public static final String EVENT_VIDEO_JOIN_EFFECT_TOYCAMERA = "video_join_effect_toycamera";

	/**
	 * getVideoJoinTransition maps five transition types onto names in this block.
	 */
	public static final String EVENT_VIDEO_JOIN_TRANSITION_NONE = "video_join_transition_none";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_05FRAME = "video_join_transition_0_5_frame";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_LASTFRAME = "video_join_transition_lastframe";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_SLIDEIN = "video_join_transition_slidein";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_SLIDEOUT = "video_join_transition_slideout";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_FADEIN = "video_join_transition_fadein";
	public static final String EVENT_VIDEO_JOIN_TRANSITION_FADEOUT = "video_join_transition_fadeout";

	/**
	 * getVideoJoinSnsAction returns the Facebook and YouTube join share names.
	 */
	public static final String EVENT_VIDEO_JOIN_SAVE = "video_join_save";
	public static final String EVENT_VIDEO_JOIN_SHARE_FACEBOOK = "video_join_Facebook";
	public static final String EVENT_VIDEO_JOIN_SHARE_YOUTUBE = "video_join_YouTube";
	public static final String EVENT_VIDEO_JOIN_SHARE_OTHER = "video_join_other";

	/**
	 * Plain strings for callers that build a params Bundle. sendEvent forwards any Bundle
	 * unchanged, so keys put into it reach logEvent under these exact texts.
	 */
	public static final String PARAM_CAMERA_MODEL = "camera_model";
	public static final String TRIM_START = "timeslider_start";
	public static final String TRIM_END = "timeslider_end";
	public static final String BACKGROUND_COLOR = "background_color";
	public static final String ANIMATION_SPEED = "animation_speed";
	public static final String BGM_NAME = "music_name";
	public static final String BGM_START = "bgm_start";
	public static final String FPS = "timelapse_fps";
	public static final String STAMP_ID = "stamp_id";
	public static final String INFO = "info";
	public static final String POSTS = "posts";
	public static final String THETA_MODEL_NAME = "theta_model_name";


	/**
	 * Created when the class is first initialised, before init runs. Its only job is to hold the
	 * application reference that init writes and sendEvent reads.
	 */
	private static final FAUtil mSingleton = new FAUtil();
	/**
	 * Tagged with the simple class name, FAUtil. Every message here is debug level.
	 */
	private static final Logger LOG = new Logger(FAUtil.class.getSimpleName());

	/**
	 * Null until init runs. A weak reference does not keep the application alive, and once the
	 * application is collected, get() returns null and events are skipped.
	 */
	private WeakReference<CalnoTorApplication> mCalnoTorApplication;

	/**
	 * Stores the application so that sendEvent can reach its analytics. It must run before any
	 * sendEvent, because until then this field is null and sendEvent throws a NullPointerException
	 * when it dereferences it. A later call replaces the earlier reference.
	 */
	public static void init(final CalnoTorApplication application) {

		mSingleton.mCalnoTorApplication = new WeakReference<>(application);
	}

	/**
	 * Sends an event with no parameters by passing a null Bundle, which reaches logEvent as null.
	 */
	public static void sendEvent(String event) {

		sendEvent(event, null);
	}

	/**
	 * Writes a debug line, then hands the name and Bundle to the application's analytics when the
	 * application is still reachable.
	 */
	public static void sendEvent(String event, Bundle params) {

		// The message is built on every call, before LOG.d runs. A null Bundle prints as "null".
		LOG.d(String.format("sendEvent(event: %s, params: %s)", event, params));

        // Throws a NullPointerException if init was never called, because the reference object
        // itself is then null.
        CalnoTorApplication app = mSingleton.mCalnoTorApplication.get();
        // When the application has been collected, the event is dropped silently, and the debug
        // line above is the only trace of it.
        if (app != null) {
            app.getAnalytics().logEvent(event, params);
        }
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getImageSnsAction(int resId) {
		// Double-brace initialisation creates an anonymous HashMap subclass and fills it on every
		// call. Keys are string resource ids boxed to Integer. If two keys are equal, the later
		// put overwrites the earlier entry.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_instagram, EVENT_SHARE_INSTAGRAM);
			put(R.string.share_facebook, EVENT_SHARE_FACEBOOK);
			put(R.string.share_twitter, EVENT_SHARE_TWITTER);
			// The WeChat and Weibo keys come from LocalizationUtil.getLocalizedResource rather
			// than the raw resource id. A caller reaches these two entries only by passing the
			// same int that call returns.
			put(LocalizationUtil.getLocalizedResource(R.string.share_wechat), EVENT_SHARE_WECHAT);
			put(LocalizationUtil.getLocalizedResource(R.string.share_weibo), EVENT_SHARE_WEIBO);
			put(R.string.share_line, EVENT_SHARE_LINE);
			put(R.string.share_whatsapp, EVENT_SHARE_WHATSAPP);
		}};
		// An id not among the keys gives null here, for example a YouTube id, which this photo map
		// does not hold.
		String ret = map.get(resId);
		// Unknown ids become an empty string and a debug log line instead of null, so the result
		// can always be concatenated or compared without a null check.
		if (ret == null) {
			ret = "";
			LOG.d("getImageSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getTimelapseVideoSnsAction(int resId) {
		// Only Facebook and YouTube ids are mapped for timelapse. Every other id, including
		// Instagram, takes the empty-string path below.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_TIMELAPSE_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_TIMELAPSE_SHARE_YOUTUBE);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getVideoSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getMorphingVideoSnsAction(int resId) {
		// Same two-entry map as the timelapse lookup, but it returns the morphing share names.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_MORPHING_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_MORPHING_SHARE_YOUTUBE);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getMorphingVideoSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getAnimationSnsAction(int resId) {
		// Five share targets for animations. The last one is keyed through
		// LocalizationUtil.getLocalizedResource instead of the raw id.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_ANIMATION_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_ANIMATION_SHARE_YOUTUBE);
			put(R.string.share_instagram, EVENT_ANIMATION_SHARE_INSTAGRAM);
			put(R.string.share_whatsapp, EVENT_ANIMATION_SHARE_WHATSAPP);
			put(LocalizationUtil.getLocalizedResource(R.string.share_others), EVENT_ANIMATION_SHARE_OTHER);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getVideoSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getSphereSnsAction(int resId) {
		// Maps Facebook and YouTube ids to the 360 video share names. Other ids give an empty
		// string and a debug log line.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_VIDEO_SHARE_360FACEBOOK);
			put(R.string.share_youtube, EVENT_VIDEO_SHARE_360YOUTUBE);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getSphereSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getSphereSnsActionCrop(int resId) {
		// Same keys as getSphereSnsAction, but it returns the cropped-video 360 names. Its log
		// line carries the getSphereSnsAction label.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_VIDEO_CROP_SHARE_360FACEBOOK);
			put(R.string.share_youtube, EVENT_VIDEO_CROP_SHARE_360YOUTUBE);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getSphereSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getVideoSnsAction(int resId) {
		// Five video targets. The WeChat key again comes from
		// LocalizationUtil.getLocalizedResource, while the other four are raw resource ids.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_VIDEO_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_VIDEO_SHARE_YOUTUBE);
			put(R.string.share_instagram, EVENT_VIDEO_SHARE_INSTAGRAM);
			put(LocalizationUtil.getLocalizedResource(R.string.share_wechat), EVENT_VIDEO_SHARE_WECHAT);
			put(R.string.share_whatsapp, EVENT_VIDEO_SHARE_WHATSAPP);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getVideoSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * リソースIDに紐付くシェア先の登録文字列を取得する
	 * @param resId リソースID
	 * @return シェア先の登録文字列
	 */
	public static String getCroppedSnsAction(int resId) {
		// Same five keys as getVideoSnsAction, each paired with its video_crop_ counterpart. For
		// example, the YouTube id yields video_crop_YouTube.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_VIDEO_CROP_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_VIDEO_CROP_SHARE_YOUTUBE);
			put(R.string.share_instagram, EVENT_VIDEO_CROP_SHARE_INSTAGRAM);
			put(LocalizationUtil.getLocalizedResource(R.string.share_wechat), EVENT_VIDEO_CROP_SHARE_WECHAT);
			put(R.string.share_whatsapp, EVENT_VIDEO_CROP_SHARE_WHATSAPP);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getCroppedSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * フィルタタイプから対応するアクション名を取得する
	 * @param type フィルタタイプ
	 * @return アクション名
	 */
	public static String getImageFilterAction(ImageFilter.FilterType type) {
		String ret;
		// Switching on a null enum throws a NullPointerException before any case is tested. The
		// default case catches constants this switch does not list and returns an empty string
		// without logging.
		switch (type) {
		case NONE:
			ret = EVENT_PIC_NONE;
			break;
		// Several filters are reported under names unlike their constants. MONO becomes pic_Pyxis,
		// and THETA1 through THETA5 become Pavo, Lynx, Grus, Carina and Vela in that order.
		case MONO:
			ret = EVENT_PIC_PYXYS;
			break;
		case VIRGO:
			ret = EVENT_PIC_VIRGO;
			break;
		case GEMINI:
			ret = EVENT_PIC_GEMINI;
			break;
		case ORION:
			ret = EVENT_PIC_ORION;
			break;
		case LIBRA:
			ret = EVENT_PIC_LIBRA;
			break;
		case THETA1:
			ret = EVENT_PIC_PAVO;
			break;
		case THETA2:
			ret = EVENT_PIC_LYNX;
			break;
		case THETA3:
			ret = EVENT_PIC_GRUS;
			break;
		case THETA4:
			ret = EVENT_PIC_CARINA;
			break;
		case THETA5:
			ret = EVENT_PIC_VELA;
			break;
		case SAGITTAR:
			ret = EVENT_PIC_SAGITTAR;
			break;
		case AQUIRA:
			ret = EVENT_PIC_AQUIRA;
			break;
		case SCORPIUS:
			ret = EVENT_PIC_SCORPIUS;
			break;
		case ANDROME:
			ret = EVENT_PIC_ANDROME;
			break;
		case CORONAB:
			ret = EVENT_PIC_CORONAB;
			break;
		case SERPENS:
			ret = EVENT_PIC_SERPENS;
			break;
		case DELPHINUS:
			ret = EVENT_PIC_DELPHINUS;
			break;
		case ERIDANUS:
			ret = EVENT_PIC_ERIDANUS;
			break;
		case CRATER:
			ret = EVENT_PIC_CRATER;
			break;
		case PEGASUS:
			ret = EVENT_PIC_PEGASUS;
			break;
		case CEPHEUS:
			ret = EVENT_PIC_CEPHEUS;
			break;
		case LEONEL:
			ret = EVENT_PIC_LEONEL;
			break;
		case PERSEUS:
			ret = EVENT_PIC_PERSEUS;
			break;
		// The result is an empty string rather than null, so an unlisted filter can still be
		// passed to sendEvent.
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * フィルタタイプから対応するアクション名を取得する
	 * @param type フィルタタイプ
	 * @return アクション名
	 */
	public static String getVideoFilterAction(FilterType type) {
		String ret;
		// This switch uses the imported FilterType, a separate enum from ImageFilter.FilterType,
		// with matching constant names and the same name mapping.
		switch (type) {
		case NONE:
			ret = EVENT_VIDEO_NONE;
			break;
		case MONO:
			ret = EVENT_VIDEO_PYXYS;
			break;
		case VIRGO:
			ret = EVENT_VIDEO_VIRGO;
			break;
		case GEMINI:
			ret = EVENT_VIDEO_GEMINI;
			break;
		case ORION:
			ret = EVENT_VIDEO_ORION;
			break;
		case LIBRA:
			ret = EVENT_VIDEO_LIBRA;
			break;
		// THETA1 to THETA5 map to Pavo, Lynx, Grus, Carina and Vela, just as in the photo lookup.
		case THETA1:
			ret = EVENT_VIDEO_PAVO;
			break;
		case THETA2:
			ret = EVENT_VIDEO_LYNX;
			break;
		case THETA3:
			ret = EVENT_VIDEO_GRUS;
			break;
		case THETA4:
			ret = EVENT_VIDEO_CARINA;
			break;
		case THETA5:
			ret = EVENT_VIDEO_VELA;
			break;
		case SAGITTAR:
			ret = EVENT_VIDEO_SAGITTAR;
			break;
		case AQUIRA:
			ret = EVENT_VIDEO_AQUIRA;
			break;
		case SCORPIUS:
			ret = EVENT_VIDEO_SCORPIUS;
			break;
		case ANDROME:
			ret = EVENT_VIDEO_ANDROME;
			break;
		case CORONAB:
			ret = EVENT_VIDEO_CORONAB;
			break;
		case SERPENS:
			ret = EVENT_VIDEO_SERPENS;
			break;
		case DELPHINUS:
			ret = EVENT_VIDEO_DELPHINUS;
			break;
		case ERIDANUS:
			ret = EVENT_VIDEO_ERIDANUS;
			break;
		case CRATER:
			ret = EVENT_VIDEO_CRATER;
			break;
		case PEGASUS:
			ret = EVENT_VIDEO_PEGASUS;
			break;
		case CEPHEUS:
			ret = EVENT_VIDEO_CEPHEUS;
			break;
		case LEONEL:
			ret = EVENT_VIDEO_LEONEL;
			break;
		case PERSEUS:
			ret = EVENT_VIDEO_PERSEUS;
			break;
		// Unlisted constants give an empty string with no log line, unlike the correction lookups.
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * 補正タイプから対応するイベント名を取得する
	 * @param type 補正タイプ
	 * @return イベント名
	 */
	public static String getImageCorrectionAction(ImageCorrectionItems.ImageCorrectionItemType type) {
		String ret;
		// Calling equals on the constant rather than on type means a null argument never throws.
		// It fails every test and reaches the logging else branch.
		if (ImageCorrectionItems.ImageCorrectionItemType.EXPOSURE.equals(type)) {
			ret = EVENT_PIC_EXPOSURE;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.CONTRAST.equals(type)) {
			ret = EVENT_PIC_CONTRAST;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.WHITE_BALANCE.equals(type)) {
			ret = EVENT_PIC_TEMPERATURE;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.HIGHLIGHT.equals(type)) {
			ret = EVENT_PIC_HIGHLIGHT;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.SHADOW.equals(type)) {
			ret = EVENT_PIC_SHADOW;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.BRIGHTNESS.equals(type)) {
			ret = EVENT_PIC_BRIGHTNESS;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.SATURATION.equals(type)) {
			ret = EVENT_PIC_SATURATION;
		} else {
			// Covers null and any item type not tested above. The debug line records the value,
			// for example "null".
			ret = "";
			LOG.d("getImageCorrectionAction() Error: " + type);
		}
		return ret;
	}

	/**
	 * 補正タイプから対応するイベント名を取得する
	 * @param type 補正タイプ
	 * @return イベント名
	 */
	public static String getVideoCorrectionAction(ImageCorrectionItems.ImageCorrectionItemType type) {
		String ret;
		// Same comparison order and null behaviour as getImageCorrectionAction, but it returns the
		// video_ names.
		if (ImageCorrectionItems.ImageCorrectionItemType.EXPOSURE.equals(type)) {
			ret = EVENT_VIDEO_EXPOSURE;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.CONTRAST.equals(type)) {
			ret = EVENT_VIDEO_CONTRAST;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.WHITE_BALANCE.equals(type)) {
			ret = EVENT_VIDEO_TEMPERATURE;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.HIGHLIGHT.equals(type)) {
			ret = EVENT_VIDEO_HIGHLIGHT;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.SHADOW.equals(type)) {
			ret = EVENT_VIDEO_SHADOW;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.BRIGHTNESS.equals(type)) {
			ret = EVENT_VIDEO_BRIGHTNESS;
		} else if (ImageCorrectionItems.ImageCorrectionItemType.SATURATION.equals(type)) {
			ret = EVENT_VIDEO_SATURATION;
		} else {
			// A null or untested type returns an empty string and logs under the video method's
			// name.
			ret = "";
			LOG.d("getVideoCorrectionAction() Error: " + type);
		}
		return ret;
	}

	/**
	 * トリミングタイプにあったEventActionを返す
	 * @param type トリミングタイプ
	 * @return EventAction
	 */
	public static String getTrimmingAction(Trimming.TrimmingType type) {

		// A fresh HashMap is built on each call. Unlike the switch-based lookups, it accepts a
		// null type without throwing.
		Map<Trimming.TrimmingType, String> map = new HashMap<>();
		map.put(Trimming.TrimmingType.ORIGINAL, EVENT_PIC_ORIGINAL);
		map.put(Trimming.TrimmingType.FREE, EVENT_PIC_FREE);
		map.put(Trimming.TrimmingType.SQUARE, EVENT_PIC_SQUARE);
		map.put(Trimming.TrimmingType.TWO_BY_ONE, EVENT_PIC_2_1);
		map.put(Trimming.TrimmingType.FOUR_BY_THREE, EVENT_PIC_4_3);
		// SIX_BY_FOUR is reported as pic_3_2, the same ratio reduced to lowest terms.
		map.put(Trimming.TrimmingType.SIX_BY_FOUR, EVENT_PIC_3_2);
		map.put(Trimming.TrimmingType.SIXTEEN_BY_NINE, EVENT_PIC_16_9);
		map.put(Trimming.TrimmingType.TWO_BY_THREE, EVENT_PIC_2_3);
		map.put(Trimming.TrimmingType.THREE_BY_FOUR, EVENT_PIC_3_4);
		map.put(Trimming.TrimmingType.NINE_BY_SIXTEEN, EVENT_PIC_9_16);

		// Types with no entry, and a null type, return null rather than an empty string.
		// FOUR_BY_FIVE and ONE_POINT_NINE_ONE_BY_ONE, which getVideoTrimmingAction handles, are
		// among them. A caller that forwards the result passes null as the event name.
		return map.get(type);
	}

	/**
	 * トリミングタイプにあったEventActionを返す
	 * @param type トリミングタイプ
	 * @return EventAction
	 */
	public static String getVideoTrimmingAction(Trimming.TrimmingType type) {

		String ret;
		// Covers only the six video crop types. FREE, TWO_BY_ONE and the other photo-only ratios
		// fall to the default case and give an empty string, and a null type throws.
		switch (type) {
		case ORIGINAL:
			ret = EVENT_VIDEO_ORIGINAL;
			break;
		case SQUARE:
			ret = EVENT_VIDEO_SQUARE;
			break;
		// The 1.91:1 ratio maps to video_191_1.
		case ONE_POINT_NINE_ONE_BY_ONE:
			ret = EVENT_VIDEO_1_91_1;
			break;
		case FOUR_BY_FIVE:
			ret = EVENT_VIDEO_4_5;
			break;
		case SIXTEEN_BY_NINE:
			ret = EVENT_VIDEO_16_9;
			break;
		case NINE_BY_SIXTEEN:
			ret = EVENT_VIDEO_9_16;
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * 投影タイプにあったEventActionを返す
	 * @param type 投影タイプ
	 * @return EventAction
	 */
	public static String getProjectionAction(Projection.ProjectionType type) {

		String ret;
		// All four projection types map to the video_ event names, whichever screen the caller is
		// on.
		switch (type) {
		case MIRROR_BALL:
			ret = EVENT_VIDEO_MIRRORBALL;
			break;
		case LITTLE_PLANET:
			ret = EVENT_VIDEO_LITTLEPLANET;
			break;
		// EQUIRECTANGULAR is reported as flat and RECTILINEAR as straight.
		case EQUIRECTANGULAR:
			ret = EVENT_VIDEO_FLAT;
			break;
		case RECTILINEAR:
			ret = EVENT_VIDEO_STRAIGHT;
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * ワイプタイプからワイプ名を取得
	 * @param type ワイプタイプ
	 * @return 文字列
	 */
	public static String getWipeAction(WipeType type) {

		String ret;
		// Five wipe types are listed. Any other value gives an empty string, and a null type
		// throws a NullPointerException.
		switch (type) {
		case NONE:
			ret = EVENT_VIDEO_WIPE_NONE;
			break;
		// OVAL returns the constant whose value reads video_wipe_opal.
		case OVAL:
			ret = EVENT_VIDEO_WIPE_OPAL;
			break;
		case ROUND:
			ret = EVENT_VIDEO_WIPE_ROUND;
			break;
		case SQUARE:
			ret = EVENT_VIDEO_WIPE_SQUARE;
			break;
		case RATIO32:
			ret = EVENT_VIDEO_WIPE_3_2;
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * イージングタイプにあったEventActionを返す
	 * @param type イージングタイプ
	 * @return EventAction
	 */
	public static String getEasingAction(TimingFunction type) {

		String ret;
		// The easing number in the event name follows this case order, not any order inside
		// TimingFunction.
		switch (type) {
		case LINEAR:
			ret = EVENT_ANIMATION_CUSTOM_EASING_1;
			break;
		case QUART_IN:
			ret = EVENT_ANIMATION_CUSTOM_EASING_2;
			break;
		case QUART_OUT:
			ret = EVENT_ANIMATION_CUSTOM_EASING_3;
			break;
		case QUAD_IN_OUT:
			ret = EVENT_ANIMATION_CUSTOM_EASING_4;
			break;
		case EXPO_IN_OUT:
			ret = EVENT_ANIMATION_CUSTOM_EASING_5;
			break;
		case BACK_IN_OUT:
			ret = EVENT_ANIMATION_CUSTOM_EASING_6;
			break;
		default:
			ret = "";
			break;
		}
		return ret;
	}

	/**
	 * 滞在時間にあったEventActionを返す
	 * @param time 滞在時間
	 * @return EventAction
	 */
	public static String getStopTimeAction(double time) {

		// Indexes of the two arrays correspond. stopTimes[3] = 0.8 pairs with ani_cus_stop_0_8.
		double[] stopTimes = new double[]{0.0, 0.3, 0.5, 0.8, 1.0, 1.5};
		String[] stopActions = new String[]{
				EVENT_ANIMATION_CUSTOM_STOP_0_0, EVENT_ANIMATION_CUSTOM_STOP_0_3, EVENT_ANIMATION_CUSTOM_STOP_0_5,
				EVENT_ANIMATION_CUSTOM_STOP_0_8, EVENT_ANIMATION_CUSTOM_STOP_1_0, EVENT_ANIMATION_CUSTOM_STOP_1_5};

		String ret = "";
		// Stops at the first match. The stop times differ after scaling by ten, so at most one
		// index can match.
		for (int i = 0, n = stopTimes.length; i < n; ++i) {
			// Both sides are scaled by ten and truncated toward zero, which absorbs small
			// floating-point error. 0.3 * 10 is 3.0000000000000004 and truncates to 3, matching
			// stop 0.3. 0.35 also truncates to 3 and is reported as 0_3. 0.29 truncates to 2,
			// matches nothing and returns an empty string. -0.05 truncates to 0 and matches 0_0.
			if ((int)(time * 10) == (int)(stopTimes[i] * 10)) {
				ret = stopActions[i];
				break;
			}
		}

		// Times that match no stop, such as 2.0 or 0.1, return the initial empty string.
		return ret;
	}

	/**
	 * リスト表示内容にあったEventActionを返す
	 * @param listMode リスト表示内容
	 * @return EventAction
	 */
	public static String getListMode(HomeListHeaderView.HomeListMode listMode) {

		String ret;
		// Three list modes map to the view names. Other modes give an empty string, and a null
		// mode throws.
		switch (listMode) {
			case Flat:
				ret = EVENT_TOP_FLAT;
				break;
			case Thumbnail:
				ret = EVENT_TOP_THUMB;
				break;
			case Timeline:
				ret = EVENT_TOP_TIMELINE;
				break;
			default:
				ret = "";
				break;
		}
		return ret;
	}

	//****************************************************************************************
	// ヘルパー

	public static String getResourceName(Context context, int resId) {
		// Android's getResourceName returns a name of the form package:type/entry, for example
		// com.calnotor:string/share_facebook. For an id that is not found it throws
		// Resources.NotFoundException rather than returning null.
		String resourceName = context.getResources().getResourceName(resId);
		if (resourceName == null) {
			LOG.d("getResourceName() Error resId: " + resId);
			return "";
		}
		// Keeps only the part after the last slash, so the example above becomes share_facebook.
		// With no slash, the name is returned whole.
		int index = resourceName.lastIndexOf("/");
		if (index >= 0) {
			resourceName = resourceName.substring(index + 1);
		}
		return resourceName;
	}

	public static String getVideoJoinTheme(VideoJoinThemeType themeType) {

		// Built fresh on each call. A theme with no entry, or a null theme, returns null rather
		// than an empty string.
		Map<VideoJoinThemeType, String> map = new HashMap<>();
		map.put(VideoJoinThemeType.None, EVENT_VIDEO_JOIN_EFFECT_NONE);
		map.put(VideoJoinThemeType.Vivid, EVENT_VIDEO_JOIN_EFFECT_VIVID);
		map.put(VideoJoinThemeType.Monochrome, EVENT_VIDEO_JOIN_EFFECT_MONOCHROME);
		map.put(VideoJoinThemeType.Retro, EVENT_VIDEO_JOIN_EFFECT_RETRO);
		map.put(VideoJoinThemeType.ToyCamera, EVENT_VIDEO_JOIN_EFFECT_TOYCAMERA);

		return map.get(themeType);
	}

	public static String getVideoJoinTransition(VideoJoinItem.TransitionType transitionType) {

		// Five transition types are mapped. Any other value, or null, returns null, which callers
		// must handle before using the result as an event name.
		Map<VideoJoinItem.TransitionType, String> map = new HashMap<>();
		map.put(VideoJoinItem.TransitionType.NONE, EVENT_VIDEO_JOIN_TRANSITION_NONE);
		map.put(VideoJoinItem.TransitionType.FADE_IN, EVENT_VIDEO_JOIN_TRANSITION_FADEIN);
		map.put(VideoJoinItem.TransitionType.FADE_OUT, EVENT_VIDEO_JOIN_TRANSITION_FADEOUT);
		map.put(VideoJoinItem.TransitionType.SLIDE_IN, EVENT_VIDEO_JOIN_TRANSITION_SLIDEIN);
		map.put(VideoJoinItem.TransitionType.SLIDE_OUT, EVENT_VIDEO_JOIN_TRANSITION_SLIDEOUT);

		return map.get(transitionType);
	}

	public static String getVideoJoinSnsAction(int resId) {
		// Two-entry map as in the other share lookups. Ids other than Facebook and YouTube give an
		// empty string and a debug log line.
		Map<Integer, String> map = new HashMap<Integer, String>() {{
			put(R.string.share_facebook, EVENT_VIDEO_JOIN_SHARE_FACEBOOK);
			put(R.string.share_youtube, EVENT_VIDEO_JOIN_SHARE_YOUTUBE);
		}};
		String ret = map.get(resId);
		if (ret == null) {
			ret = "";
			LOG.d("getVideoJoinSnsAction() Error resId: " + resId);
		}
		return ret;
	}

	/**
	 * Positions are zero-based: 0 is the social tab, 1 all and 2 edited. A negative position or
	 * one of 3 or more returns an empty string.
	 */
	public static String getHomeTab(int position) {

		String ret;
		switch (position) {
			case 0:
				ret = EVENT_TOP_SOCIAL;
				break;
			case 1:
				ret = EVENT_TOP_ALL;
				break;
			case 2:
				ret = EVENT_TOP_EDITED;
				break;
			default:
				// No break follows because this is the last branch of the switch. Adding a case
				// after it would need one.
				ret = "";
		}

		return ret;
	}
}
