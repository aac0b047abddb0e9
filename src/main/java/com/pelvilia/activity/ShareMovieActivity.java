/*
 * Collects a title, description and tags for uploading a movie through YoukuUploader. The access
 * token, user name and file name come from the "youkuData" shared preferences. The upload button
 * validates the form locally, then calls upload with the token in one map and the form values plus
 * file name in another. IUploadResponseHandler callbacks drive a custom notification whose
 * RemoteViews progress bar is updated and reposted under one fixed id. Failures become toasts by
 * matching error codes in the response text. Tapping the user name offers a sign-out that resets
 * the stored tokens and name.
 */
package com.pelvilia.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.CalnoTorBaseActivity;
import com.pelvilia.youkuUploader.IUploadResponseHandler;
import com.pelvilia.youkuUploader.YoukuUploader;

import java.util.HashMap;

import org.json.JSONObject;

public class ShareMovieActivity extends CalnoTorBaseActivity {
	private Button uploadButton = null;
	private TextView userName;
	private Button mCancelBtn;
	private EditText title, description, tags;
	private YoukuUploader uploader;
	private NotificationManager mManager;
	private NotificationCompat.Builder mBuilder;

	/**
	 * The first three are loaded from preferences in onCreate, where a missing key reads as
	 * "none". The up* fields are refilled from the form on each upload click.
	 */
	private String access_token, filename, name,upTitle,upDescription,upTags;
	private String clientId;
	private String clientSecret;
	private RemoteViews contentView;
	/**
	 * Fixed notification id. Every showNotification call replaces the same notification, and
	 * onFinished removes it by this id.
	 */
	private int notification_id = 19173545;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_movie_cn);
		clientId = getString(R.string.share_movie_client_id);
		clientSecret = getString(R.string.share_movie_client_secret);

		TextView helpInfo = (TextView) findViewById(R.id.share_movie_help_info);
		// LinkMovementMethod makes links in the help text respond to taps.
		helpInfo.setMovementMethod(LinkMovementMethod.getInstance());

		// a lot of stuff from shared preferences, fetch them
		SharedPreferences prefs = getSharedPreferences("youkuData", MODE_PRIVATE);
		// "none" is also the marker the sign-out dialog writes back. The token is passed to the
		// uploader exactly as read, marker included.
		access_token = prefs.getString("access_token", "none");
		filename = prefs.getString("file_name", "none");
		name = prefs.getString("user_name", "none");

		// attach name of user immediately
		userName = (TextView) findViewById(R.id.share_movie_info);
		// Shows the stored name, or "none" when no name was saved.
		userName.setText(name);

		// cancel to upload, don't quit the app
		mCancelBtn = (Button) findViewById(R.id.share_movie_upload_btn_cancle);
		// Cancel only closes this screen. No stored values are changed.
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}

		});

		uploadButton = (Button) findViewById(R.id.share_movie_btn_upload);
		title =(EditText) findViewById(R.id.share_movie_title);
		description = (EditText) findViewById(R.id.share_movie_description);
		tags = (EditText) findViewById(R.id.share_movie_tags);

		// The builder is shared by all upload callbacks. Its custom content is contentView, so
		// changes to that view appear only when showNotification builds again.
		mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setTicker(getString(R.string.share_movie_upload_text));
		mBuilder.setWhen(System.currentTimeMillis());

		/*
		 * 从系统服务中获得通知管理器，使用builder.build()组建Notification对象
		 */
		mManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		contentView = new RemoteViews(this.getPackageName(), R.layout.activity_share_movie_notification_cn);
		mBuilder.setContent(contentView);


		// The client id and secret passed here are the ones loaded from string resources at the
		// top of onCreate.
		uploader = YoukuUploader.getInstance(clientId, clientSecret,
				getApplicationContext());
		bindEvents();
	}

	private void bindEvents() {
		// Tapping the name opens the sign-out dialog. The upload button runs validation and then
		// the upload.
		userName.setOnClickListener(new userListener());
		uploadButton.setOnClickListener(new realuploadButtonListener());
	}

	public void showNotification() {
		// Builds a fresh Notification from mBuilder on each call, so it reflects the progress
		// currently set on contentView.
		mManager.notify(notification_id, mBuilder.build());
	}

	// count how many tags do user entered by counting splitters ','
	public static int counter(String tagsText) {
		// split drops trailing empty strings, so "a,b," counts 2, "a,,b" counts 3, and text with
		// no comma counts 1.
		String[] tokens = tagsText.split(",");
		int counts = 0;
		for (int i = 0; i < tokens.length; i++) {
				counts++;
		}
		return counts;
	}

	// if user clicked user name it's displayed on the top, remind about existing user name
	class userListener implements View.OnClickListener {

		public void onClick(View v) {
			AlertDialog.Builder mbuild = new AlertDialog.Builder(
					ShareMovieActivity.this);
			mbuild.setTitle(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm)));
			mbuild.setMessage(getString(R.string.share_movie_user_info) + name);
			mbuild.setPositiveButton(getString(R.string.share_movie_exit),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Sign-out overwrites both tokens and the user name with "none".
							// commit writes synchronously, before the screen closes.
							SharedPreferences prefs = 
							getSharedPreferences("youkuData", MODE_PRIVATE);
							SharedPreferences.Editor edit = prefs.edit();
							edit.putString("access_token", "none");
							edit.putString("refresh_token", "none");
							edit.putString("user_name", "none");

							edit.commit();
							finish();
						}
					});

			// Cancel has a null listener, so it only closes the dialog.
			mbuild.setNegativeButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
			mbuild.show();
		}
	}

	// user has clicked on upload real button? lets do it
	// but first fetch all content and check all fields' requirements
	class realuploadButtonListener implements View.OnClickListener {

		public void onClick(View v) {

			upTitle = title.getText().toString();
			upDescription = description.getText().toString();
										upTags = tags.getText().toString();

			// Notify all problems immediately with a toast and don't try to do anything.
			if ((upTitle.length() == 0)) {
				Toast.makeText(ShareMovieActivity.this,
						getString(R.string.share_movie_TitleCannotBeEmpty),
						Toast.LENGTH_SHORT).show();
			} 
			else if ((upTags.length() == 0)) {
				Toast.makeText(ShareMovieActivity.this,
						getString(R.string.share_movie_TagsMustNotBeEmpty),
						Toast.LENGTH_SHORT).show();
			}
			else if ((upTags.length() < 2)) {
				Toast.makeText(ShareMovieActivity.this,
						getString(R.string.share_movie_TagIsLessThan2Letters),
						Toast.LENGTH_SHORT).show();
			}
			else if ((counter(upTags) >= 10)) {
				Toast.makeText(ShareMovieActivity.this,
						getString(R.string.share_movie_MoreThan10TagsSpecified),
						Toast.LENGTH_SHORT).show();
			}
			else {	
				// upload the movie now
				final HashMap<String, String> attrs = new HashMap<String, String>();
				// attrs carries only the access token. The form values and the stored file name go
				// in customParams.
				attrs.put("access_token", access_token);

				HashMap<String, String> customParams = new HashMap<String, String>();
				customParams.put("title", upTitle);
				customParams.put("tags", upTags);
				customParams.put("file_name", filename);
				customParams.put("description", upDescription);

				uploader.upload(attrs, customParams,new IUploadResponseHandler() {

					public void onStart() {
						Log.v("Main upload", "onStart");
					}
					public void onSuccess(final JSONObject response) {
						Log.v("Main upload onSuccess", response.toString());
						// Sets the bar to full, 100 of 100, before the notification is rebuilt.
						contentView.setProgressBar(R.id.share_movie_pb, 100,
								100, false);
						showNotification();						
						Toast.makeText(ShareMovieActivity.this, getString(R.string.share_movie_success),	Toast.LENGTH_LONG).show();
					}


					public void onProgressUpdate(final int progress) {
						Log.v("Main upload onProgress", progress + "");
						// Progress is drawn against a maximum of 100. The finish() below closes
						// the form at the first progress report, leaving the notification to show
						// progress from then on.
						contentView.setProgressBar(R.id.share_movie_pb, 100,
								progress, false);
						showNotification();						
						finish();
					}

					public void onFinished() {
						Log.v("Main upload", "onFinished");
						// Removes the notification posted under notification_id.
						mManager.cancel(notification_id);

					}

					public void onFailure(final JSONObject response) {
						Log.v("Failed", response.toString());
						// The whole JSON text is searched for each code as a substring, in the
						// order written. Only the first match shows a toast, and a response
						// matching none of the codes shows nothing.
						String error = response.toString();
						// Youku API error codes
						if (error.contains("120010101")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_TitleCannotBeEmpty), 
									Toast.LENGTH_LONG)
									.show();
						} else if (error.contains("120010102")) {
							Toast.makeText(ShareMovieActivity.this,
											getString(R.string.share_movie_TitleCannotBeMoreThan60Characters),
											Toast.LENGTH_LONG).show();	
						} else if (error.contains("120010104")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_BannedContentInTitle),
									Toast.LENGTH_LONG).show();	
						} else if (error.contains("120010111")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_DuplicatedUploadingByTheSameUser),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010121")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_TagsMustNotBeEmpty),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010122")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_MoreThan10TagsSpecified),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010123")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_SensitiveWordsInTags),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010124")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_TagIsLessThan2Letters),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010125")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_TagIsLongerThan12Letters),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010141")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_BannedContentInDescription),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010142")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_DiscriptionTooLong),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010205")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_InvalidUploadSessionId),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010210")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_HitMaxUploadTaskLimit),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010211")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_InternalDBError),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010212")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_InternalMemoryError),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010219")) {
							Toast.makeText(
									ShareMovieActivity.this,
									getString(R.string.share_movie_ResourceUnavailable),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010221")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_DuplicatedOperation),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010223")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_ExpiredUploadToken),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010224")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_BadRequest),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010218")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_CRCCheckError),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010225")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_HashCheckError),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010151")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_InvalidUploadTask),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("120010152")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_InsertVideoMetainfoError),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("50002")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_ConnectionException),
									Toast.LENGTH_LONG).show();
						} else if (error.contains("1002")) {
							Toast.makeText(ShareMovieActivity.this,
									getString(R.string.share_movie_ServiceExceptionOccured),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}

		}
	}
}
