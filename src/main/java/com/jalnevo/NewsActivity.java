/*
 * Shows a list of news items and tracks each item's NEW, UNREAD or READ status in a JSON list kept
 * in shared preferences. Each resume, and each over-scroll refresh, starts a background fetch
 * through the API connector; when the fetch fails or is cancelled, the stored list is shown
 * instead. A tap marks the matching stored item READ, then opens the item's link in a browser with
 * two tracking query parameters added. Resuming also clears every notification and resets the
 * stored recent-news count to 0, while destroying the screen turns every stored NEW item into
 * UNREAD.
 */
package com.jalnevo;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.entity.News;
import com.jalnevo.eventlistener.OnOverScrollRefreshListener;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.view.OverScrollableScrollView;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.calnotor.R;
import com.calnotor.activity.CalnoTorBaseActivity;
import com.calnotor.utils.FAUtil;

import java.lang.reflect.Type;
import java.util.List;
import java.util.regex.Pattern;

public class NewsActivity extends CalnoTorBaseActivity {

    /**
     * Query parameter names and values appended to every opened news link, so a link keeps its own
     * query and gains both pairs after it.
     */
    public static final String KEY_UTM_SOURCE = "utm_source";
    public static final String VALUE_APP_CALNOTOR_ANDROID = "app_calnotor_android";

    public static final String KEY_UTM_MEDIUM = "utm_medium";
    public static final String VALUE_REFERRAL = "referral";

    private static final Logger LOG = new Logger(NewsActivity.class.getSimpleName());

    /**
     * Only wires up the view here; the list itself is first drawn in onResume, which runs right
     * after onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Must run after setContentView, since it looks up views inside the inflated header.
        initializeView();

        ((OverScrollableScrollView) findViewById(R.id.pull_refresh_scrollview))
                .setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pulling past the top of the scroll view starts a new fetch with its own
                        // progress dialog.
                        drawList();
                    }
                });
    }

    private void initializeView() {
        TextView headerTitleView = (TextView) findViewById(R.id.header).findViewById(R.id.headerTitle);
        headerTitleView.setText(LocalizationUtil.getLocalizedResource(R.string.title_news));

        ImageButton backButtonView = (ImageButton) findViewById(R.id.header).findViewById(R.id.imageButton);
        backButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Refreshes on every resume, so returning from the browser redraws the list with the READ
     * state just saved by the click handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        drawList();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();

        // Resetting the stored recent-news count to 0 here means any unseen-news counter kept
        // under that key restarts once this screen has been shown.
        SharedPreferences data = getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = data.edit();
        e.putInt(ThetaBaseActivity.SHARED_PREFERENCE_KEY_RECENT_NEWS_NUMBER, 0);
        // commit writes synchronously, so the value is on disk before the method returns.
        e.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the stored list back and rewrites it with every NEW turned to UNREAD, so the badge is
     * shown only up to the end of the visit in which the items first appeared; with nothing
     * stored, the list is null and nothing is written.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // サイトへ遷移する前までNEWとされていたお知らせをUNREADに戻す
        List<News> newsList = getPreviousNewsList();
        if (newsList == null) {
            return;
        }
        for (News news : newsList) {
            if (news.getStatus() == News.NewsStatus.NEW) {
                news.setStatus(News.NewsStatus.UNREAD);
            }
        }
        updateNewsList(newsList);
    }

    /**
     * Each call starts a new task on the shared thread pool, so a refresh during a running fetch
     * can run two fetches and two dialogs at once.
     */
    private void drawList() {
        new UpdateNewsListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Captures the tapped item; the status change is applied to the freshly read stored list, not
     * to this object, and only the first stored entry whose id equals the item's id becomes READ.
     */
    private View.OnClickListener makeOnClickListener(final News news) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 既読状態をSharedPreferenceに保存
                List<News> newsList = getPreviousNewsList();
                for (News n : newsList) {
                    if (n.getId().equals(news.getId())) {
                        n.setStatus(News.NewsStatus.READ);
                        break;
                    }
                }
                // The whole list is written back before the browser starts, so the next onResume
                // redraws the title in the read colour.
                updateNewsList(newsList);

                // お知らせのリンク先を開く
                Uri newsUri = Uri.parse(news.getLink())
                        .buildUpon()
                        .appendQueryParameter(KEY_UTM_SOURCE, VALUE_APP_CALNOTOR_ANDROID)
                        .appendQueryParameter(KEY_UTM_MEDIUM, VALUE_REFERRAL)
                        .build();

                LOG.i("newsUri: " + newsUri.toString());

                Bundle bundle = new Bundle();
                // The analytics event carries the item id with an "info_" prefix.
                bundle.putString("info", String.format("info_%s", news.getId()));
                FAUtil.sendEvent("tap_info", bundle);

                Intent intent = new Intent(Intent.ACTION_VIEW, newsUri);
                startActivity(intent);
            }
        };
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP reuses an instance already in the task and finishes the
     * activities above it instead of stacking a second copy; the caller gets its result under
     * requestCode.
     */
    public static void startView(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, NewsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The dialog is created and shown on the UI thread before the fetch, and both completion paths
     * dismiss it after drawing the list.
     */
    private class UpdateNewsListTask extends AsyncTask<Void, Void, List<News>> {
        SimpleProgressDialogFragment dialog;

        @Override
        protected void onPreExecute() {
            dialog = new SimpleProgressDialogFragment();
            dialog.show(getFragmentManager(), "SimpleProgressDialog");
        }

        @Override
        protected List<News> doInBackground(Void... voids) {
            try {
                // Runs off the UI thread; an API failure is turned into null, which makes
                // showNewsList fall back to the stored list.
                return ThetaApiConnector.news(NewsActivity.this);
            } catch (ThetaApiException e) {
                Log.d("NewsActivity", "failed to get news rss");
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<News> newsList) {
            showNewsList(newsList);
            // dismissAllowingStateLoss is used because the task can finish after the activity has
            // saved its state, when a plain dismiss would throw.
            dialog.dismissAllowingStateLoss();
        }

        @Override
        protected void onCancelled(List<News> result) {
            showNewsList(null);
            dialog.dismissAllowingStateLoss();
        }
    }

    /**
     * Clears the container and rebuilds one inflated row per item; a null argument means the fetch
     * failed, and an empty or missing result shows a single "no news" text view.
     */
    private void showNewsList(List<News> newsList) {
        LinearLayout list = (LinearLayout) findViewById(R.id.news_list);
        list.removeAllViews();

        if (newsList == null) {
            newsList = getPreviousNewsList();
        }

        if (newsList == null || newsList.size() == 0) {
            TextView textview = new TextView(this);
            textview.setText(this.getString(LocalizationUtil.getLocalizedResource(R.string.text_no_news)));
            list.addView(textview);
        } else {
            LayoutInflater layoutInflater = getLayoutInflater();

            for (final News news : newsList) {
                LinearLayout newsLayout = (LinearLayout) layoutInflater
                        .inflate(R.layout.listlayout_news, null);

                /* Set news title */
                final TextView textViewTitle = (TextView) newsLayout.findViewById(R.id.news_list_title);
                textViewTitle.setText(news.getTitle());

                // From API 24 the view itself limits the title to two lines with an end ellipsis;
                // older versions trim the text by hand in a layout listener.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    textViewTitle.setMaxLines(2);
                    textViewTitle.setEllipsize(TextUtils.TruncateAt.END);

                } else {
                    ViewTreeObserver observer = textViewTitle.getViewTreeObserver();
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        private static final int MAX_LINES = 2;  // 表示する行数
                        private static final String REPLACER = "…";  // 3点リーダ
                        private boolean mIsPassedOnce = false;

                        @Override
                        public void onGlobalLayout() {
                            // ----- TextViewのlineCountメソッドでは初回のみ正しい値は得られない -----
                            // FIXME すべてのAndroidバージョンでこの実装で上手く動作する保証はない
                            if (textViewTitle.getLineCount() > MAX_LINES) {
                                int endOfLastLine = textViewTitle.getLayout().getLineEnd(MAX_LINES - 1);

                                // ----- 初回のみ 3 点リーダ分 1 文字削る -----
                                if (!mIsPassedOnce) endOfLastLine -= 1;

                                // ----- 3 点リーダ未満の場合、さらに 1 文字削る -----
                                CharSequence allText = textViewTitle.getText();
                                if (mIsPassedOnce && isTooShortToReplace(allText, endOfLastLine))
                                    endOfLastLine -= 1;

                                String fixedText = allText.subSequence(0, endOfLastLine) + REPLACER;
                                textViewTitle.setText(fixedText);

                                if (mIsPassedOnce)
                                    textViewTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                mIsPassedOnce = true;

                            } else {
                                textViewTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }

                        /** 3点リーダに置き換えるには文字数が足りないかを判断する */
                        private boolean isTooShortToReplace(CharSequence allText, int endOfLastLine) {
                            String endChar = String.valueOf(allText.charAt(endOfLastLine));

                            // 3点リーダ 1 文字ぶんは存在するか
                            if (REPLACER.equals(endChar)) return true;

                            // 最終行最終文字は ASCII か
                            return isAnASCII(endChar);
                        }

                        private boolean isAnASCII(String str) {
                            // The anchored pattern matches only a one-character string whose
                            // character is ASCII.
                            return Pattern.compile("^[\\p{ASCII}]$").matcher(str).find();
                        }
                    });
                }

                /* Set news published date */
                ((TextView) newsLayout.findViewById(R.id.news_list_date)).setText(news.getPublished());

                newsLayout.setOnClickListener(makeOnClickListener(news));

                /* Set new badge */
                ImageView imageView = (ImageView) newsLayout.findViewById(R.id.news_list_new_badge);
                // INVISIBLE rather than GONE keeps the badge's space, so titles line up whatever
                // the status; only READ items also get the read text colour.
                switch (news.getStatus()) {
                    case NEW:
                        imageView.setVisibility(View.VISIBLE);
                        break;
                    case UNREAD:
                        imageView.setVisibility(View.INVISIBLE);
                        break;
                    case READ:
                        imageView.setVisibility(View.INVISIBLE);
                        textViewTitle.setTextColor(getResources().getColor(R.color.read_text));
                        break;
                }

                list.addView(newsLayout);
            }
        }
    }

    /**
     * Returns null when the key is absent, since Gson yields null for a null JSON string, and also
     * when the stored JSON is malformed.
     */
    private List<News> getPreviousNewsList() {
        SharedPreferences data = getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String previousNewsListJson = data.getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), null);
        List<News> previousNewsList = null;
        try {
            Gson gson = new Gson();
            Type listType = new TypeToken<List<News>>() {
            }.getType();
            previousNewsList = gson.fromJson(previousNewsListJson, listType);
        } catch (JsonSyntaxException e) {
            // 何もしない
        }
        return previousNewsList;
    }

    private void updateNewsList(List<News> newsList) {
        // SharedPreferenceに保存されたNewsの状態を更新
        SharedPreferences data = getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = data.edit();
        // Writes field names in lower case with underscores; commit makes the write synchronous.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        e.putString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), gson.toJson(newsList));
        e.commit();
    }
}
