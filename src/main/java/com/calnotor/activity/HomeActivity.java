/*
 * Hosts the three-page home screen: a pager with a social page, an all-media page and an
 * edited-media page, plus the tab bar and list headers that steer them. The fragments register
 * themselves through the setters, and the activity then forwards every header and tab choice to
 * them. First launch runs as a chain of screens driven by onActivityResult: terms, then the
 * tutorial, then the hint tutorial, then the news check. Preference flags record what has already
 * been shown, so each step runs at most once. A reference-counted progress dialog and a
 * media-store observer are shared by all of these paths.
 */
package com.calnotor.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mirarel.MimeType;
import com.mirarel.internal.entity.Album;
import com.mirarel.internal.model.DevicePhotoAlbumCollection;
import com.jalnevo.NewsActivity;
import com.jalnevo.ThetaBaseActivity;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.entity.MediaType;
import com.jalnevo.entity.News;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.jalnevo.view.SimpleProgressDialogFragment;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.adapter.HomeTabAdapter;
import com.calnotor.adapter.SocialAdapter;
import com.calnotor.fragment.AllFragment;
import com.calnotor.fragment.EditedFragment;
import com.calnotor.fragment.SocialFragment;
import com.calnotor.model.MediaItem;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ObbInstaller;
import com.calnotor.view.HintTutorialView;
import com.calnotor.view.HintView;
import com.calnotor.view.HomeListHeaderView;
import com.calnotor.view.HomeTabView;
import com.calnotor.view.SocialListHeaderView;
import com.pelvilia.activity.TermsActivity;
import com.pelvilia.activity.VideoEditMainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity
        implements
        DevicePhotoAlbumCollection.DevicePhotoAlbumCallbacks,
        HomeTabView.HomeTabViewCallback,
        HomeListHeaderView.HomeListHeaderListener,
        AllFragment.OnShowMultiSelectButtonsListener {
    /**
     * Key under which the current pager page is saved and restored across recreation.
     */
    private static final String CURRENT_POSITION = "mCurrentPosition";

    /**
     * Request codes for screens launched from home; only the edit-image, edit-video, news, terms
     * and tutorial codes are handled in onActivityResult.
     */
    public static final int REQUEST_TIMELAPSE_FROM_HOME = 200;

    public static final int REQUEST_EDIT_IMAGE_FROM_HOME = 201;

    public static final int REQUEST_EDIT_VIDEO_FROM_HOME = 202;

    public static final int REQUEST_MORPHING_FROM_HOME = 203;

    public static final int REQUEST_VIDEO_JOIN_FROM_HOME = 204;

    public static final int REQUEST_NEWS = 100;

    public static final int REQUEST_TERMS_OF_USE = 101;

    public static final int REQUEST_TUTORIAL = 102;

    private static final String SELECTED_ALBUM = "mSelectedAlbum";

    private static final String SELECTED_HOME_EDIT_TYPE = "mSelectedHomeEditType";

    /**
     * Preference key that records acceptance of the terms of use; while it is false, onCreate
     * sends the user to the terms screen.
     */
    private static final String PREFERENCE_ACCEPTED = "Accepted_v2";

    /**
     * Preference key that stays true until the tutorial returns RESULT_OK; its default of true
     * makes a fresh install start with the tutorial.
     */
    public static final String PREFERENCE_FIRSTTIME_EDIT = "isFirstTimeEditUsed";

    /**
     * Preference key set on the first call to checkNews, so every later call returns at once.
     */
    public static final String PREFERENCE_NEWS_CHECKED = "newsChecked";

    private static Logger LOG = new Logger(HomeActivity.class.getSimpleName());

    /**
     * Static, so it lives for the whole process: the hint tutorial is considered at most once per
     * process, even when this activity is recreated.
     */
    private static boolean isCheckHintTutorial = false;

    /**
     * Observes image and video media-store changes so the lists can be reloaded; it is
     * unregistered in onDestroy.
     */
    ContentObserver mContentObserver;

    /**
     * Seven days in milliseconds: 60*60*24*1000 is 86,400,000, which fits in an int, and
     * multiplying by 7L gives 604,800,000 as a long.
     */
    private final long INTERVAL_1W = (60 * 60 * 24 * 1000) * 7L;

    /**
     * Loads device albums and reports them through onLoad; it is started from setAllFragment and
     * again after the news screen returns.
     */
    private final DevicePhotoAlbumCollection albumCollection = new DevicePhotoAlbumCollection();

    /**
     * Index of the visible pager page: 0 is social, 1 is all media and 2 is edited; it starts at
     * 1.
     */
    private int mCurrentPosition;

    /**
     * Album last chosen on the tab bar; reloadAllMediaItems passes it back to the all-media
     * fragment.
     */
    private Album mSelectedAlbum;

    /**
     * Edited filter last chosen; while it is null, the content observer does not reload anything.
     */
    private HomeTabView.HomeEditedType mSelectedHomeEditType;

    private boolean mIsFirstEdit;

    /**
     * List type used to pick which multi-select hint to show; it is updated in onListTypeSelected.
     */
    private HomeListHeaderView.HomeListType mHomeListType;

    private AllFragment mAllFragment;

    private EditedFragment mEditedFragment;

    private SocialFragment mSocialFragment;

    private SimpleProgressDialogFragment mProgressDialog;

    /**
     * List type used only to decide whether the projection selector is enabled; it stays null
     * until the first onListTypeSelected.
     */
    private HomeListHeaderView.HomeListType mCurrentListType;

    /**
     * Hint-tutorial version read from preferences; a value below 5 means the hint tutorial still
     * has to be shown.
     */
    private int hintTutorialVersion = 0;

    /**
     * Builds the pager and wires its listeners, then walks the first-run chain in order, returning
     * at the first step still pending. The chain is terms not accepted, then tutorial not done,
     * then hint tutorial not yet seen. Only when no step is pending does it reach the news check
     * and register the media observer. A pending step hands control to onActivityResult or to the
     * hint-tutorial listener, which continue the chain from there.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        LOG.i("onCreate()");
        // Called only for its side effect; the adapter it returns is not kept, and later calls
        // obtain it again through getInstance.
        MediaEditEntryDbAdapter.getInstance(getApplicationContext());
        // Raises the progress dialog counter; every call has to be matched by a hideProgressDialog
        // call before the dialog closes.
        showProgressDialog();

        final ViewPager viewPager = findViewById(R.id.view_pager);
        mCurrentPosition = 1;
        mHomeListType = HomeListHeaderView.HomeListType.PhotoList;

        final HomeListHeaderView homeListHeaderView = findViewById(R.id.home_list_header);
        // The page listener reaches the header through this weak reference instead of holding the
        // view directly.
        final WeakReference weakHomeListHeaderView = new WeakReference(homeListHeaderView);

        final SocialListHeaderView socialListHeaderView = findViewById(R.id.social_list_header);

        socialListHeaderView.onClickSocialListHeaderListener(new SocialListHeaderView.OnClickSocialListHeaderListener() {
            @Override
            public void onSelectedTab(SocialAdapter.ContentType type) {
                mSocialFragment.setContentType(type);
            }
        });
        viewPager.setAdapter(new HomeTabAdapter(getSupportFragmentManager()));

        // Opens on the all-media page, which matches the starting value of mCurrentPosition.
        viewPager.setCurrentItem(1);
        // With a limit of 2, pages up to two positions away stay created, so the fragments keep
        // their registered references while the user swipes.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                LOG.d("onPageSelected: " + position);
                FAUtil.sendEvent(FAUtil.getHomeTab(position));
                // Every page change syncs the tab bar and headers, then resets the header's
                // projection choice to index 0.
                setCurrentPosition(position);
                ((HomeListHeaderView) weakHomeListHeaderView.get()).onProjectionSelected(0);
                final SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
                // The edited-tab hint appears only when page 2 is selected and its flag has not
                // been stored; finishHintView stores that flag when the hint is dismissed.
                if (!pref.getBoolean("hintEditTabKey", false) &&
                        position == 2) {
                    final View targetView = findViewById(R.id.edited_button);
                    if (targetView != null) {
                        // Converts 20 dp to pixels, rounding to nearest: at density 2.0 the value
                        // 40.5 truncates to 40.
                        final int marginX = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
                        int[] outLocation = new int[2];
                        targetView.getLocationInWindow(outLocation);
                        // Takes the center of the edited button in window coordinates; the hint
                        // width is half the button width plus the margin.
                        int x = outLocation[0] + targetView.getWidth() / 2;
                        int y = outLocation[1] + targetView.getHeight() / 2;
                        showHintView(x, y, marginX + targetView.getWidth() / 2, targetView.getHeight(),
                                HintView.HintType.EDIT_TAB);
                    }
                }
            }

            @Override
            public void onPageScrolled(final int position, final float positionOffset,
                    final int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(final int state) {
            }
        });

        // The same finishHintView handler serves both OK buttons of the hint overlay, whichever of
        // the two the layout shows.
        final View okButtonTop = findViewById(R.id.hint_ok_button_top);
        if (okButtonTop != null) {
            okButtonTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishHintView();
                }
            });
        }

        final View okButtonBottom = findViewById(R.id.hint_ok_button_bottom);
        if (okButtonBottom != null) {
            okButtonBottom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishHintView();
                }
            });
        }

        final HomeTabView tabView = (HomeTabView) findViewById(R.id.home_tab_view);
        tabView.setCallback(this);
        homeListHeaderView.setListener(this);
        homeListHeaderView.updateProjectionButtonTitle();

        final SharedPreferences prefs = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        // Preferences are read before any branch runs, so onActivityResult can later rely on
        // mIsFirstEdit and hintTutorialVersion.
        final boolean isAccepted = prefs.getBoolean(PREFERENCE_ACCEPTED, false);
        mIsFirstEdit = prefs.getBoolean(PREFERENCE_FIRSTTIME_EDIT, true);
        hintTutorialVersion = prefs.getInt("hintTutorialKey", 0);
        if (!isAccepted) {
            final Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
            intent.putExtra("content_type", "terms_of_use.html");
            startActivityForResult(intent, REQUEST_TERMS_OF_USE);
            return;
        }

        if (mIsFirstEdit) {
            showTutorial();
            return;
        }

        if (!isCheckHintTutorial) {
            isCheckHintTutorial = true;
            // Versions below 5 show the hint tutorial; its close listener calls checkNews, so the
            // news check still happens after this early return.
            if (hintTutorialVersion < ThetaBaseActivity.HINT_TUTORIAL_VERSION) {
                showHintTutorial();
                return;
            }
        }

        checkNews();

        // The observer ignores changes once the activity is destroyed and until an edited type has
        // been chosen, because reloadAllMediaItems reuses mSelectedHomeEditType.
        if (mContentObserver == null) {
            mContentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    LOG.i("ContentObserver.onChange()");
                    if (!isDestroyed()) {
                        if (mSelectedHomeEditType != null) {
                            reloadAllMediaItems();
                        }
                    }
                }
            };
        }

        if (mContentObserver != null) {
            // Passing true also delivers changes on descendant URIs of the image and video
            // collections.
            getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
            getContentResolver().registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mContentObserver);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Refreshes the settings badge with the number of UNREAD items in the cached news list; when
     * no list is cached or it fails to parse, the badge is left unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();

        List<News> previousNewsList = getPreviousNewsList();
        if (previousNewsList != null) {
            int unreadNum = 0;
            for (News news : previousNewsList) {
                News.NewsStatus newsStatus = news.getStatus();
                if (newsStatus == News.NewsStatus.UNREAD) {
                    unreadNum++;
                }
            }
            ((HomeTabView) findViewById(R.id.home_tab_view)).setSettingBadgeCount(unreadNum);
        }
        // Lets the review prompt decide on every resume whether to show itself over this screen.
        StoreReviewStatus.getInstance().showStoreReviewDeal(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Variables to track the state of this Activity
        LOG.i("onSaveInstanceState");
        // The album and edited type are saved along with the page, so reloadAllMediaItems keeps
        // its arguments after recreation.
        outState.putInt(CURRENT_POSITION, mCurrentPosition);
        outState.putParcelable(SELECTED_ALBUM, mSelectedAlbum);
        outState.putSerializable(SELECTED_HOME_EDIT_TYPE, mSelectedHomeEditType);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        LOG.i("onRestoreInstanceState");

        mCurrentPosition = savedInstanceState.getInt(CURRENT_POSITION);
        mSelectedAlbum = savedInstanceState.getParcelable(SELECTED_ALBUM);
        mSelectedHomeEditType = (HomeTabView.HomeEditedType) savedInstanceState
                .getSerializable(SELECTED_HOME_EDIT_TYPE);
    }

    /**
     * Parses the news list cached as JSON in preferences; it returns null when nothing is stored
     * (Gson returns null for null input) and also when the JSON is malformed, since that exception
     * is swallowed.
     */
    private List<News> getPreviousNewsList() {
        final SharedPreferences prefs = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        List<News> prevNewsList = null;
        final String newsRssString = prefs.getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), null);
        try {
            final Type type = new TypeToken<List<News>>() {}.getType();
            final Gson gson = new Gson();
            prevNewsList = gson.fromJson(newsRssString, type);
        } catch (JsonSyntaxException e) {
        }
        return prevNewsList;
    }

    /**
     * Back sets RESULT_OK and finishes instead of running default handling; it returns false for
     * that key, and all other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        LOG.i(String.format("onKeyDown(keyCode:%d, event:%s)", keyCode, event));
        boolean retVal = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                retVal = super.onKeyDown(keyCode, event);
                break;

        }
        return retVal;
    }

    /**
     * Syncs the tab bar and both headers with the chosen page. Page 0 shows only the social
     * header. Page 1 shows the home header in all-media mode, and page 2 shows it in edited mode.
     */
    private void setCurrentPosition(final int position) {
        ((HomeTabView) findViewById(R.id.home_tab_view)).setCurrentIndex(position);
        mCurrentPosition = position;

        final HomeListHeaderView homeListHeaderView = findViewById(R.id.home_list_header);
        final SocialListHeaderView socialListHeaderView = findViewById(R.id.social_list_header);

        if (position == 0) {
            homeListHeaderView.setAllView(false);
            homeListHeaderView.setVisibility(View.GONE);

            socialListHeaderView.setVisibility(View.VISIBLE);
        } else if (position == 1) {
            homeListHeaderView.setAllView(true);
            homeListHeaderView.setVisibility(View.VISIBLE);

            socialListHeaderView.setVisibility(View.GONE);
        } else if (position == 2) {
            homeListHeaderView.setAllView(false);
            homeListHeaderView.setVisibility(View.VISIBLE);

            socialListHeaderView.setVisibility(View.GONE);
        }

        // Social posts are loaded only when page 0 is reached, the social fragment has registered,
        // and social content is not hidden for the locale.
        if (position == 0 && mSocialFragment != null) {
            if (LocalizationUtil.socialHidden()) {
                // do nothing
            } else {
                mSocialFragment.initLoadInstagramPosts();
            }
        }
        setProjectionButton();
    }

    /**
     * Releases the observer and album loader and drops the fragment references, so late callbacks
     * hit the null checks and only log.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i("onDestroy");

        if (mContentObserver != null) {
            getContentResolver().unregisterContentObserver(mContentObserver);
        }
        albumCollection.onDestroy();

        mAllFragment = null;
        mEditedFragment = null;
        mSocialFragment = null;
    }

    /**
     * Turns each album row into an Album, hands the list to the tab bar and selects entry 0 of the
     * edited options. A closed cursor is skipped and an empty one gives no album update. Only a
     * cursor that is still open gets closed here. The edited counts are refreshed in every case.
     */
    @Override
    public void onLoad(final Cursor albums) {
        LOG.i("onLoad()");
        if (!albums.isClosed()) {
            LOG.i("cursor album count: " + albums.getCount());
            if (albums.getCount() > 0) {
                albums.moveToFirst();
                final ArrayList<Album> entries = new ArrayList<>();
                do {
                    final Album item = Album.valueOf(albums);
                    entries.add(item);
                } while (albums.moveToNext());
                final HomeTabView tabView = (HomeTabView) findViewById(R.id.home_tab_view);
                tabView.setAlbums(entries);
                tabView.setEdited(0);
            } else {
                // No album means no media load, which is what would close the dialog.
                hideProgressDialog();
            }
            albums.close();
        }
        updateEditedCount();

    }

    /**
     * Tab taps only move the pager; the page-change listener then performs the header and tab
     * updates.
     */
    @Override
    public void onTabSelected(final Button tabButton, final int index) {
        ((ViewPager) findViewById(R.id.view_pager)).setCurrentItem(index);
    }

    /**
     * The album is stored before the null check, so a null album clears the selection that
     * reloadAllMediaItems will reuse.
     */
    @Override
    public void onAlbumSelected(Album album) {
        mSelectedAlbum = album;

        if (album == null) {
            return;
        }
        LOG.i("Album selected: " + album.getDisplayName(this));

        if (mAllFragment == null) {
            LOG.i("onAlbumSelected: mAllFragment is null");
        } else {
            mAllFragment.setAlbum(album, this);
        }
    }

    /**
     * The header is updated only while the edited fragment exists, which keeps the two in step.
     */
    @Override
    public void onEditedSelected(final HomeTabView.HomeEditedType editedType) {
        mSelectedHomeEditType = editedType;
        LOG.i("Edited selected: " + editedType.getTitle());

        if (mEditedFragment == null) {
            LOG.w("onEditedSelected: mEditedFragment is null");
        } else {
            mEditedFragment.setEditedType(editedType);
            ((HomeListHeaderView) findViewById(R.id.home_list_header)).setHomeEditedType(editedType);
        }
    }

    /**
     * Sends an analytics event ("picture" for photo lists, "video" otherwise) and forwards the
     * choice to both fragments. It then refreshes the projection button and the edited counts.
     * mCurrentListType is set before updateProjectionSelectView because that method reads it.
     */
    @Override
    public void onListTypeSelected(final HomeListHeaderView.HomeListType listType) {
        LOG.i("MODE SELECTED: " + listType.name());
        mHomeListType = listType;

        if (mHomeListType.equals(HomeListHeaderView.HomeListType.PhotoList)) {
            FAUtil.sendEvent("picture");
        } else {
            FAUtil.sendEvent("video");
        }

        if (mAllFragment == null) {
            LOG.i("onListTypeSelected: mAllFragment is null");
        } else {
            mAllFragment.onListTypeSelected(listType);
        }

        if (mEditedFragment == null) {
            LOG.i("onListTypeSelected: mEditedFragment is null");
        } else {
            mEditedFragment.onListTypeSelected(listType);
        }
        setProjectionButton();
        updateEditedCount();

        mCurrentListType = listType;
        updateProjectionSelectView();
    }

    /**
     * A visible hint is dismissed first, which also stores its seen flag, before the mode change
     * is logged and forwarded.
     */
    @Override
    public void onListModeSelected(final HomeListHeaderView.HomeListMode listMode) {
        LOG.i("MODE SELECTED: " + getResources().getString(listMode.getTitleId()));

        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        if (hintView != null && hintView.getVisibility() == View.VISIBLE) {
            finishHintView();
        }

        FAUtil.sendEvent(FAUtil.getListMode(listMode));
        if (mAllFragment == null) {
            LOG.i("onListModeSelected: mAllFragment is null");
        } else {
            mAllFragment.onListModeSelected(listMode);
        }

        if (mEditedFragment == null) {
            LOG.i("onListModeSelected: mEditedFragment is null");
        } else {
            mEditedFragment.onListModeSelected(listMode);
        }
    }

    /**
     * Projection applies only to the edited fragment; the all-media fragment is not told.
     */
    @Override
    public void onProjectionSelected(final MediaItem.ProjectionType projectionType) {
        LOG.i("PROJECTION SELECTED: " + getResources().getText(projectionType.getTitleId()));

        if (mEditedFragment == null) {
            LOG.i("onProjectionSelected: mEditedFragment is null");
        } else {
            mEditedFragment.setProjection(projectionType);
        }
    }

    @Override
    public void onSelectionTypeSelected(final boolean isSelectMode) {
        LOG.i("SELECTION SELECTED: " + isSelectMode);
        if (mAllFragment == null) {
            LOG.i("onSelectionTypeSelected: mAllFragment is null");
        } else {
            mAllFragment.setSelectMode(isSelectMode);
        }
    }

    @Override
    public void onReset() {
    }

    /**
     * Shows the view-mode hint once, anchored on the mode anchor. The height is three 22 dp marks:
     * at density 3.0 a mark is (int)66.5 = 66 px, so h is 198 and y is the anchor's top plus 99.
     * The width is 30 dp plus half the anchor width.
     */
    @Override
    public void onModeButtonTapped() {
        final View targetView = findViewById(R.id.mode_anchor);
        if (targetView != null) {
            final SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            if (pref.getBoolean("hintViewKey", false)) {
                return;
            }
            int[] outLocation = new int[2];
            float density = getResources().getDisplayMetrics().density;
            final int markSize = (int) (22 * density + 0.5f);
            final int h = markSize * 3;
            targetView.getLocationInWindow(outLocation);
            int x = outLocation[0] + targetView.getWidth() / 2;
            int y = outLocation[1] + h / 2;
            showHintView(x, y, (int) (30 * density + 0.5f) + targetView.getWidth() / 2, h, HintView.HintType.VIEW);
        }
    }

    private void setProjectionButton() {
        ((HomeListHeaderView) findViewById(R.id.home_list_header)).updateProjectionButtonTitle();
    }

    /**
     * The projection selector is disabled for video lists and enabled otherwise, including while
     * mCurrentListType is still null.
     */
    private void updateProjectionSelectView() {
        HomeListHeaderView homeListHeaderView = (HomeListHeaderView) findViewById(R.id.home_list_header);
        if (mCurrentListType == HomeListHeaderView.HomeListType.VideoList) {
            homeListHeaderView.updateProjectionSelectView(false);
        } else {
            homeListHeaderView.updateProjectionSelectView(true);
        }
    }

    public void setNewBadgeForSocial() {
        ((HomeTabView) findViewById(R.id.home_tab_view)).setNewBadgeForSocial();
    }

    /**
     * Queries all, edited and exported counts for the header's current media type and shows them
     * on the tab bar; list types other than photo and video return without updating.
     */
    private void updateEditedCount() {
        final MediaEditEntryDbAdapter dbAdapter = MediaEditEntryDbAdapter
                .getInstance(this);
        MediaEditEntryDbAdapter.MediaEditEntryCounts result = null;
        final HomeListHeaderView homeListHeaderView = (HomeListHeaderView) findViewById(R.id.home_list_header);
        switch (homeListHeaderView.getHomeListType()) {
            case VideoList:
                result = dbAdapter.queryCount(MediaType.Video);
                break;
            case PhotoList:
                result = dbAdapter.queryCount(MediaType.Photo);
                break;
            default:
                return;
        }
        final HomeTabView tabView = (HomeTabView) findViewById(R.id.home_tab_view);
        tabView.updateEditedCount(result.allCount, result.editedCount, result.exportedCount);
    }

    /**
     * Forwards list scrolling to the home header; the social page uses onScrolledSocial for its
     * own header.
     */
    public void onScrolled(RecyclerView recyclerView, int dy) {
        HomeListHeaderView homeListHeaderView = (HomeListHeaderView) findViewById(R.id.home_list_header);
        if (homeListHeaderView != null) {
            homeListHeaderView.onScrolled(recyclerView, dy);
        }
    }

    public void onScrolledSocial(RecyclerView recyclerView, int dy) {
        SocialListHeaderView socialListHeaderView = (SocialListHeaderView) findViewById(R.id.social_list_header);
        if (socialListHeaderView != null) {
            socialListHeaderView.onScrolled(recyclerView, dy);
        }
    }

    /**
     * Moves one page left or right with animation. Targets past either end are clamped by
     * ViewPager.setCurrentItem.
     */
    public void flingPageRight(boolean isToRight) {
        ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
        int offset;
        if (isToRight) {
            offset = viewPager.getCurrentItem() + 1;
        } else {
            offset = viewPager.getCurrentItem() - 1;
        }
        // the social page is skipped while it is hidden
        if (LocalizationUtil.socialHidden() && offset == 0) {
        } else {
            viewPager.setCurrentItem(offset, true);
        }
    }

    /**
     * The result arrives in onActivityResult under REQUEST_TUTORIAL.
     */
    void showTutorial() {
        LOG.i("CheckNewsTask() showTutorial()");
        final Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
        startActivityForResult(intent, REQUEST_TUTORIAL);
    }

    /**
     * Runs its body at most once per install, because the checked flag is committed before
     * anything else. It fetches news only when more than INTERVAL_1W has passed since the stored
     * fetch time and a network is connected. A missing time defaults to 0, so the elapsed value is
     * the full current epoch time and the check passes.
     */
    void checkNews() {
        LOG.i("checkNews");
        final SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);
        final boolean isNewsChecked = pref.getBoolean(PREFERENCE_NEWS_CHECKED, false);

        if (isNewsChecked) {
            return;
        } else {
            final SharedPreferences.Editor prefEditor = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).edit();
            if (prefEditor != null) {
                prefEditor.putBoolean(PREFERENCE_NEWS_CHECKED, true);
                prefEditor.commit();
            }
        }

        final long timeToCheckNews = System.currentTimeMillis() -
                pref.getLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(), 0);
        if (timeToCheckNews > INTERVAL_1W) {
            if (isNetworkAvailable()) {
                final CheckNewsTask skuTask = new CheckNewsTask();
                skuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Fetches the news list off the main thread, stores the fetch time and the count of NEW items,
     * and opens the news screen afterwards when that stored count is above zero.
     */
    private class CheckNewsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            LOG.i("CheckNewsTask() onPreExecute()");
            // Raises the dialog counter; onPostExecute and onCancelled lower it.
            showProgressDialog();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            LOG.i("CheckNewsTask() doInBackground()");
            List<News> newsList = null;

            // get latest news list
            try {
                newsList = ThetaApiConnector.news(HomeActivity.this);
            } catch (ThetaApiException e) {
                LOG.w(e.getMessage(), e);
                // A failed fetch returns before the fetch time is written, so the stored time and
                // the stored count stay as they were.
                return null;
            }

            final SharedPreferences.Editor prefEditor = getSharedPreferences(
                    "RICOH_THETA", MODE_PRIVATE).edit();
            final long timeToCheckNews = System.currentTimeMillis();
            prefEditor.putLong(ThetaBaseActivity.getsharedPreferenceKeyDateGetNewsRss(), timeToCheckNews);
            prefEditor.commit();

            int unreadNewsNum = 0;
            for (News news : newsList) {
                News.NewsStatus newsStatus = news.getStatus();
                if (newsStatus == News.NewsStatus.NEW) {
                    unreadNewsNum++;
                }
            }

            // The count is committed separately from the timestamp; onPostExecute reads it back
            // from preferences instead of taking it as a result value.
            prefEditor.putInt("SHARED_PREFERENCE_KEY_RECENT_NEWS_NUMBER", unreadNewsNum);
            prefEditor.commit();

            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            LOG.i("CheckNewsTask() onPostExecute()");
            final SharedPreferences pref = getSharedPreferences("RICOH_THETA", MODE_PRIVATE);

            if (pref.getInt("SHARED_PREFERENCE_KEY_RECENT_NEWS_NUMBER", 0) > 0) {
                // The news screen returns under REQUEST_NEWS, and onActivityResult then starts the
                // album load.
                NewsActivity.startView(HomeActivity.this, REQUEST_NEWS);
                invalidateOptionsMenu();
            }

            hideProgressDialog();
        }

        @Override
        protected void onCancelled(final Void aVoid) {
            LOG.i("CheckNewsTask() onCancelled()");
            super.onCancelled(aVoid);

            hideProgressDialog();
        }
    }

    /**
     * Reference-counted dialog: only the first call creates and shows the fragment, and later
     * calls just increment the count. A count of zero or less counts as no dialog shown.
     */
    public void showProgressDialog() {
        LOG.i("showProgressDialog()");

        if (mProgressDialogCount <= 0) {
            mProgressDialog = new SimpleProgressDialogFragment();
            mProgressDialog.show(getFragmentManager(), "SimpleProgressDialog");
            mProgressDialogCount = 1;
        } else {
            mProgressDialogCount++;
        }
    }

    /**
     * Decrements the count and dismisses only when it reaches zero, resetting it to 0.
     * dismissAllowingStateLoss allows this after state has been saved, and a null dialog makes the
     * call a no-op.
     */
    public void hideProgressDialog() {
        LOG.i("hideProgressDialog()");
        if (mProgressDialog == null) {
            return;
        }

        mProgressDialogCount--;

        if (mProgressDialogCount <= 0) {
            if (mProgressDialog.isVisible()) {
                mProgressDialog.dismissAllowingStateLoss();
            }
            mProgressDialog = null;
            mProgressDialogCount = 0;
        }
    }

    private int mProgressDialogCount = 0;

    /**
     * Reports true only when an active network exists and is connected; a missing connectivity
     * service counts as offline.
     */
    private boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isConnected();
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as any cached news item is NEW or UNREAD; a missing cache, malformed
     * JSON or a list with neither status gives false.
     */
    private boolean isExistNewNews() {
        LOG.i("CheckNewsTask() isExistNewNews()");
        final String newsRssString = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE)
                .getString(ThetaBaseActivity.getsharedPreferenceKeyNewsRss(), null);
        try {
            final Type type = new TypeToken<List<News>>() {}.getType();
            final Gson gson = new Gson();
            final List<News> newsList = gson.fromJson(newsRssString, type);
            if (newsList == null) {
                return false;
            }

            for (final News news : newsList) {
                final News.NewsStatus newsStatus = news.getStatus();
                switch (newsStatus) {
                    case NEW:
                        return true;
                    case UNREAD:
                        return true;
                    default:
                        break;
                }
            }
        } catch (JsonSyntaxException e) {
            LOG.w(e.getMessage(), e);
        }

        return false;
    }

    /**
     * Continues the first-run chain and refreshes media after edits. The options menu is
     * invalidated for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LOG.i(String.format("CheckNewsTask() onActivityResult(request:%d, result:%d, data:%s)",
                requestCode, resultCode, data));

        invalidateOptionsMenu();

        final SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        switch (requestCode) {
            case REQUEST_NEWS:
                albumCollection.onCreate(this, this, MimeType.of(MimeType.JPEG, MimeType.MP4));
                albumCollection.loadAlbums();
                break;
            case REQUEST_TUTORIAL:
                if (resultCode == RESULT_OK) {
                    final SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(PREFERENCE_FIRSTTIME_EDIT, false);
                        editor.commit();
                    }
                    // The hint tutorial follows the tutorial only on first run and only once per
                    // process. The break leaves mIsFirstEdit true; the hint tutorial's close
                    // listener goes on to call checkNews.
                    if (mIsFirstEdit && !isCheckHintTutorial) {
                        isCheckHintTutorial = true;
                        if (hintTutorialVersion < ThetaBaseActivity.HINT_TUTORIAL_VERSION) {
                            showHintTutorial();
                            break;
                        }
                    }
                    mIsFirstEdit = false;
                } else {
                    // Declining the tutorial on first run finishes home with RESULT_OK; on later
                    // runs nothing happens.
                    if (mIsFirstEdit) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
                break;
            case REQUEST_TERMS_OF_USE:
                if (resultCode == RESULT_OK) {
                    final SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putBoolean(PREFERENCE_ACCEPTED, true);
                        editor.commit();
                    }

                    // Accepting the terms goes straight on to the tutorial while it is still
                    // pending.
                    if (mIsFirstEdit) {
                        showTutorial();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    // A cancel finishes only while the terms remain unaccepted; any other non-OK
                    // result finishes unconditionally.
                    final boolean isAccepted = pref.getBoolean(PREFERENCE_ACCEPTED, false);
                    if (!isAccepted) {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            case REQUEST_EDIT_IMAGE_FROM_HOME:
                switch (resultCode) {
                    // Result codes 300, 301 and 302 from the edit screens trigger a reload; other
                    // codes leave the lists as they are.
                    case EditMainActivity2.ACTIVITY_RESULT_ADDED:
                    case EditMainActivity2.ACTIVITY_RESULT_DELETED:
                    case EditMainActivity2.ACTIVITY_RESULT_UPDATED:
                        reloadAllMediaItems();
                        break;
                    default:
                        break;
                }
                break;
            case REQUEST_EDIT_VIDEO_FROM_HOME:
                switch (resultCode) {
                    case VideoEditMainActivity.ACTIVITY_RESULT_ADDED:
                    case VideoEditMainActivity.ACTIVITY_RESULT_DELETED:
                    case VideoEditMainActivity.ACTIVITY_RESULT_UPDATED:
                        reloadAllMediaItems();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-applies the stored album and edited type to whichever fragments have registered, which
     * refreshes their content.
     */
    private void reloadAllMediaItems() {
        if (mAllFragment == null) {
            LOG.i("reloadAllMediaItems: mAllFragment is null");
        } else {
            mAllFragment.setAlbum(mSelectedAlbum, this);
        }

        if (mEditedFragment == null) {
            LOG.i("reloadAllMediaItems: mEditedFragment is null");
        } else {
            mEditedFragment.setEditedType(mSelectedHomeEditType);
        }
    }

    /**
     * Hides the hint overlay and stores the seen flag for its type, so that hint is not offered
     * again. The commit runs even for types without a flag.
     */
    private void finishHintView() {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        if (hintView != null) {
            hintView.setVisibility(View.INVISIBLE);
            final SharedPreferences.Editor editor = getSharedPreferences("RICOH_THETA",
                    Context.MODE_PRIVATE).edit();
            switch (hintView.getType()) {
                case EDIT_TAB:
                    editor.putBoolean("hintEditTabKey", true);
                    break;
                case VIEW:
                    editor.putBoolean("hintViewKey", true);
                    break;
                case MORPHING:
                    editor.putBoolean("hintMorphingKey", true);
                    break;
                case EDIT_ICON:
                    editor.putBoolean("hintEditIconKey", true);
                    break;
                case VIDEO_JOIN:
                    editor.putBoolean("hintVideoJoinKey", true);
                    break;
                default:
                    break;
            }
            editor.commit();
        }
    }

    /**
     * For EDIT_ICON hints, y is shifted down by the header height, because that anchor is measured
     * without the header; other types use the coordinates as given.
     */
    public void showHintView(int x, int y, int width, int height, final HintView.HintType type) {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
            if (type == HintView.HintType.EDIT_ICON) {
                final View headerView = findViewById(R.id.home_list_header);
                if (headerView != null) {
                    y += headerView.getHeight();
                }
            }
            hintView.setCenterPoint(x, y, width, height, type);
        }
    }

    /**
     * Called by the all-media fragment when it registers. Album loading starts only after the
     * fragment is known, so onAlbumSelected can forward to it.
     */
    public AllFragment getAllFragment() {
        return mAllFragment;
    }

    public void setAllFragment(final AllFragment fragment) {
        mAllFragment = fragment;
        albumCollection.onCreate(this, this, MimeType.of(MimeType.JPEG, MimeType.MP4));
        albumCollection.loadAlbums();

        mAllFragment.setOnShowMultiSelectButtonsListener(this);
    }

    public void setEditedFragment(final EditedFragment fragment) {
        mEditedFragment = fragment;
    }

    public void setSocialFragment(final SocialFragment fragment) {
        mSocialFragment = fragment;
    }

    /**
     * Opening multi-select shows the morphing hint for photo lists and the video-join hint for
     * video lists; closing it shows nothing.
     */
    @Override
    public void onShowMultiSelectButtons(boolean show) {
        if (show) {
            if (mHomeListType == HomeListHeaderView.HomeListType.PhotoList) {
                checkMorphingHintAndShow();
            } else if (mHomeListType == HomeListHeaderView.HomeListType.VideoList) {
                checkVideoJoinHintAndShow();
            }
        }
    }

    private void checkMorphingHintAndShow() {
        final SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        if (!pref.getBoolean("hintMorphingKey", false)) {
            // Posting with no delay runs the hint after the current event finishes, so the
            // button's size and location are read afterwards.
            mAllFragment.getView().postDelayed(() -> showMorphingHint(), 0);
        }
    }

    private void checkVideoJoinHintAndShow() {
        final SharedPreferences pref = getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        if (!pref.getBoolean("hintVideoJoinKey", false)) {
            mAllFragment.getView().postDelayed(() -> showVideoJoinHint(), 0);
        }
    }

    private void showMorphingHint() {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        final View morphingButton = findViewById(R.id.edit_button2);
        if (hintView != null && morphingButton != null) {
            final int marginX = (int) (30 * getResources().getDisplayMetrics().density
                    + 0.5f);
            int[] outLocation = new int[2];
            morphingButton.getLocationInWindow(outLocation);
            final int morphingButtonWidth = morphingButton.getWidth();
            final int morphingButtonHeight = morphingButton.getHeight();
            int[] outLocationHint = new int[2];
            hintView.getLocationInWindow(outLocationHint);
            // The hint position is made relative to the hint view by subtracting its window
            // location. For example, a button at x 500 with width 100 and a hint view at x 0 gives
            // a center x of 550.
            final int x = outLocation[0] + morphingButtonWidth / 2 - outLocationHint[0];
            final int y = outLocation[1] + morphingButtonHeight / 2 - outLocationHint[1];
            showHintView(x, y, morphingButtonWidth / 2 + marginX, morphingButtonHeight, HintView.HintType.MORPHING);
        }
    }

    private void showVideoJoinHint() {
        final HintView hintView = (HintView) findViewById(R.id.hint_view);
        // Uses the same button id as the morphing hint; the list type decides which hint text is
        // shown there.
        final View videoJoinButton = findViewById(R.id.edit_button2);
        if (hintView != null && videoJoinButton != null) {
            final int marginX = (int) (30 * getResources().getDisplayMetrics().density
                    + 0.5f);
            int[] outLocation = new int[2];
            videoJoinButton.getLocationInWindow(outLocation);
            final int morphingButtonWidth = videoJoinButton.getWidth();
            final int morphingButtonHeight = videoJoinButton.getHeight();
            int[] outLocationHint = new int[2];
            hintView.getLocationInWindow(outLocationHint);
            final int x = outLocation[0] + morphingButtonWidth / 2 - outLocationHint[0];
            final int y = outLocation[1] + morphingButtonHeight / 2 - outLocationHint[1];
            showHintView(x, y, morphingButtonWidth / 2 + marginX, morphingButtonHeight, HintView.HintType.VIDEO_JOIN);
        }
    }

    /**
     * Builds a non-cancelable single-button dialog, so the only way out is the OK listener; it
     * does nothing once the activity is destroyed.
     */
    private void showOkDialog(final int messageId, final DialogInterface.OnClickListener buttonListener) {
        if (isDestroyed()) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(this.getString(messageId))
                .setCancelable(false)
                .setPositiveButton(this.getString(LocalizationUtil
                        .getLocalizedResource(R.string.common_dialog_ok_button)), buttonListener)
                .create();
        dialog.show();
    }

    /**
     * Stores version 5 both in preferences and in the field, so the hint tutorial is not shown
     * again by either check.
     */
    private void setCheckedHintTutorial() {
        final SharedPreferences.Editor editor = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).edit();
        editor.putInt("hintTutorialKey", ThetaBaseActivity.HINT_TUTORIAL_VERSION);
        editor.commit();
        hintTutorialVersion = ThetaBaseActivity.HINT_TUTORIAL_VERSION;
    }

    /**
     * If an expansion file was delivered but is not installed, the app exits with a dialog. The
     * hint tutorial is then set up and shown. Closing it marks it seen and continues with the news
     * check, while an error shows an OK dialog that releases and hides the view.
     */
    private void showHintTutorial() {
        final ObbInstaller obbInstaller = CalnoTorApplication.getInstance().getObbInstaller();
        final boolean isObbInstallRequired = obbInstaller.expansionFileDelivered();
        if (isObbInstallRequired && !obbInstaller.isInstalled()) {
            ((CalnoTorApplication) getApplication())
                    .exitApplicationWithDialog(this, R.string.download_obb_incompleted);
        }

        final HintTutorialView view = (HintTutorialView) findViewById(R.id.hint_tutorial_view);
        view.setListener(new HintTutorialView.Listener() {
            @Override
            public void onHintTutorialViewClose() {
                setCheckedHintTutorial();
                checkNews();
            }

            @Override
            public void onHintTutorialViewError() {
                showOkDialog(R.string.general_error_occurred, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.release();
                        view.setVisibility(View.GONE);
                    }
                });
            }
        });
        view.setup(HintTutorialView.getSampleUrl(this), R.string.tutorial_hint_screenshot_tilt);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Gives fragments access to the shared home header.
     */
    public HomeListHeaderView getHomeListHeaderView() {
        return (HomeListHeaderView) findViewById(R.id.home_list_header);
    }
}
