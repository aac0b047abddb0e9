/*
 * Signs the user in to Youku through OAuth in a WebView, then fetches tokens and the user's name
 * and hands them to ShareMovieActivity. onCreate loads the authorize page; the WebViewClient keeps
 * every navigation inside the WebView, sends the known login pages back to the authorize page, and
 * on a URL containing response_type=login pulls out the code. A background thread then calls
 * getAccessAndRefreshToken and getMyInfo in that order, each of which runs its HTTPS POST on one
 * more thread and joins it, passing results through shared fields. Only when a name comes back are
 * the tokens saved in the youkuData preferences and the next screen opened.
 */
package com.pelvilia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnotor.R;
import com.calnotor.activity.CalnoTorBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetYouKuCodeActivity extends CalnoTorBaseActivity {

	private String TAG = "GetYouKuCodeActivity";
	private WebView webview;
	private final String POST_REQUEST = "POST";
	private final String URL_Encoder_UTF = "UTF-8";
	private final String GRANT_TYPE_AUTHORIZATION = "authorization_code";
	private final String RESPONSE_TYPE_LOGIN_FLAG = "response_type=login";
	private final String TOKEN_URL = "https://openapi.youku.com/v2/oauth2/token";
	private final String MY_INFO_URL = "https://openapi.youku.com/v2/users/myinfo.json";
	private String youkuLoginUrl1 = "http://passport.youku.com/user/mlogin/";
	private String youkuLoginUrl2 = "http://passport.youku.com/user_login";
	private String youkuLoginUrl3 = "https://account.youku.com/wap/login.htm";
	private String clientId;
	private String clientSecret;
	private String REDIRECT_URL;
	private String authorizeUrl;
	private String code;
	private String codeStr;
	private String accessToken;
	private String refreshToken;
	/**
	 * Slot 0 is the access token and slot 1 the refresh token; the token worker writes them and
	 * the caller reads them after join.
	 */
	String[] accessAndRefreshToken = new String[2];
	private String userName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_get_youku_code_cn);

		webview = (WebView)findViewById(R.id.youku_code_webview);
		if (webview == null)
			return;

		clientId = getString(R.string.share_movie_client_id);
		clientSecret = getString(R.string.share_movie_client_secret);
		REDIRECT_URL = getString(R.string.share_movie_redirect_uri);

		authorizeUrl = "https://openapi.youku.com/v2/oauth2/authorize?client_id="+clientId+"&response_type=code&redirect_uri="+REDIRECT_URL+"&state=xyz";

		webview.loadUrl(authorizeUrl);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null && url.contains(RESPONSE_TYPE_LOGIN_FLAG)){
					// The authorization code is the value of the first query parameter
					String s1[] = url.split("=");
					// Takes the text between the first = and the next &: a URL whose query is
					// code=abc&state=xyz&response_type=login gives abc.
					String s2[] = s1[1].split("&");
					codeStr = s2[0];
					// The token and user info requests wait for the network, so they run off the UI thread;
					// a completed login is saved and opened back on it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							accessAndRefreshToken = getAccessAndRefreshToken(clientId, clientSecret,GRANT_TYPE_AUTHORIZATION, codeStr,REDIRECT_URL);
							accessToken = accessAndRefreshToken[0];
							refreshToken = accessAndRefreshToken[1];
							// getMyInfo runs only with an access token, since it encodes the token
							// into its request.
							String name = accessToken != null ? getMyInfo() : null;
							// With no name, nothing is saved and the WebView stays on its current
							// page.
							if (accessAndRefreshToken != null && name != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SharedPreferences data = getSharedPreferences("youkuData", Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = data.edit();
										editor.putString("access_token", accessToken);
										editor.putString("refresh_token", refreshToken);
										editor.putString("user_name", name);
										// commit writes synchronously, so the tokens are stored
										// before the next screen starts.
										editor.commit();
										Log.d(TAG, "tokens saved, name =  "+name);
										Intent intent  =new Intent(GetYouKuCodeActivity.this, ShareMovieActivity.class);
										intent.putExtra("access_token", accessToken);
										intent.putExtra("user_name", name);
										startActivity(intent);
										// Finishing removes this screen so Back does not return to
										// the login page.
										finish();
									}
								});
							}
						}
					}).start();
					// true tells the WebView the URL was handled, so the redirect page itself is
					// not loaded.
					return true;
				}else if(url.equals(youkuLoginUrl1)||url.equals(youkuLoginUrl2)||
					url.equals(youkuLoginUrl3)){
					// Login pages lead back to the authorization page
					view.loadUrl(authorizeUrl);
					return true;
				}
				// Every other URL is loaded in this WebView rather than handed to another app.
				view.loadUrl(url);
				return true;
			}

		});

	}

	// Runs the token request on a worker thread and waits for it to finish
	private String[] getAccessAndRefreshToken(final String clientId, final String clientSecret,
			final String authorization_code, final String code, final String redirectUrl) {
		this.code = code;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final URL url = new URL(TOKEN_URL);
					// The body is form-encoded, each value URL-encoded as UTF-8.
					String urlParameters = "client_id=" + URLEncoder.encode(clientId, URL_Encoder_UTF) +
							"&client_secret=" + URLEncoder.encode(clientSecret, URL_Encoder_UTF) +
							"&grant_type=" + URLEncoder.encode(authorization_code, URL_Encoder_UTF) +
							"&code=" + URLEncoder.encode(code, URL_Encoder_UTF) +
							"&redirect_uri=" + URLEncoder.encode(redirectUrl, URL_Encoder_UTF);
					HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
					httpConn.setRequestMethod(POST_REQUEST);
					DataOutputStream wr = new DataOutputStream(
							httpConn.getOutputStream());
					wr.writeBytes(urlParameters);
					wr.flush();
					wr.close();
					// Any status other than 200 returns early, leaving both slots with whatever
					// they held before.
					if (200 != httpConn.getResponseCode()) {
						Log.d(TAG, "getCode failed");
						return;
					}
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int size = 0;
					InputStream in = httpConn.getInputStream();
					try {
						// Reads in 1024-byte chunks until read returns -1 at end of stream.
						while ((size = in.read(b)) != -1) {
							bout.write(b, 0, size);
						}
					} finally {
						// Closing and disconnecting run even if a read throws.
						in.close();
						httpConn.disconnect();
					}
					String result = bout.toString();
					JSONObject joJSONObject = new JSONObject(result);
					accessAndRefreshToken[0] = joJSONObject.getString("access_token");
					// If refresh_token is missing, getString throws after slot 0 is already set,
					// so only the access token changes.
					accessAndRefreshToken[1] = joJSONObject.getString("refresh_token");
				} catch (MalformedURLException ex) {
					Log.d(TAG,"MalformedURLException");
				} catch (IOException ex) {
					Log.d(TAG,"IOException");
					ex.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
		try {
			// join blocks the calling thread until the request ends and makes the worker's writes
			// to the array visible here; an interrupt returns whatever the array holds at that
			// moment.
			t.join();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		// Returns the shared field itself, so later requests can overwrite what the caller holds.
		return accessAndRefreshToken;

	}


	// Runs the user info request on a worker thread and waits for it to finish
	private String getMyInfo() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final URL url = new URL(MY_INFO_URL);
					String urlParameters = "client_id=" + URLEncoder.encode(clientId, URL_Encoder_UTF) +
							"&access_token=" + URLEncoder.encode(accessToken, URL_Encoder_UTF);
					HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
					httpConn.setRequestMethod(POST_REQUEST);
					DataOutputStream wr = new DataOutputStream(
							httpConn.getOutputStream());
					wr.writeBytes(urlParameters);
					wr.flush();
					wr.close();
					if (200 != httpConn.getResponseCode()) {
						Log.d(TAG, "getCode failed");
						return;
					}
					ByteArrayOutputStream bout = new ByteArrayOutputStream();
					byte[] b = new byte[1024];
					int size = 0;
					InputStream in = httpConn.getInputStream();
					try {
						while ((size = in.read(b)) != -1) {
							bout.write(b, 0, size);
						}
					} finally {
						in.close();
						httpConn.disconnect();
					}
					String result = bout.toString();
					JSONObject joJSONObject = new JSONObject(result);
					// Only the name key is read from the JSON reply.
					userName = joJSONObject.getString("name");
				} catch (MalformedURLException ex) {
					Log.d(TAG,"MalformedURLException");
				} catch (IOException ex) {
					Log.d(TAG,"IOException");
					ex.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		t.start();
		try {
			t.join();
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		// On failure userName keeps its previous value, null until a request succeeds.
		return userName;
	}

	@Override
	protected void onDestroy() {
		if(webview != null){
			// Drops the WebView reference when the screen is destroyed.
			webview = null;
		}
		super.onDestroy();
	}


}
