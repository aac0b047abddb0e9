/*
 * Shows background music in two tabs, the device's own audio and bundled samples, plays a looping
 * preview of the track the user taps, and hands the chosen track back to the host activity as its
 * result. onCreateView reads the starting tab and the current track from the activity's intent,
 * loads device audio asynchronously, builds the sample list once per process, and wires up the
 * list, the search box and the tab buttons. The click handlers, the adapter and the lifecycle
 * callbacks all share mMediaPlayer, mSelectedPos and mSelectedId. Each of them releases the player
 * before starting a new track or leaving the screen, while mSelectedId survives view recreation so
 * the highlight can come back. Search text filters only the device-audio adapter.
 */
package com.pelvilia.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ObbInstaller;
import com.pelvilia.activity.BgmSelectActivity;
import com.pelvilia.edit.BgmType;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.BgmVO;
import com.pelvilia.utils.SDAudioUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * BgmSelectActivity用Fragment
 */
public class BgmSelectFragment
    extends Fragment implements View.OnClickListener {
    private final static Logger LOG = new Logger(BgmSelectFragment.class.getSimpleName());
    /**
     * Tab shown when the view is built. It is overwritten by the intent extra and by every tab
     * switch, and it is sent back with the chosen track.
     */
    private BgmType mCurrentBgmType = BgmType.SAMPLE;
    /**
     * The single preview player, or null when nothing is loaded. Every path that starts another
     * track or leaves the screen stops and releases it first.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Adapter position of the highlighted row, or null. Row taps and getView set it when a row
     * matches mSelectedId; filtering and clicking the search box clear it.
     */
    private Integer mSelectedPos;
    /**
     * Id of the previewed track. onDestroyView leaves it alone, so getView can re-highlight the
     * matching row after the view is recreated.
     */
    private Long mSelectedId;
    private ListView mListView;
    private SearchView mSearchView;
    /**
     * Built by createFilter and driven by the search box. It reads mBgmVOListMyMusic and writes
     * into mAdapterMyMusic only.
     */
    private Filter mFilter;
    private ArrayAdapter<BgmVO> mAdapterMyMusic;
    /**
     * Unfiltered device audio, delivered by the async load; it stays null until that callback
     * runs.
     */
    private ArrayList<BgmVO> mBgmVOListMyMusic;
    private ArrayAdapter<BgmVO> mAdapterSample;
    private ArrayList<BgmVO> mBgmVOListSample;

    // ※サンプルBGMのリストは1回のみ生成する
    private static ArrayList<BgmVO> sSampleBgmVOList;
    /**
     * Filled in onAttach, before onCreateView runs. Sample entries and sample taps index into it
     * by position when the enable_obb flag is on.
     */
    private List<File> mMusicFileList;

    /**
     * Takes no arguments because the fragment reads its input from the host activity's intent.
     */
    public static BgmSelectFragment newInstance() {
        return new BgmSelectFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here because getSampleBgmVOList and the row click handler later read entries
        // from it by index.
        mMusicFileList = ((CalnoTorApplication) context.getApplicationContext()).getObbInstaller().getMusicFileList();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps its fields across configuration changes. onDestroyView
        // releases only the player, so the selected id carries over to the new view.
        setRetainInstance(true);
        // Enables menu callbacks so onCreateOptionsMenu can empty the menu and
        // onOptionsItemSelected can handle the toolbar's up button.
        setHasOptionsMenu(true);

        // OBBの展開失敗時の例外処理
        // OBBが配信されているが、インストールされていない場合にアプリを終了
        if (getObbInstaller().expansionFileDelivered() && !getObbInstaller().isInstalled()) {
            ((CalnoTorApplication)getActivity().getApplication())
                .exitApplicationWithDialog(getActivity(), R.string.download_obb_incompleted);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The cast needs the host to be BgmSelectActivity, which supplies setSupportActionBar and
        // startVoiceInput.
        final BgmSelectActivity activity = (BgmSelectActivity) getActivity();

        // 対象Viewの取得
        final View rootView =
            inflater.inflate(R.layout.tpv_fragment_bgm_select, container, false);

        // Focus in touch mode lets the root view receive key events, so the back key reaches the
        // listener below.
        rootView.setFocusableInTouchMode(true);
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP handles one press once instead of on both key down and
                // key up.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });

        // 引数取得
        final Intent intent = activity.getIntent();
        if (intent != null) {
            // This is null when the extra is absent. Then neither branch below sets an adapter,
            // and setCurrentBgmType only logs.
            mCurrentBgmType = (BgmType) intent.getSerializableExtra(BgmType.class.getName());

            Bgm bgm = intent.getParcelableExtra(Bgm.class.getName());
            // The track passed in is previewed at once, and its id becomes mSelectedId so its row
            // shows as selected.
            if (bgm != null) {

                // 最初の再生を行う。
                mMediaPlayer = new MediaPlayer();
                try {
                    mMediaPlayer.setDataSource(activity, bgm.uri);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.prepare();
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                } catch (IOException e) {
                    // On an IOException from the data source or prepare, the player is released
                    // and nulled, so later handlers see no player.
                    LOG.e(e.getMessage());
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                // Set even when playback failed, so the row is still highlighted.
                mSelectedId = bgm.id;
            }
        }

        // 「マイミュージック」リスト生成
        // ※mListViewよりも先にする
        SDAudioUtil.getAudioListAsync(
            activity,
            new SDAudioUtil.Listener() {
                @Override
                public void onAudioListCompleted(ArrayList<BgmVO> bgmVOList) {
                    // A null result leaves the current rows in place. The old rows are cleared
                    // only when a previous list existed, so a repeated delivery does not duplicate
                    // entries. The callback writes to mAdapterMyMusic, which is created further
                    // down in this method.
                    if (bgmVOList != null) {
                        if (mBgmVOListMyMusic != null && !mBgmVOListMyMusic.isEmpty()) {
                            mAdapterMyMusic.clear();
                        }
                        mBgmVOListMyMusic = bgmVOList;
                        if (mBgmVOListMyMusic != null) {
                            // The adapter copies entries into its own storage, so
                            // mBgmVOListMyMusic stays the unfiltered source that the filter reads.
                            mAdapterMyMusic.addAll(mBgmVOListMyMusic);
                            mAdapterMyMusic.notifyDataSetChanged();
                        }
                    }
                }
            }
        );

        // サンプルBGMリスト作成
        // ※毎回生成せず、1回だけ作成する
        if (sSampleBgmVOList == null) {
            sSampleBgmVOList = getSampleBgmVOList(activity);
        }
        // Each fragment works on its own copy of the static list. The static list is built only on
        // the first call, using that call's context and resources.
        mBgmVOListSample = new ArrayList<>(sSampleBgmVOList);

        // タイトル設定
        Toolbar dToolbar = rootView.findViewById(R.id.edit_tool_bar_dark);
        TextView dToolbarTitle = rootView.findViewById(R.id.edit_tool_bar_title_dark);
        if (dToolbarTitle != null) {
            dToolbarTitle.setText(LocalizationUtil.getLocalizedResource(R.string.str_225_add_bgm));
        }
        dToolbar.setNavigationIcon(R.mipmap.btn_close_white_normal);
        activity.setSupportActionBar(dToolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ListViewに、リスト関連の紐つけ
        mListView = rootView.findViewById(R.id.bgm_list);
        if (mListView != null) {
            // mBgmVOListMyMusic is normally still null here, so this adapter starts empty and the
            // async callback fills it.
            mAdapterMyMusic = new BgmArrayAdapter(activity, mBgmVOListMyMusic);
            mAdapterSample = new BgmArrayAdapter(activity, mBgmVOListSample);
            // Created after the adapters because publishResults writes into mAdapterMyMusic.
            mFilter = createFilter();

            // 初期表示を現在のBGM種別に
            if (BgmType.MYMUSIC.equals(mCurrentBgmType)) {
                if (mAdapterMyMusic != null) {
                    mListView.setAdapter(mAdapterMyMusic);
                }
            } else if (BgmType.SAMPLE.equals(mCurrentBgmType)) {
                if (mAdapterSample != null) {
                    mListView.setAdapter(mAdapterSample);
                }
            }

            // リスト選択
            // (リスト選択で音楽再生開始)
            mListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // 現在の選択項目
                        int firstPos = mListView.getFirstVisiblePosition();
                        int lastPos = mListView.getLastVisiblePosition();
                        View selectedView = null;
                        if (mSelectedPos != null
                            && firstPos <= mSelectedPos && mSelectedPos <= lastPos) {
                            selectedView = mListView.getChildAt(mSelectedPos - firstPos);
                            if (selectedView != null) {
                                selectedView.findViewById(R.id.selected_view).setVisibility(View.GONE);
                            }
                        }

                        // 現在再生中の音楽は停止する。
                        if (mMediaPlayer != null) {
                            // The player is stopped only while playing but released in every case,
                            // so each tap starts on a fresh player.
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.stop();
                            }
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                        }

                        // 選択状態に
                        mSelectedPos = position;
                        // The same offset arithmetic turns the highlight on for the tapped row
                        // when it is within the visible range.
                        if (firstPos <= mSelectedPos && mSelectedPos <= lastPos) {
                            selectedView = mListView.getChildAt(mSelectedPos - firstPos);
                            if (selectedView != null) {
                                selectedView.findViewById(R.id.selected_view).setVisibility(View.VISIBLE);
                            }
                        }

                        // Reads from whichever adapter is on the list, so the tab in force decides
                        // which track is played.
                        BgmVO bgmVO = ((ArrayAdapter<BgmVO>) mListView.getAdapter()).getItem(position);
                        if (bgmVO != null) {

                            // 新しく再生する
                            mMediaPlayer = new MediaPlayer();
                            try {
                                // With the enable_obb flag on and the sample tab active, the sound
                                // comes through a file descriptor for the file at the same index
                                // in mMusicFileList, and the stream is closed right after the
                                // descriptor is handed over. Otherwise the track's URI is used.
                                if (getResources().getBoolean(R.bool.enable_obb) && mCurrentBgmType == BgmType.SAMPLE) {
                                    FileInputStream fileInputStream = new FileInputStream(mMusicFileList.get(position));
                                    try {
                                        mMediaPlayer.setDataSource(fileInputStream.getFD());
                                    } finally {
                                        fileInputStream.close();
                                    }
                                } else {
                                    mMediaPlayer.setDataSource(activity, bgmVO.bgm.uri);
                                }
                                mMediaPlayer.setLooping(true);
                                mMediaPlayer.prepare();
                                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                    @Override
                                    public void onPrepared(MediaPlayer mp) {
                                        mp.start();

                                        // 別スレッドで指定時間待ってから再生を確実にする。
                                        new startEnforcerTask(mp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                });
                            } catch (IOException e) {
                                LOG.e(e.getMessage());
                                mMediaPlayer.release();
                                mMediaPlayer = null;
                            }
                            // Recorded even when preparing failed, so getView keeps that row
                            // highlighted.
                            mSelectedId = bgmVO.bgm.id;
                        }
                    }
                }
            );
        }

        mSearchView = rootView.findViewById(R.id.searchView);
        if (mSearchView != null) {
            // Shows the search field expanded instead of as an icon.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.findViewById(androidx.appcompat.R.id.search_plate).setBackgroundColor(getResources().getColor(android.R.color.transparent));

            SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            // Binds the view to the searchable configuration of the host activity's component.
            mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            mSearchView.setOnSearchClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Clicking the search control stops the preview and drops the highlight,
                    // because filtering changes which rows sit at which positions. mSelectedId is
                    // cleared only when a player existed.
                    if (mListView != null && mSelectedPos != null) {

                        // 現在再生中の音楽は停止する。
                        if (mMediaPlayer != null) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.stop();
                            }
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            mSelectedId = null;
                        }

                        View selectedView = mListView.getChildAt(mSelectedPos);
                        if (selectedView != null) {
                            selectedView.findViewById(R.id.selected_view).setVisibility(View.GONE);
                        }
                        mSelectedPos = null;
                    }
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every text change refilters the device audio list, and returning true marks
                    // the change as handled. Empty text restores the full list.
                    if (mFilter != null) {
                        mFilter.filter(newText);
                        return true;
                    }
                    return false;
                }
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the search view's default
                    // behaviour.
                    return false;
                }
            });
        }

        // 「音声検索」「マイミュージック」「サンプル」の3つのボタンを定義
        rootView.findViewById(R.id.mic_btn).setOnClickListener(this);
        // All three buttons go to onClick, which switches on the view id.
        rootView.findViewById(R.id.mymusic_btn).setOnClickListener(this);
        rootView.findViewById(R.id.sample_btn).setOnClickListener(this);

        // 初期表示を適用する。
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Posting defers the tab setup until the view has been attached, after
                // onCreateView has returned the root.
                setCurrentBgmType(rootView, mCurrentBgmType);
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing removes any items added by the activity, so the toolbar shows only the close
        // button.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // Only the up button is handled. It behaves like back: it cancels and closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * 「戻る」
     */
    public void onBackPressed() {

        // 現在再生中の音楽は停止する。
        if (mMediaPlayer != null) {
            // The player is stopped only while playing but always released.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        Activity activity = getActivity();
        // The activity can be null when the fragment is detached. RESULT_CANCELED tells the caller
        // that nothing was chosen.
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMediaPlayer != null) {
            // Pausing instead of releasing lets onResume continue from the same point.
            mMediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMediaPlayer != null) {
            // Restarts only a player that exists and is not playing. After onDestroyView the field
            // is null, so nothing happens.
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 現在再生中の音楽は停止する。
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;

            // ここではmSelectedIdを消去しない。そのため、onCreateView() された場合、リストの選択状態は復元する。
        }
    }

    /**
     * サンプルBGM用データを取得（静的リソース）
     */
    private ArrayList<BgmVO> getSampleBgmVOList(Context context) {
        // Builds one entry per sample, pairing titles and raw resource ids by index.
        ArrayList<BgmVO> bgmVOList = new ArrayList<>();

        Resources res = getResources();

        String[] bgmSampleTitleArray = res.getStringArray(R.array.bgm_sample_title_array);
        TypedArray bgmSampleIdArray = res.obtainTypedArray(R.array.bgm_sample_id_array);

        // Extra entries in the longer array are dropped: 5 titles and 4 ids give 4 tracks with ids
        // 1 to 4.
        int size = Math.min(bgmSampleTitleArray.length, bgmSampleIdArray.length());
        int id;
        Uri audioUri;
        String title;
        String artist = null;// サンプルBGMはアーティストなし。
        Bitmap thumbnail
            = BitmapFactory.decodeResource(res, R.mipmap.bgm_icon_samplemusic);
        for (int i = 0; i < size; i++) {
            id = (i + 1);// IDは1から振る。
            // With the flag on, sample i plays the i-th file of mMusicFileList, which must hold at
            // least size entries. Otherwise the URI is built from the package name and the
            // resource id.
            if (getResources().getBoolean(R.bool.enable_obb)) {
                audioUri = Uri.fromFile(mMusicFileList.get(i));
            } else {
                audioUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + bgmSampleIdArray.getResourceId(i, 0));
            }
            title = bgmSampleTitleArray[i];

            bgmVOList.add(
                new BgmVO(id, audioUri, title, artist, thumbnail)
            );
        }
        return bgmVOList;
    }

    /**
     * Filters only the device audio list, whichever tab is showing. Filtering runs in
     * performFiltering and the result is published through publishResults.
     */
    private Filter createFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // Non-empty text does a case-insensitive substring match on title or artist. For
                // example, "rock" becomes "ROCK" and matches a title "Rock Anthem" or an artist
                // "The Rockers". Entries whose title and artist are both null never match. Empty
                // or null text returns a copy of the whole list.
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<BgmVO> filteredBgmVOList = new ArrayList<>();
                    for (BgmVO bgmVO : mBgmVOListMyMusic) {
                        // 大文字小文字を考慮せず、タイトルとアーティストから検索をかける。
                        String upperCase = constraint.toString().toUpperCase();
                        if ((bgmVO.getTitle() != null && bgmVO.getTitle().toUpperCase().contains(upperCase)) ||
                            (bgmVO.getArtist() != null && bgmVO.getArtist().toUpperCase().contains(upperCase))) {
                            filteredBgmVOList.add(bgmVO);
                        }
                    }
                    results.count = filteredBgmVOList.size();
                    results.values = filteredBgmVOList;
                } else {
                    results.count = mBgmVOListMyMusic.size();
                    results.values = new ArrayList<>(mBgmVOListMyMusic);
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // 選択状態の解除
                if (mSelectedPos != null) {
                    View selectedView = mListView.getChildAt(mSelectedPos);
                    if (selectedView != null) {
                        selectedView.findViewById(R.id.selected_view).setVisibility(View.GONE);
                    }
                    mSelectedPos = null;
                }

                // アダブタの変更（表示更新）を行う。
                mAdapterMyMusic.setNotifyOnChange(false);
                mAdapterMyMusic.clear();
                ArrayList<BgmVO> values = (ArrayList<BgmVO>)results.values;
                if (values != null && !values.isEmpty()) {
                    mAdapterMyMusic.addAll(values);
                }
                mAdapterMyMusic.notifyDataSetChanged();
            }
        };
    }

    /**
     * BGMの音楽ファイルのサムネイルを設定する。<br>（別スレッドで行う）
     *
     * @param listItem ListViewの項目
     * @param audioUri 音楽ファイルのURI
     */
    void setAsyncSetBgmThumbnail(final View listItem, final Uri audioUri) {
        // Without a URI there is nothing to load, and the row keeps whatever icon state it had.
        if (audioUri == null) {
            return;
        }

        final ImageView itemIcon = listItem.findViewById(R.id.item_icon);
        final ProgressBar itemProgress = listItem.findViewById(R.id.item_progress);
        // The icon is hidden and the spinner shown until the task below finishes for this row.
        itemIcon.setVisibility(View.GONE);
        itemProgress.setVisibility(View.VISIBLE);

        class SetTumbnailTask extends AsyncTask<Void, Void, Bitmap> {
            /**
             * A weak reference keeps a pending task from holding a scrolled-away or destroyed row
             * in memory.
             */
            private WeakReference<View> mWeakListItem;
            private Uri mUri;

            public SetTumbnailTask(View listItem, Uri uri) {
                mWeakListItem = new WeakReference<>(listItem);
                mUri = uri;
            }

            @Override
            protected Bitmap doInBackground(Void... params) {
                return SDAudioUtil.getThumbnail(getActivity(), mUri);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                View listItem = mWeakListItem.get();
                if (listItem == null) {
                    return;
                }

                ProgressBar itemProgress = listItem.findViewById(R.id.item_progress);
                ImageView itemIcon = listItem.findViewById(R.id.item_icon);

                // リスト項目が既に再利用されている可能性を確認する
                if (!this.equals(itemIcon.getTag())) {
                    return;
                }

                // When no thumbnail could be read, the generic sample icon is shown.
                if (bitmap == null) {
                    itemIcon.setImageResource(R.mipmap.bgm_icon_samplemusic);
                } else {
                    itemIcon.setImageBitmap(bitmap);
                }
                itemIcon.setVisibility(View.VISIBLE);
                itemProgress.setVisibility(View.GONE);
                // Clearing the tag means a later rebind finds no task to cancel.
                itemIcon.setTag(null);
            }
        }

        SetTumbnailTask task = new SetTumbnailTask(listItem, audioUri);
        // A recycled row may still have a running task. It is cancelled so that only the newest
        // task owns the row, and a cancelled AsyncTask does not reach onPostExecute.
        SetTumbnailTask currentTask = (SetTumbnailTask) itemIcon.getTag();
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        itemIcon.setTag(task);

        // Plain execute runs these tasks one after another on AsyncTask's default serial executor.
        task.execute();
    }

    // ボタンイベントコントロール
    @Override
    public void onClick(View view) {
        BgmSelectActivity activity = (BgmSelectActivity)getActivity();

        switch(view.getId()) {
            case R.id.mic_btn:// 音声検索
                // Voice input is started and handled by the activity.
                activity.startVoiceInput();
                break;
            case R.id.mymusic_btn:// マイミュージック
                FAUtil.sendEvent("video_bgm_my_music");
                // The Firebase-style event is logged before the tab switch. getView() is the root
                // built in onCreateView.
                setCurrentBgmType(getView(), BgmType.MYMUSIC);
                break;
            case R.id.sample_btn:// サンプル
                FAUtil.sendEvent("video_bgm_sample");
                setCurrentBgmType(getView(), BgmType.SAMPLE);
                break;
        }

    }

    /**
     * Recolours the two tab labels, moves the tab indicator, shows the search bar only on the
     * device audio tab, and puts the matching adapter on the list. Any other type, including null,
     * only logs but is still stored.
     */
    private void setCurrentBgmType(View rootView, BgmType bgmType) {
        BgmSelectActivity activity = (BgmSelectActivity)getActivity();

        View view;

        // 「マイミュージック」選択
        if (BgmType.MYMUSIC.equals(bgmType)) {
            TextView mymusicText = rootView.findViewById(R.id.mymusic_text);
            mymusicText.setTextColor(
                activity.getResources().getColor(R.color.bgm_select_tab_text_select));
            view = rootView.findViewById(R.id.mymusic_tab);
            view.setVisibility(View.VISIBLE);
            TextView sampleText = rootView.findViewById(R.id.sample_text);
            sampleText.setTextColor(
                activity.getResources().getColor(R.color.bgm_select_tab_text_non_select));
            view = rootView.findViewById(R.id.sample_tab);
            view.setVisibility(View.INVISIBLE);
            view = rootView.findViewById(R.id.search_layout);
            view.setVisibility(View.VISIBLE);
            // リストの変更
            if (mAdapterMyMusic != null) {
                // Without an adapter the list keeps its current one while the tab visuals change.
                mListView.setAdapter(mAdapterMyMusic);
            }

            // サンプル選択
        } else if (BgmType.SAMPLE.equals(bgmType)) {
            TextView mymusicText = rootView.findViewById(R.id.mymusic_text);
            mymusicText.setTextColor(
                activity.getResources().getColor(R.color.bgm_select_tab_text_non_select));
            view = rootView.findViewById(R.id.mymusic_tab);
            view.setVisibility(View.INVISIBLE);
            TextView sampleText = rootView.findViewById(R.id.sample_text);
            sampleText.setTextColor(
                activity.getResources().getColor(R.color.bgm_select_tab_text_select));
            view = rootView.findViewById(R.id.sample_tab);
            view.setVisibility(View.VISIBLE);
            view = rootView.findViewById(R.id.search_layout);
            // Hiding the search bar on the sample tab keeps the filter, which only touches the
            // device audio adapter, out of reach there.
            view.setVisibility(View.GONE);
            // リストの変更
            if (mAdapterSample != null) {
                mListView.setAdapter(mAdapterSample);
            }

        } else {
            LOG.d(String.format("Error. setCurrentBgmType() Bad BgmType: %s", bgmType));
        }

        // Row taps and the select button read this value.
        mCurrentBgmType = bgmType;
    }
    private ObbInstaller getObbInstaller() {
        // Reached through the application object, so it needs an attached activity.
        return ((CalnoTorApplication)getActivity().getApplication()).getObbInstaller();
    }

    /**
     * 指定時間待ってから、再生中なら先頭へ戻し、停止中なら再生を開始する。
     */
    private class startEnforcerTask
        extends AsyncTask<Void, Void, Void> {
        /**
         * The player that was just prepared. This task never releases it.
         */
        private final MediaPlayer mp;

        public startEnforcerTask(MediaPlayer mediaPlayer) {
            mp = mediaPlayer;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on the thread pool so it does not wait behind thumbnail tasks. After 80 ms
                // it rewinds a playing player to the start or starts a stopped one. If the player
                // was released meanwhile, the IllegalStateException is caught and printed.
                Thread.sleep(80);
                if (mp.isPlaying()) {
                    mp.seekTo(0);
                } else {
                    mp.start();
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * BGMリスト用アダプタ
     */
    private class BgmArrayAdapter extends ArrayAdapter<BgmVO> {
        private Context mContext;
        private LayoutInflater mInflater = null;
        /**
         * The adapter's own storage. clear, addAll, getCount, getItem, getPosition and getItemId
         * all use it, and the list given to the base constructor is not read by these overrides.
         */
        private ArrayList<BgmVO> mList;

        public BgmArrayAdapter(Context context, ArrayList<BgmVO> list) {
            super(context, R.layout.tpv_select_bgm_list_item, list/*ダミー*/);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            mList = new ArrayList<>();
            if (list != null) {
                mList.addAll(list);
            }
        }

        @Override
        public void addAll(Collection<? extends BgmVO> objCollection) {
            // A null collection is ignored. Neither this method nor clear notifies, so callers
            // call notifyDataSetChanged themselves.
            if (objCollection != null) {
                mList.addAll(objCollection);
            }
        }

        @Override
        public void clear() {
            mList.clear();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public BgmVO getItem(int position) {
            BgmVO item = null;
            // A position at or past the end returns null, which getView and the row tap handler
            // check for.
            if(position < getCount()) {
                item = mList.get(position);
            }
            return item;
        }

        @Override
        public int getPosition(BgmVO item) {
            return mList.indexOf(item);
        }

        @Override
        public long getItemId(int position) {
            // A position at or past the end yields id 0.
            long bgmId = 0L;
            if(position < getCount()) {
                BgmVO item = mList.get(position);
                bgmId = item.bgm.id;
            }
            return bgmId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View listViewItem = convertView;
            // Inflates only when no recycled row is offered. A recycled row keeps old listeners
            // and tags, which the code below replaces.
            if (listViewItem == null) {
                listViewItem = mInflater.inflate(R.layout.tpv_select_bgm_list_item, null);
            }
            if (listViewItem != null) {

                // このListViewの項目の情報を取得する
                final BgmVO bgmVO = getItem(position);// リストアダブタから対象ののオブジェクトを取得する。
                if (bgmVO != null) {

                    // タイトル
                    TextView titleText = listViewItem.findViewById(R.id.item_title);
                    if (titleText != null) {
                        String titleStr = "";
                        if (bgmVO.getTitle() != null) {
                            titleStr = bgmVO.getTitle();
                        }
                        titleText.setText(titleStr);
                    }

                    // アーティスト
                    TextView infoText = listViewItem.findViewById(R.id.item_info);
                    if (infoText != null) {
                        String infoStr = "";
                        if (bgmVO.getArtist() != null) {
                            infoStr = bgmVO.getArtist();
                        }
                        infoText.setText(infoStr);
                    }

                    // サムネイル
                    ImageView itemIcon = listViewItem.findViewById(R.id.item_icon);
                    if (itemIcon != null) {

                        // サムネイルの生成
                        Bitmap thumbnail = bgmVO.getThumbnail();
                        // Only entries without a bitmap, such as device audio, start an async
                        // load. Sample entries carry the shared icon.
                        if (thumbnail == null) {
                            setAsyncSetBgmThumbnail(listViewItem, bgmVO.bgm.uri);
                        } else {
                            itemIcon.setImageBitmap(thumbnail);
                            itemIcon.setVisibility(View.VISIBLE);

                            ProgressBar itemProgress = listViewItem.findViewById(R.id.item_progress);
                            if (itemProgress != null) {
                                itemProgress.setVisibility(View.GONE);
                            }
                        }
                    }

                    // 再生ボタン
                    ImageView playIcon = listViewItem.findViewById(R.id.play_icon);
                    if (playIcon != null) {
                        playIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Both the play icon and the replay area rewind whatever the
                                // current player holds, not necessarily this row's track.
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.seekTo(0);
                                }
                            }
                        });
                    }

                    // リプレイ
                    View replayView = listViewItem.findViewById(R.id.replay_view);
                    if (replayView != null) {
                        replayView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (mMediaPlayer != null) {
                                    mMediaPlayer.seekTo(0);
                                }
                            }
                        });
                    }

                    // 「選択」ボタン
                    View btnSelect = listViewItem.findViewById(R.id.select_button);
                    if (btnSelect != null) {
                        btnSelect.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Stops the preview and logs the title. It then returns the
                                // current tab type and this track with RESULT_OK and finishes the
                                // activity.
                                Activity activity = getActivity();
                                if (activity != null) {
                                    // 現在再生中の音楽は停止する。
                                    if (mMediaPlayer != null) {
                                        if (mMediaPlayer.isPlaying()) {
                                            mMediaPlayer.stop();
                                        }
                                        mMediaPlayer.release();
                                        mMediaPlayer = null;
                                    }

                                    // 選択したBGMの情報を設定する。
                                    Bundle params = new Bundle();
                                    params.putString("music_name", bgmVO.getTitle());
                                    FAUtil.sendEvent("video_select_music", params);
                                    Intent intent = new Intent();
                                    intent.putExtra(BgmType.class.getName(), mCurrentBgmType);
                                    intent.putExtra(Bgm.class.getName(), bgmVO.bgm);
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                }
                            }
                        });
                    }

                    // 選択状態にする。
                    View selectedView = listViewItem.findViewById(R.id.selected_view);
                    // The highlight is rebuilt on every bind from mSelectedId, which also
                    // refreshes mSelectedPos for later clearing by position. Non-matching rows are
                    // reset to hidden because row views are recycled.
                    if (mSelectedId != null && mSelectedId == bgmVO.bgm.id) {
                        mSelectedPos = position;

                        // 選択状態にする。
                        if (selectedView != null) {
                            selectedView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (selectedView != null) {
                            selectedView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            return listViewItem;
        }
    }
}
