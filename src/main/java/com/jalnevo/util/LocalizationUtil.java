/*
 * Swaps resource ids, the default Locale and a Context's locale for China-specific variants when
 * mIsChina is set. getLocalizedResource is a fixed id-to-id table, while setDefaultLocale and
 * createLocalizedContext apply Locale.CHINA at process and Context level. mIsChina starts false
 * and nothing in this class assigns it, so as shown every method takes its unchanged path.
 */
package com.jalnevo.util;

import android.content.Context;
import android.content.res.Configuration;

import com.calnotor.R;

import java.util.Locale;

public class LocalizationUtil {

    /**
     * Private and initialized false, with no setter in this class. Each method below reads it
     * through isChina.
     */
    private static boolean mIsChina = false;

    public static boolean isChina() {
        return mIsChina;
    }

    /**
     * The private constructor means the class is used only through its static methods.
     */
    private LocalizationUtil() {
    }

    /**
     * Outside China the id passes straight through. In China each listed id maps to its _cn twin,
     * e.g. R.string.erase to R.string.erase_cn.
     */
    public static int getLocalizedResource(int resourceId) {
        if (!LocalizationUtil.isChina()) {
            return resourceId;
        }
        // String and array ids share one switch because both are int constants in R. Each case
        // returns, so none falls through.
        switch (resourceId) {
        // Package and exported class names in v1, v2 and old v2 forms, each with its own _cn
        // value.
        case R.string.theta_package_name_v1:
            return R.string.theta_package_name_v1_cn;
        case R.string.theta_package_name_v2:
            return R.string.theta_package_name_v2_cn;
        case R.string.theta_exported_class_name_v1:
            return R.string.theta_exported_class_name_v1_cn;
        case R.string.theta_exported_class_name_v2:
            return R.string.theta_exported_class_name_v2_cn;
        case R.string.theta_exported_class_name_v2_old:
            return R.string.theta_exported_class_name_v2_old_cn;
        // Application-naming strings: info, version name, status bar title and stitched software
        // name.
        case R.string.application_info:
            return R.string.application_info_cn;
        case R.string.menu_version_application_name:
            return R.string.menu_version_application_name_cn;
        case R.string.status_bar_content_title:
            return R.string.status_bar_content_title_cn;
        case R.string.stitched_software_name:
            return R.string.stitched_software_name_cn;
        // Arrays for background types and the share menus, split into normal, video, sphere and
        // animation sets. Each menu's icon array and text array both have _cn versions.
        case R.array.background_type_array:
            return R.array.background_type_array_cn;
        case R.array.share_icon_array:
            return R.array.share_icon_array_cn;
        case R.array.share_text_array:
            return R.array.share_text_array_cn;
        case R.array.share_icon_array_normal:
            return R.array.share_icon_array_normal_cn;
        case R.array.share_text_array_normal:
            return R.array.share_text_array_normal_cn;
        case R.array.share_icon_array_video:
            return R.array.share_icon_array_video_cn;
        case R.array.share_text_array_video:
            return R.array.share_text_array_video_cn;
        case R.array.share_text_array_sphere:
            return R.array.share_text_array_sphere_cn;
        case R.array.share_icon_array_animation:
            return R.array.share_icon_array_animation_cn;
        case R.array.share_text_array_animation:
            return R.array.share_text_array_animation_cn;
        // The URL scheme and the news URI resolve through their own _cn strings under the same
        // flag.
        case R.string.url_scheme_calnotor2:
            return R.string.url_scheme_calnotor2_cn;
        case R.string.uri_theta_news:
            return R.string.uri_theta_news_cn;
        // Names of the six projection modes.
        case R.string.projection_equirectangular:
            return R.string.projection_equirectangular_cn;
        case R.string.projection_littleplanet:
            return R.string.projection_littleplanet_cn;
        case R.string.projection_mirrorball:
            return R.string.projection_mirrorball_cn;
        case R.string.projection_rectilinear:
            return R.string.projection_rectilinear_cn;
        case R.string.projection_allview:
            return R.string.projection_allview_cn;
        case R.string.projection_dual:
            return R.string.projection_dual_cn;
        // Tutorial, home label, download and editing strings follow the same one-to-one pattern.
        case R.string.tutorial_guide_animation01:
            return R.string.tutorial_guide_animation01_cn;
        case R.string.tutorial_guide_image03:
            return R.string.tutorial_guide_image03_cn;
        case R.string.home_label_all:
            return R.string.home_label_all_cn;
        case R.string.home_label_edited:
            return R.string.home_label_edited_cn;
        case R.string.home_label_social:
            return R.string.home_label_social_cn;
        case R.string.check_download:
            return R.string.check_download_cn;
        // The API and web host strings also have _cn versions.
        case R.string.server_apihost:
            return R.string.server_apihost_cn;
        case R.string.server_webhost:
            return R.string.server_webhost_cn;
        case R.string.downloading_obb:
            return R.string.downloading_obb_cn;
        case R.string.download_obb_incompleted:
            return R.string.download_obb_incompleted_cn;
        case R.string.erase:
            return R.string.erase_cn;
        case R.string.blur:
            return R.string.blur_cn;
        case R.string.text_note_default:
            return R.string.text_note_default_cn;
        case R.string.optionmenu_edit:
            return R.string.optionmenu_edit_cn;
        case R.string.timelapse_select_one:
            return R.string.timelapse_select_one_cn;
        case R.string.timelapse_select_range:
            return R.string.timelapse_select_range_cn;
        case R.string.timelapse_dialog_finish_message:
            return R.string.timelapse_dialog_finish_message_cn;
        case R.string.timelapse_edit_videoplus:
            return R.string.timelapse_edit_videoplus_cn;
        case R.string.str_138_finish:
            return R.string.str_138_finish_cn;
        // Share target labels, including WeChat and Weibo, also take _cn variants.
        case R.string.share_upload:
            return R.string.share_upload_cn;
        case R.string.share_wechat:
            return R.string.share_wechat_cn;
        case R.string.share_weibo:
            return R.string.share_weibo_cn;
        case R.string.common_dialog_confirm:
            return R.string.common_dialog_confirm_cn;
        case R.string.common_dialog_ok_button:
            return R.string.common_dialog_ok_button_cn;
        case R.string.common_dialog_cancel_button:
            return R.string.common_dialog_cancel_button_cn;
        case R.string.view_type_dialog_save_confirm_message:
            return R.string.view_type_dialog_save_confirm_message_cn;
        case R.string.failed_to_open:
            return R.string.failed_to_open_cn;
        // tpv_ share menu arrays in default, sphere and crop forms, icons and texts alike.
        case R.array.tpv_share_icon_array:
            return R.array.tpv_share_icon_array_cn;
        case R.array.tpv_share_text_array:
            return R.array.tpv_share_text_array_cn;
        case R.array.tpv_share_icon_array_sphere:
            return R.array.tpv_share_icon_array_sphere_cn;
        case R.array.tpv_share_text_array_sphere:
            return R.array.tpv_share_text_array_sphere_cn;
        case R.array.tpv_share_icon_array_crop:
            return R.array.tpv_share_icon_array_crop_cn;
        case R.array.tpv_share_text_array_crop:
            return R.array.tpv_share_text_array_crop_cn;
        // The empty default lets unmatched ids drop out of the switch and return unchanged below.
        default:
        }
        return resourceId;
    }

    /**
     * Returns true unconditionally, independent of mIsChina.
     */
    public static boolean socialHidden() {
        return true;
    }

    public static void setDefaultLocale() {
        if (isChina()) {
            // Locale.setDefault changes the default for the whole JVM, so later Locale-dependent
            // formatting anywhere in the process uses Locale.CHINA.
            Locale.setDefault(Locale.CHINA);
        }
    }

    public static Context createLocalizedContext(Context context) {
        Context newContext = context;
        if (isChina()) {
            // The Configuration is copied before setLocale, so the source Context's own
            // configuration is left untouched.
            Configuration configuration = new Configuration(newContext
                    .getResources().getConfiguration());
            configuration.setLocale(Locale.CHINA);
            // createConfigurationContext returns a separate Context. Callers must use the returned
            // one, since the argument keeps its original locale.
            newContext = newContext.createConfigurationContext(configuration);
        }
        // When the flag is off, the same Context object comes back.
        return newContext;
    }

}
