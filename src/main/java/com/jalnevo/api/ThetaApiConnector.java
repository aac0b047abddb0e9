/*
 * Fetches data over HTTPS: posts under a fixed Instagram hashtag, the owner of one post, and the
 * news RSS feed from the app's own web host. Each public method opens an HttpsURLConnection with
 * fixed timeouts. When the configured API host is the integration host, it first installs a socket
 * factory that also trusts a bundled certificate. It then reads the UTF-8 body and parses it. A
 * non-200 status becomes a ThetaApiException via throwThetaApiException, and I/O, security and
 * parse exceptions are wrapped the same way. The news call also merges read/unread status kept in
 * shared preferences, and each call disconnects in a finally block.
 */
package com.jalnevo.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalnevo.ThetaBaseActivity;
import com.jalnevo.entity.News;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.RSSUtil;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.model.InstagramPost;
import com.calnotor.model.InstagramPostOwner;
import com.calnotor.model.InstagramPosts;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class ThetaApiConnector {
    /**
     * In milliseconds (5000). Each method applies it separately to connect and to read, so one
     * request can wait up to about ten seconds in total.
     */
    private static final int NETWORK_TIMEOUT_TIME = 5 * 1000;

    private static final String METHOD_GET = "GET";
    private static final String HEADER_HOST = "Host";
    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String BODY_FIELD_ERROR = "error";
    private static final String BODY_FIELD_CODE = "code";
    private static final String PROPERTY_LINE_SEPARATOR = "line.separator";
    private static final String SECURITY_PROTOCOL = "TLS";

    private static Logger LOG = new Logger(ThetaApiConnector.class.getSimpleName());
    /**
     * Hosts for which trustIntegrationCertificate is applied; compared by exact string match
     * against the configured API host resource.
     */
    private static final List<String> API_HOST_INTEGRATION = Collections.singletonList("api.integration.example");

    /**
     * Maps camelCase Java field names to lower_case_with_underscores JSON names, for example a
     * field statusCode becomes status_code. It is used for writing the news list and for parsing
     * error bodies.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Gets Web page URI
     *
     * @return Web page URI
     */
    private static String getWebUrl() {
        // Protocol and host come from separate resources and are concatenated with no separator,
        // so the protocol resource must carry the scheme delimiter itself.
        CalnoTorApplication application = CalnoTorApplication.getInstance();
        return application.getString(R.string.server_protocol) +
                application.getString(LocalizationUtil.getLocalizedResource(R.string.server_webhost));
    }

    /**
     * Fetches one page of hashtag posts; a null maxId requests the first page, and a non-null
     * value is sent as max_id to continue from a later page.
     */
    public static InstagramPosts getPublicInstagramPostsWithMaxId(String maxId) throws ThetaApiException {
        InstagramPosts posts;
        String response;
        HttpsURLConnection conn = null;
        try {
            String urlString;
            if (maxId != null) {
                urlString = "https://www.instagram.com/explore/tags/THETA360/?__a=1&max_id=" + maxId;
            } else {
                urlString = "https://www.instagram.com/explore/tags/THETA360/?__a=1";
            }
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            // Must run before connect(), because the socket factory only takes effect for a
            // connection not yet opened.
            if (willTrustIntegrationCertificate()) {
                trustIntegrationCertificate(conn);
            }
            conn.setRequestMethod(METHOD_GET);
            // Sets Host explicitly to the URL's host name.
            conn.setRequestProperty(HEADER_HOST, url.getHost());
            conn.setConnectTimeout(NETWORK_TIMEOUT_TIME);
            conn.setReadTimeout(NETWORK_TIMEOUT_TIME);
            conn.connect();

            int status = conn.getResponseCode();
            // throwThetaApiException always throws, so the body below is read only on HTTP 200.
            if (status != HttpURLConnection.HTTP_OK) {
                // throw Theta API exception.
                throwThetaApiException(status, conn.getErrorStream());
            }

            // ページ情報をパースする
            response = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);
            JSONObject json = new JSONObject(response);
            // Parsing of the page structure is left to the InstagramPosts constructor.
            posts = new InstagramPosts(json);

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (GeneralSecurityException e) {
            throw new ThetaApiException(e);
        } catch (JSONException e) {
            throw new ThetaApiException(e);
        } finally {
            // conn stays null if the URL or openConnection failed, hence the check.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return posts;
    }

    /**
     * Looks up a post by its short code and returns only the owner object from the response.
     */
    public static InstagramPostOwner getOwnerInfoOfInstagramPost(InstagramPost post) throws ThetaApiException {
        InstagramPostOwner owner;
        String response;
        HttpsURLConnection conn = null;
        try {
            String urlString = "https://www.instagram.com/p/" + post.getShortCode() + "/?__a=1";
            URL url = new URL(urlString);
            conn = (HttpsURLConnection) url.openConnection();
            if (willTrustIntegrationCertificate()) {
                trustIntegrationCertificate(conn);
            }
            conn.setRequestMethod(METHOD_GET);
            conn.setConnectTimeout(NETWORK_TIMEOUT_TIME);
            conn.setReadTimeout(NETWORK_TIMEOUT_TIME);
            conn.connect();

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // throw Theta API exception.
                throwThetaApiException(status, conn.getErrorStream());
            }

            // ページ情報がパースする
            response = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);

            JSONObject json = new JSONObject(response);
            // The owner is read at graphql.shortcode_media.owner. A missing key at any level
            // throws JSONException, which is wrapped as ThetaApiException.
            JSONObject ownerJSON = json.getJSONObject("graphql")
                    .getJSONObject("shortcode_media")
                    .getJSONObject("owner");
            owner = new InstagramPostOwner(ownerJSON);

        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (GeneralSecurityException e) {
            throw new ThetaApiException(e);
        } catch (JSONException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return owner;
    }

    /**
     * RSSからお知らせ情報を取得
     *
     * @param context コンテキスト
     * @return 取得したお知らせ情報
     */
    public static List<News> news(Context context) throws ThetaApiException {
        List<News> newsList;
        String response;
        HttpsURLConnection conn = null;
        try {
            // Web base URL plus a localized feed path, so the feed fetched depends on the current
            // locale.
            URL url = new URL(getWebUrl() + context.getString(LocalizationUtil.getLocalizedResource(R.string.uri_theta_news)));
            conn = (HttpsURLConnection) url.openConnection();
            if (willTrustIntegrationCertificate()) {
                trustIntegrationCertificate(conn);
            }
            conn.setRequestMethod(METHOD_GET);
            conn.setRequestProperty(HEADER_HOST, url.getHost());
            conn.setConnectTimeout(NETWORK_TIMEOUT_TIME);
            conn.setReadTimeout(NETWORK_TIMEOUT_TIME);
            conn.connect();

            // 接続結果を確認する
            int status = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK != status) {
                // ステータスコード異常の場合は例外スローで通知
                throwThetaApiException(status, conn.getErrorStream());
            }

            // RSS情報をパースする
            response = inputStreamToString(conn.getInputStream(), CHARSET_UTF8);
            // Turns the RSS XML into News items. XmlPullParserException and ParseException from
            // this step are wrapped below.
            newsList = RSSUtil.parseRssNews(context, response);

            SharedPreferences pref = context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // プリファレンスの「既読/未読」情報を取得して、適用する
            String readInfo = pref.getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), null);
            try {
                List<News> loadedList = new Gson().fromJson(readInfo,
                        new TypeToken<List<News>>() {
                        }.getType());
                if (loadedList != null) {
                    // For each fetched item, the first stored item with the same id supplies its
                    // status. Items with no match keep the status the parser gave them.
                    for (News news : newsList) {
                        for (News loaded : loadedList) {
                            if (news.getId().equals(loaded.getId())) {
                                news.setStatus(loaded.getStatus());
                                break;
                            }
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                // このケースでは何もしない(次の処理で保存させる)
            }
            SharedPreferences.Editor editor = pref.edit();
            // 取得したお知らせ情報でプリファレンスを更新する
            editor.putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), GSON.toJson(newsList));
            // commit() writes synchronously before the list is returned.
            editor.commit();
        } catch (IOException e) {
            throw new ThetaApiException(e);
        } catch (XmlPullParserException e) {
            throw new ThetaApiException(e);
        } catch (KeyManagementException e) {
            throw new ThetaApiException(e);
        } catch (GeneralSecurityException e) {
            throw new ThetaApiException(e);
        } catch (ParseException e) {
            throw new ThetaApiException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return newsList;
    }

    /**
     * Check HTTP Status code and throw ThetaAPIException.
     *
     * @param status http status code
     * @param error  error data
     * @throws ThetaApiException
     */
    private static void throwThetaApiException(int status, InputStream error) throws ThetaApiException {
        Log.d("ThetaApiConnector", "status : " + status);
        // getErrorStream() can be null, for example when the server sent no body; then only the
        // status is reported.
        if (error == null) {
            throw new ThetaApiException(status);
        } else {
            try {
                JsonObject jsonError = GSON.fromJson(new InputStreamReader(error), JsonObject.class);
                // Accepts only bodies shaped like {"error":{"code":...}} with a primitive code;
                // any other shape yields a status-only exception.
                if (jsonError != null && jsonError.get(BODY_FIELD_ERROR) != null
                        && jsonError.get(BODY_FIELD_ERROR).isJsonObject()
                        && jsonError.getAsJsonObject(BODY_FIELD_ERROR).get(BODY_FIELD_CODE) != null
                        && jsonError.getAsJsonObject(BODY_FIELD_ERROR).get(BODY_FIELD_CODE).isJsonPrimitive()) {
                    // A primitive code is read as text, so {"error":{"code":401}} gives "401".
                    String code = jsonError.getAsJsonObject(BODY_FIELD_ERROR).get(BODY_FIELD_CODE).getAsString();
                    throw new ThetaApiException(status, code);
                } else {
                    throw new ThetaApiException(status);
                }
            } catch (JsonSyntaxException e) {
                throw new ThetaApiException(status);
            }
        }
    }

    /**
     * Checks whether the configured API host is the integration setup, whose server certificate is trusted.
     *
     * @return whether trust the integration server's certificate or not.
     * @throws ThetaApiException Theta Exception
     */
    private static boolean willTrustIntegrationCertificate() throws ThetaApiException {
        CalnoTorApplication application = CalnoTorApplication.getInstance();
        // The API host is a localized resource, so the result can differ by locale.
        String apiHost = application.getString(LocalizationUtil.getLocalizedResource(R.string.server_apihost));
        return API_HOST_INTEGRATION.contains(apiHost);
    }

    /**
     * Trusts the integration server's certificate (res/raw/integration_server) besides the platform's CAs;
     * certificate chain and host name are still checked.
     *
     * @param conn HttpsURLConnection instance
     */
    private static void trustIntegrationCertificate(HttpsURLConnection conn) throws GeneralSecurityException, IOException {
        // init with a null KeyStore loads the platform's default trusted CAs.
        TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        platform.init((KeyStore) null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store to fill in memory.
        trusted.load(null, null);
        int i = 0;
        // Copies every platform CA under aliases ca0, ca1, … so the platform roots stay trusted
        // alongside the added certificate.
        for (X509Certificate ca : ((X509TrustManager) platform.getTrustManagers()[0]).getAcceptedIssuers()) {
            trusted.setCertificateEntry("ca" + i++, ca);
        }
        InputStream in = CalnoTorApplication.getInstance().getResources().openRawResource(R.raw.integration_server);
        try {
            // Adds the bundled X.509 certificate under its own alias; the stream is closed even if
            // parsing fails.
            trusted.setCertificateEntry("integration", CertificateFactory.getInstance("X.509").generateCertificate(in));
        } finally {
            in.close();
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext sslContext = SSLContext.getInstance(SECURITY_PROTOCOL);
        // Null key managers means no client certificate is offered; only trust is customized.
        sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
        // Applies to this connection only, not to the process-wide default factory.
        conn.setSSLSocketFactory(sslContext.getSocketFactory());
    }

    /**
     * Converts the InputStream to a String.
     *
     * @param is InputStream
     * @return String of message body
     * @throws IOException user input/output exception
     */
    private static String inputStreamToString(InputStream is, String charsetName) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, charsetName));
        StringBuilder sb = new StringBuilder();
        String str;
        // readLine strips line terminators, and each line is re-appended with the system
        // separator. Input "a\r\nb" comes back as "a" + sep + "b" + sep, always ending with a
        // separator when the input was non-empty.
        while ((str = reader.readLine()) != null) {
            sb.append(str);
            sb.append(System.getProperty(PROPERTY_LINE_SEPARATOR));
        }
        return sb.toString();
    }

}
