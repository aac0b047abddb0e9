/*
 * Shows the terms of use or the privacy policy in a WebView, loaded from the localized asset
 * content path, and reports how the user leaves the screen. The content_type extra picks the page
 * and header title, defaulting to terms of use. The launch_menu extra picks between a close-button
 * mode and an accept-button mode. Both buttons end through closeActivity, which sends a named
 * event through FAUtil and returns RESULT_OK.
 */
package com.pelvilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.CalnoTorBaseActivity;
import com.calnotor.utils.FAUtil;

public class TermsActivity extends CalnoTorBaseActivity {

    public static final String CONTENT_TYPE = "content_type";
    public static final String CONTENT_TERM_OF_USE = "terms_of_use.html";
    public static final String CONTENT_PRIVACY_POLICY = "privacyPolicy.html";
    public static final String LAUNCH_MENU = "launch_menu";

    /**
     * Selects the event name that closeActivity sends.
     */
    private enum CloseType {
        TERMS_ACCEPT, TERMS_CLOSE, PRIVACY_CLOSE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tpv_activity_terms);

        Intent intent = getIntent();
        String contentType = intent.getStringExtra(CONTENT_TYPE);
        if (contentType == null) {
            contentType = CONTENT_TERM_OF_USE;
        }
        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.header);
        TextView title = (TextView)viewGroup.findViewById(R.id.headerTitle);
        // Only the privacy policy file name gets the privacy title; any other value, including
        // unknown names, gets the terms title.
        title.setText((CONTENT_PRIVACY_POLICY.equals(contentType) ? LocalizationUtil.getLocalizedResource(R.string.privacy_policy): LocalizationUtil.getLocalizedResource(R.string.setting_termsofuse)));

        WebView termView = (WebView) findViewById(R.id.terms_of_use);
        if (termView != null) {
            // The URL is the localized asset path string with the file name appended, so
            // content_type must be a bare file name such as terms_of_use.html.
            String termUrl = getString(LocalizationUtil.getLocalizedResource(R.string.asset_contents_path)) +  contentType;
            termView.loadUrl(termUrl);
        }
        Button button = (Button) findViewById(R.id.btn_accept);
        // Button wiring happens only when the layout has an accept button.
        if (button != null) {
            ImageButton close = (ImageButton)viewGroup.findViewById(R.id.imageButton);

            boolean launchMenu = intent.getBooleanExtra(LAUNCH_MENU, false);
            // Opened from the menu, only the header close button works and the accept area is
            // removed; otherwise the user must accept, and the close button is hidden but keeps
            // its space.
            if (launchMenu) {
                final CloseType closeType = (CONTENT_PRIVACY_POLICY.equals(contentType) ? CloseType.PRIVACY_CLOSE : CloseType.TERMS_CLOSE);

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActivity(closeType);
                    }
                });
                RelativeLayout accept = (RelativeLayout) findViewById(R.id.layout_accept);
                accept.setVisibility(View.GONE);
            } else {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeActivity(CloseType.TERMS_ACCEPT);
                    }
                });
                close.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void closeActivity(CloseType closType) {

        // TERMS_ACCEPT falls to default and keeps this initial name.
        String closeScreenName = "terms_of_service_accept";
        switch (closType) {
            case TERMS_CLOSE:
                closeScreenName = "terms_of_service_close";
                break;
            case PRIVACY_CLOSE:
                closeScreenName = "privacypolicy_close";
                break;
            default:
                break;
        }
        FAUtil.sendEvent(closeScreenName);
        setResult(Activity.RESULT_OK);
        finish();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(Activity.RESULT_CANCELED);
    }
}
