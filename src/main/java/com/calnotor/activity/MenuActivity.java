/*
 * Drives the settings menu screen. onCreate hides the social rows when
 * LocalizationUtil.socialHidden() is true, then wires each menu button to a launcher method that
 * logs an analytics event and starts another screen or opens a dialog. onResume rereads the cached
 * news list from shared preferences each time the screen comes back to the foreground, and shows
 * or hides the unread badge on the info row. The social notification switch and its track drawable
 * are kept in step with a boolean preference in the same preferences file. The nested dialog
 * fragment builds the app info text from an asset file, with version placeholders filled in.
 */
package com.calnotor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalnevo.NewsActivity;
import com.jalnevo.ThetaBaseActivity;
import com.jalnevo.entity.News;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.SettingListView;
import com.pelvilia.activity.TermsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

/**
 * Implements OnCheckedChangeListener itself so the social switch can register the activity
 * directly as its listener.
 */
public class MenuActivity extends CalnoTorBaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Request codes passed when starting child screens for a result; each launcher uses its own
     * value so the results can be told apart.
     */
    public static final int REQUEST_NEWS = 100;
    public static final int REQUEST_TERMS_OF_USE = 101;
    public static final int REQUEST_TUTORIAL = 102;
    public static final int REQUEST_PRIVACY_POLICY = 103;
    private final static Logger LOG = new Logger(MenuActivity.class.getSimpleName());

    /**
     * Assigned only when the social section is visible and stays null otherwise, so every use
     * below sits behind the same socialHidden() check.
     */
    Switch mSocialSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        // The label, bar and menu row are all set to GONE, so the hidden section leaves no empty
        // space in the layout.
        if (LocalizationUtil.socialHidden()) {
            ((RelativeLayout) findViewById(R.id.socialHiddenLabel)).setVisibility(View.GONE);
            findViewById(R.id.socialHiddenBar).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.socialHiddenMenu)).setVisibility(View.GONE);
        }

        initializeListView();
        addCrashButton();
    }

    @Override
    protected void onResume() {
        super.onResume();

        SettingListView view = ((SettingListView) findViewById(R.id.infoView));
        // Recomputed on every resume, not only in onCreate, so the badge reflects news read in the
        // news screen once the user returns. A null list, from no cache or unparsable JSON, counts
        // as zero unread; for example, three items with two UNREAD give a badge of 2.
        List<News> newsList = getPreviousNewsList();
        int unreadNewsCount = 0;
        if (newsList != null) {
            for (News news : newsList) {
                if (news.getStatus() == News.NewsStatus.UNREAD) {
                    ++unreadNewsCount;
                }
            }
        }
        if (unreadNewsCount > 0) {
            view.showCountIcon(unreadNewsCount);
        } else {
            view.hideCountIcon();
        }
    }

    private List<News> getPreviousNewsList() {
        SharedPreferences sp = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        // A missing key yields null, and Gson returns null for null input, so the caller must
        // handle a null list.
        String prevJson = sp.getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), null);
        try {
            return new Gson().fromJson(prevJson, new TypeToken<List<News>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            // Corrupt cached JSON is logged and treated the same as having no cache.
            LOG.i(e);
            return null;
        }
    }

    private void initializeListView() {
        // Tips are only offered in Japanese and English
        String language = Locale.getDefault().getLanguage();
        if (!language.equals("ja") && !language.equals("en")) {
            findViewById(R.id.tipsView).setVisibility(View.GONE);
        }

        // Produces the localized app name followed by " ver " and the result of getVersionString,
        // which is "3.11.0" for the current literal.
        final String versionView = (getResources().getString(
                LocalizationUtil.getLocalizedResource(R.string.menu_version_application_name))
                + " ver " + getVersionString());
        ((TextView) findViewById(R.id.versionView)).setText(versionView);

        View header = findViewById(R.id.header);
        ((TextView) header.findViewById(R.id.headerTitle)).setText(R.string.setting_header);
        ImageButton back = (ImageButton) header.findViewById(R.id.imageButton);
        // Each menu row contains a button with the same inner id, so each button is looked up
        // inside its own row view rather than from the activity root.
        Button newsBtn = (Button) findViewById(R.id.infoView).findViewById(R.id.button);
        Button termsofuseBtn = (Button) findViewById(R.id.termsView).findViewById(R.id.button);
        Button tutorialBtn = (Button) findViewById(R.id.tutorialView).findViewById(R.id.button);
        Button tipsBtn = (Button) findViewById(R.id.tipsView).findViewById(R.id.button);
        Button appInfoBtn = (Button) findViewById(R.id.app_info_btn);
        Button privacyPolicyBtn = (Button) findViewById(R.id.privacyView).findViewById(R.id.button);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        newsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNews();
            }
        });

        termsofuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTermsofuse();
            }
        });

        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTutorial();
            }
        });

        tipsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTips();
            }
        });

        privacyPolicyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPrivacyPolicy();
            }
        });

        appInfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAppInfo();

            }
        });

        if (!LocalizationUtil.socialHidden()) {
            mSocialSwitch = (Switch) findViewById(R.id.socialSwitch);
            mSocialSwitch.setOnCheckedChangeListener(this);
        }

        SharedPreferences sp = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        // The switch state persists under socialNotificationKey and defaults to off when it has
        // never been set; onCheckedChanged writes the same key.
        boolean isOn = sp.getBoolean("socialNotificationKey", false);
        // thumbID selects the switch track drawable: the gradient when on, the plain toggle
        // background when off.
        final int thumbID = isOn ? R.drawable.gradient_left_right : R.mipmap.toggle_bg;

        if (!LocalizationUtil.socialHidden()) {
            mSocialSwitch.setTrackDrawable(getResources().getDrawable(thumbID));
            // The listener is attached before this call, so restoring a state that differs from
            // the current one fires onCheckedChanged, which reapplies the drawable, sends the
            // matching analytics event and commits the same value again.
            mSocialSwitch.setChecked(isOn);
        }
    }

    /**
     * X.X.X -> 3.X.X.X
     */
    private String getVersionString() {
        int versionStartingIndex = 2;
        String version = "3.11.0";
        int index2ndDot = version.indexOf(".", versionStartingIndex);
        if (index2ndDot < 0) {
            return version;
        }
        String v2 = version.substring(versionStartingIndex, index2ndDot); // XX
        int index3rdDot = version.indexOf(".", index2ndDot + 1);
        if (index3rdDot < 0) {
            return version;
        }
        String v3 = version.substring(index2ndDot + 1, index3rdDot); // XX
        String v4 = version.substring(index3rdDot + 1); // XX
        // Drop any suffix after a hyphen
        int indexHyphen = v4.indexOf("-");
        if(indexHyphen >= 0){
            v4 = (String) v4.subSequence(0, indexHyphen);
        } // if
        
        return "3." +  v2 + "." + v3 + "." + v4;
    }
    
    /**
     * Button that deliberately crashes the app.
     */
    private void addCrashButton() {
        final Button warningButton = (Button) findViewById(R.id.crash_btn);
        warningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The unchecked exception is not caught here and propagates out of the click
                // handler on the main thread.
                throw new RuntimeException();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs for user taps and for programmatic setChecked calls alike. The drawable and
        // analytics event apply to any switch passed in, but only the social switch, and only
        // while the section is visible, writes the preference.
        final int thumbID = isChecked ? R.drawable.gradient_left_right : R.mipmap.toggle_bg;
        ((Switch) buttonView).setTrackDrawable(getResources().getDrawable(thumbID));
        FAUtil.sendEvent(isChecked ? "social_on" : "social_off");
        if (buttonView.getId() == R.id.socialSwitch && !LocalizationUtil.socialHidden()) {
            SharedPreferences sp = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("socialNotificationKey", isChecked);
            // commit writes synchronously before returning, so a later read in initializeListView
            // sees the new value.
            editor.commit();
        }
    }

    private void showNews() {
        LOG.i("CheckNewsTask() showNews()");
        FAUtil.sendEvent("notice");
        // The unread badge is refreshed by onResume when the news screen closes and this activity
        // resumes.
        NewsActivity.startView(this, REQUEST_NEWS);
    }


    void showAppInfo(){
        LOG.i("CheckNewsTask() showAppInfo()");
        // The support fragment manager, not this activity, owns the dialog's lifecycle under the
        // tag appInfo.
        DialogFragment fragment = new AppInfoDialogFragment();
        fragment.show(getSupportFragmentManager(),"appInfo");
    }

    private void showTutorial() {
        LOG.i("CheckNewsTask() showTutorial()");
        FAUtil.sendEvent("tutorial");

        Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
        startActivityForResult(intent, REQUEST_TUTORIAL);
    }

    private void showTips() {
        LOG.i("showTips");
        // Offline taps show a toast and return before the analytics event or the launch, so the
        // tips event is sent only when the screen is actually started.
        if (!isNetworkAvailable()) {
            showWarning();
            return;
        }
        FAUtil.sendEvent("tips");
        Intent intent = new Intent(getApplicationContext(), TipsActivity.class);
        startActivity(intent);
    }

    private void showTermsofuse() {
        LOG.i("showTermsofuse()");
        FAUtil.sendEvent("terms_of_service");

        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
        // Terms and privacy share TermsActivity; the two launchers differ only in the event name,
        // the HTML file name in content_type, and the request code.
        intent.putExtra("launch_menu", true);
        intent.putExtra("content_type", "terms_of_use.html");
        startActivityForResult(intent, REQUEST_TERMS_OF_USE);
    }

    private void showPrivacyPolicy() {
        FAUtil.sendEvent("privacypolicy");
        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
        intent.putExtra("launch_menu", true);
        intent.putExtra("content_type", "privacyPolicy.html");
        startActivityForResult(intent, REQUEST_PRIVACY_POLICY);
    }

	private void showWarning() {
		// The combined message is used as the format string, and the localized lab name fills its
		// placeholder.
		String[] linknames = new String[] { getString(R.string.thetalab) };
		Toast.makeText(
				this,
				String.format(getString(R.string.WebOpenError) + "\n"
						+ getString(R.string.NetWorkError), linknames[0]),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks whether a network connection is available.
	 * 
	 * @return true if connected, false otherwise
	 */
	private boolean isNetworkAvailable() {
		// Stays false when the connectivity service is unavailable or there is no active network,
		// so only a connected active network returns true.
		boolean res = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				res = networkInfo.isConnected();
			}
		}
		return res;
	}

    /**
     * Static, so it holds no reference to an activity instance and can be recreated by the
     * fragment manager; it uses the outer class's static LOG.
     */
    public static class AppInfoDialogFragment extends DialogFragment {

        private static final String TAG = AppInfoDialogFragment.class.getSimpleName();

        @Override
        public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
            LOG.i("onCreateDialog()");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // Inflated with a null parent because the AlertDialog hosts the view itself.
            View appInfo = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.fragment_app_info_dialog, null);

            builder.setView(appInfo);
            builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.app_info));
            // A null listener still lets the OK button dismiss the dialog.
            builder.setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button), null);

            ((TextView) appInfo.findViewById(R.id.copyright)).setText(getContent(LocalizationUtil.getLocalizedResource(R.string.application_info))
                            .replace("%(version)",
                                    getString(LocalizationUtil.getLocalizedResource(R.string.version)))
                            .replace("%(version_name)", "3.11.0")
            );
            return builder.create();
        }

        /**
         * path is a string resource id whose value names an asset file. Each line is appended with
         * a trailing newline. On an IOException the text read so far, possibly empty, is returned,
         * and the reader, if it was opened, is closed in finally.
         */
        private String getContent(int path) {
            LOG.i("getContent()");
            StringBuffer contents = new StringBuffer();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(getResources().getAssets()
                        .open(getString(path)), "UTF-8"));
                String data;
                while ((data = in.readLine()) != null) {
                    contents.append(data);
                    contents.append("\n");
                }
            } catch (IOException e) {
                LOG.w(e.getMessage(), e);
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.w(e.getMessage(), e);
                    }
            }
            return contents.toString();
        }
    }
}
