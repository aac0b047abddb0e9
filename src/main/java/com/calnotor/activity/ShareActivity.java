/*
 * Shows a preview of an image or video handed over by intent extras and offers one button per
 * share destination, each sending the file with ACTION_SEND. onCreate validates the extras,
 * records the URI, calls setImage and then setArray, and only then builds the buttons, because the
 * loop reads the arrays setArray fills. A click resolves the button's title either to the system
 * chooser in shareOthers or to a package in sDestinationMap in shareDirect. Image URIs go on a
 * static stack shared by every instance, which deleteCache uses to decide which cached
 * calnotor*.jpg files must survive.
 */
package com.calnotor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.edit.ShareType;
import com.calnotor.utils.CropUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.ShareMenuView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

public class ShareActivity extends CalnoTorBaseActivity {
    // ロガー
    private static final Logger LOG = new Logger(ShareActivity.class
            .getSimpleName());

    // 選択した画像データのUriを格納するStackArray
    private static final Stack<Uri> sImageUriStack = new Stack<Uri>();

    private static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    private static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
    private static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_NAME_WEIBO = "com.sina.weibo";
    private static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
    private static final String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";

    /**
     * Milliseconds, matching the unit of METADATA_KEY_DURATION read in getVideoDuration.
     */
    private static final int FACEBOOK_MIN_VIDEO_TIME = 1000;

    /**
     * Maps a title resource id to the target package; a one-element array means package only, a
     * two-element array means package plus class name (see shareDirect).
     */
    private static final Map<Integer, String[]> sDestinationMap;

    static {
        // shareDirect looks up the id that LocalizationUtil.getLocalizedResource returns for a
        // button's title id, so an entry is found only when that returned id equals one of these
        // keys.
        Map<Integer, String[]> map = new HashMap<Integer, String[]>();
        map.put(R.string.share_instagram, new String[]{PACKAGE_NAME_INSTAGRAM});
        map.put(R.string.share_facebook, new String[]{PACKAGE_NAME_FACEBOOK});
        map.put(R.string.share_twitter, new String[]{PACKAGE_NAME_TWITTER});
        map.put(LocalizationUtil.getLocalizedResource(R.string.share_wechat), new String[]{PACKAGE_NAME_WECHAT});
        map.put(LocalizationUtil.getLocalizedResource(R.string.share_weibo), new String[]{PACKAGE_NAME_WEIBO});
        // The QQ entry exists only when LocalizationUtil.isChina() is true at class load, so
        // elsewhere a QQ button finds no destination.
        if (LocalizationUtil.isChina()) {
            map.put(R.string.share_qq, new String[]{PACKAGE_NAME_QQ});
        }
        map.put(R.string.share_line, new String[]{PACKAGE_NAME_LINE});
        map.put(R.string.share_whatsapp, new String[]{PACKAGE_NAME_WHATSAPP});
        map.put(R.string.share_youtube, new String[]{PACKAGE_NAME_YOUTUBE});
        sDestinationMap = map;
    }

    private int[] mShareTitleIds;
    private String[] mShareTitles;
    private int[] mShareIconIds;
    private String mAction;
    private String mType;
    private Uri mImageUri;
    private Uri mOriginalImageUri;
    private Uri mCurrentImageUri;
    private Uri mSavedImageUri;
    private Point mImageSize;
    private ShareType mShareType;
    private Point mWholeSize;
    private CropUtil.Orientation mImageOrientation;
    private String mLanguage;
    private boolean mIsMorphing = false;
    private boolean isVideo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LOG.i("onCreate()");
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_share);
        Toolbar toolbar = (Toolbar) findViewById(R.id.share_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back);
        ToolBarUtil.setVirticalCenterLayout(toolbar);

        // Intentの内容を取得する
        Intent intent = getIntent();

        if (intent != null) {
            // Actionの取得
            mAction = intent.getAction();
            // ファイルタイプの取得
            mType = intent.getType();
            // ファイルUriの取得
            mImageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            // A missing extra yields ordinal 0; the ordinal later indexes the share_text_array and
            // share_icon_array resources.
            mShareType = ShareType.fromOrdinal(intent.getIntExtra(ShareType
                    .getParamName(), 0));
            // 画像の元サイズを取得する
            mWholeSize = intent.getParcelableExtra("WHOLESIZE");

            if (intent.hasExtra("ORIGINAL_IMAGE")) {
                mOriginalImageUri = intent
                        .getParcelableExtra("ORIGINAL_IMAGE");
            }
            if (intent.hasExtra("CURRENT_IMAGE")) {
                mCurrentImageUri = intent
                        .getParcelableExtra("CURRENT_IMAGE");
            }

            // Only the presence of the extra counts; its value is never read. The flag only
            // chooses analytics event names.
            if (intent.hasExtra("EXTRA_MORPHING_METADATA")) {
                this.mIsMorphing = true;
            } else {
                this.mIsMorphing = false;
            }
        }

        // Type, stream URI and share type are all required; if any is missing, a toast is shown
        // and the activity finishes before any view or array is filled.
        if ((mType == null) || (mImageUri == null) || (mShareType == null)) {
            Toast.makeText(getApplicationContext(), getString(LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt)),
                    Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }

        // A MIME type such as "video/mp4" makes this true; "image/jpeg" does not.
        isVideo = mType.startsWith("video");

        // 動画はそのまま共有対象とし、画像はキャッシュ管理用のStackに積む
        if (isVideo) {
            // A video is shared as given, so its buttons work at once.
            this.mSavedImageUri = this.mImageUri;
        } else {
            // Images are pushed so deleteCache keeps their cached file while this screen exists;
            // videos are never pushed.
            sImageUriStack.push(this.mImageUri);
            this.mSavedImageUri = this.mImageUri;
        }

        // For video the title reads the timelapse-share text even for animation or joined-video
        // share types.
        TextView mToolBarTitle = (TextView) toolbar.findViewById(R.id.share_tool_bar_title);
        if (null != mToolBarTitle) {
            int mToolBarTitleId = LocalizationUtil.getLocalizedResource(R.string.edit_main_share);
            mToolBarTitle.setText(isVideo ? LocalizationUtil.getLocalizedResource(R.string.timelapse_video_share) : mToolBarTitleId);
        }

        // Stored but not read anywhere in this class.
        mLanguage = Locale.getDefault().getLanguage();
        //画像のセット
        this.setImage();
        //SNSなどのテキストとアイコンをセットする
        this.setArray();

        LinearLayout mShareMenu = (LinearLayout) this.findViewById(R.id.id_share_menu);
        //共有先の数だけメニューボタンを追加する
        for (int i = 0; i < mShareTitleIds.length; i++) {
            // One ShareMenuView per entry, with title and icon taken at the same index i, so the
            // title and icon arrays must have equal order and length.
            ShareMenuView v = new ShareMenuView(this);
            v.setMenuText(mShareTitles[i]);
            v.setMenuIcon(mShareIconIds[i]);
            mShareMenu.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            //メニュのクリックリスナ設定
            View mShareLayout = v.findViewById(R.id.share_button);
            mShareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int mSelectedIndex = -1;
                    // Here v is the clicked share_button, not the outer ShareMenuView; the label
                    // is looked up inside it.
                    TextView mSnsName = (TextView) v
                            .findViewById(R.id.share_icon_text);
                    //選択されたSNSを調べる
                    for (int i = 0; i < mShareTitleIds.length; i++) {
                        if (mSnsName.getText() == mShareTitles[i]) {
                            mSelectedIndex = i;
                        }
                    }
                    if (mSelectedIndex < 0) {
                        //何もしない
                    } else if (mShareTitleIds[mSelectedIndex] == LocalizationUtil.getLocalizedResource(R.string.share_others)) {
                        //「その他」をクリックした
                        if (mSavedImageUri != null) {
                            shareOthers();
                        }
                    } else {
                        //どのSNSがクリックされたかで処理を変える
                        if (mSavedImageUri != null) {
                            shareDirect(mShareTitleIds[mSelectedIndex]);
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i("onDestroy()");
    }

    @Override
    public void onBackPressed() {
        LOG.i("onBackPressed()");

        // シェア選択中のファイルは更新しない
        if (mShareType != ShareType.VIDEO) {
            deleteCache();
        }
        this.setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * キャッシュしたファイルを削除する
     */
    private void deleteCache() {
        LOG.i("deleteCache()");
        // 現在保存されているUri情報を削除する
        sImageUriStack.remove(mImageUri);
        // キャッシュディレクトリのチェック
        File dirFile = new File(this.getCacheDir().getAbsolutePath());
        for (File tmpFile : dirFile.listFiles()) {
            if (tmpFile.isFile()) {
                String name = tmpFile.getName();
                // Only cache files named calnotor*.jpg are candidates; all other cache files are
                // left alone.
                if (!(name.startsWith("calnotor") && name.endsWith(".jpg")))
                    continue;
                // A candidate is deleted unless its absolute path equals the path of some URI
                // still on the stack. Example: with an empty stack, every calnotor*.jpg in the
                // cache directory is deleted.
                boolean isRemove = true;
                if (!(sImageUriStack.empty())) {
                    String tmpPath = tmpFile.getAbsolutePath();
                    Iterator<Uri> it = sImageUriStack.iterator();
                    while (it.hasNext()) {
                        String tmpUriPath = it.next().getPath();
                        // 名前が一致しなければ削除する
                        if (tmpPath.equals(tmpUriPath)) {
                            isRemove = false;
                            break;
                        }
                    }
                }
                if (isRemove) {
                    tmpFile.delete();
                }
            }
        }
    }

    /**
     * プレビュー画像を設定する
     */
    private void setImage() {
        LOG.i("setImage()");
        ImageView mImageView = (ImageView) this
                .findViewById(R.id.share_preview_image);
        if (mImageView == null) {
            return;
        }
        // If the file is gone, no preview is drawn and mImageSize and mImageOrientation stay
        // unset.
        if (!UriUtil.uriFileExists(this, this.mImageUri)) {
            return;
        }
        Bitmap mBitmap = null;
        if (isVideo) {
            // 動画のフレームをサムネイルとして取得する
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(this, this.mImageUri);
            // With no time argument, the retriever chooses a representative frame; video previews
            // are always treated as landscape.
            mBitmap = retriever.getFrameAtTime();
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mImageOrientation = CropUtil.Orientation.LANDSCAPE;
        } else {
            InputStream iStream = null;
            try {
                iStream = UriUtil.openUriInputStream(this, this.mImageUri);
                mBitmap = BitmapFactory.decodeStream(iStream);
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Orientation comes from the WHOLESIZE extra, not the decoded bitmap: 1080x1920 gives
            // PORTRAIT, and a square 1000x1000 gives LANDSCAPE.
            mImageOrientation = mWholeSize.x < mWholeSize.y ? CropUtil.Orientation.PORTRAIT
                    : CropUtil.Orientation.LANDSCAPE;
        }
        if (mBitmap == null) {
            return;
        }

        mImageView.setImageBitmap(mBitmap);

        // Recorded only when a bitmap was decoded; the early returns above leave the previous
        // value.
        this.mImageSize = new Point(mBitmap.getWidth(), mBitmap.getHeight());
    }

    /**
     * Two-level lookup: the outer typed array holds, per share type, the id of an inner array of
     * titles or icons. Example: ordinal 2 picks the third outer item, and its inner array supplies
     * both the display strings and their resource ids, so mShareTitles and mShareTitleIds align by
     * index.
     */
    private void setArray() {
        LOG.i("setArray()");
        Resources res = getResources();
        //掲載するアイコンとテキストはリソース配列から適用する
        TypedArray mSnsTextArray = res.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.share_text_array));
        // A default of 0 is returned when the slot has no resource id.
        int mTextId = mSnsTextArray.getResourceId(mShareType.ordinal(), 0);
        mSnsTextArray.recycle();
        this.mShareTitles = res.getStringArray(mTextId);
        TypedArray textArray = res.obtainTypedArray(mTextId);
        this.mShareTitleIds = new int[textArray.length()];
        for (int i = 0; i < textArray.length(); i++) {
            this.mShareTitleIds[i] = textArray.getResourceId(i, 0);
        }
        textArray.recycle();
        //同じくアイコンのリソースも同じ番号で掲載している
        TypedArray mSnsIconArray = res.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.share_icon_array));
        int mIconId = mSnsIconArray.getResourceId(mShareType.ordinal(), 0);
        mSnsIconArray.recycle();
        // The icon array is chosen by the same ordinal, so its item i must belong to title i.
        TypedArray iconArray = res.obtainTypedArray(mIconId);
        this.mShareIconIds = new int[iconArray.length()];
        for (int i = 0; i < iconArray.length(); i++) {
            this.mShareIconIds[i] = iconArray.getResourceId(i, 0);
        }
        iconArray.recycle();
    }

    // マーケットへ飛ばす
    private void redirectToMarket(String packageName) {
        LOG.i(String.format("redirectToMarket(packageName:%s)", packageName));
        // Opens the store page for the given package through a market: URI.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void redirectToMarketCN(String url) {
        // Opens any given URL with ACTION_VIEW, with no market: prefix added.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    //その他を選択した場合の処理
    private void shareOthers() {
        LOG.i("shareOthers()");
        // 共有先の選択画面を呼び出す
        Intent mIntent = new Intent(Intent.ACTION_SEND);
        // The type and the URI are the same ones received, so the chooser lists only apps that
        // accept this MIME type.
        mIntent.setType(this.mType);
        mIntent.putExtra(Intent.EXTRA_STREAM, this.mSavedImageUri);
        this.startActivity(Intent.createChooser(mIntent, getString(LocalizationUtil.getLocalizedResource(R.string.edit_menu_share_title))));
        // Images always log "pic_Others". Videos pick by share type: animation, joined video, then
        // morphing or timelapse.
        String action = "pic_Others";
        if (isVideo) {
            if (ShareType.ANIMATION.equals(mShareType)) {
                action = "ani_other";
            } else if (ShareType.VIDEO_JOIN.equals(mShareType)) {
                action = "video_join_other";
            } else {
                action = this.mIsMorphing ? "morphing_other" : "TL_other";
            }
        }
        FAUtil.sendEvent(action);
    }

    /**
     * Returns the length in milliseconds, or -1 when the source cannot be read or the duration is
     * missing or not a number, since the catch covers parse errors too.
     */
    private int getVideoDuration(Uri videoUri) {
        LOG.i(String.format("getVideoDuration(uri:%s)", videoUri.toString()));
        MediaMetadataRetriever metaRetriever = null;
        try {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(this, videoUri);
            int duration = Integer.parseInt(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            metaRetriever.release();
            return duration;
        } catch (Exception e) {
            LOG.d("getVideoDuration() error: " + videoUri.toString(), e);
            if (metaRetriever != null) {
                try {
                    metaRetriever.release();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return -1;
    }

    ///各SNSに直接投稿する処理を実装する
    private void shareDirect(int titleId) {
        LOG.i("shareDirect()");
        // Facebook video under 1000 ms is refused with a dialog. Because an unreadable video
        // returns -1, which is below 1000, it is refused as well.
        if ((titleId == R.string.share_facebook) && (isVideo) && (getVideoDuration(mSavedImageUri) < FACEBOOK_MIN_VIDEO_TIME)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setMessage(getString(LocalizationUtil.getLocalizedResource(R.string.str_252_cant_post_facebook)));
            alert.setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null);
            AlertDialog Dialog = alert.create();
            Dialog.show();
            return;
        }

        // titleIdからパッケージ名を取得
        String[] packages = sDestinationMap.get(LocalizationUtil.getLocalizedResource(titleId));
        // Possible for a title with no map entry, such as QQ outside China; the button then only
        // logs an error.
        if (packages == null) {
            LOG.e("Error. Destination not found.");
            return;
        }

        try {
            // 各SNSへの共有Intentを作成
            Intent aIntent = new Intent(Intent.ACTION_SEND);
            // With any other array length, the intent gets no explicit target.
            if (packages.length == 1) {
                aIntent.setPackage(packages[0]);
            } else if (packages.length == 2) {
                aIntent.setClassName(packages[0], packages[1]);
            }
            // 投稿する動画・画像を設定
            aIntent.setType(mType);
            aIntent.putExtra(Intent.EXTRA_STREAM, mSavedImageUri);
            // 投稿画面を描画
            startActivity(aIntent);

            // FA Eventを送信
            String faEventId;
            // The event id comes from FAUtil by titleId, chosen by media and share type in the
            // same order as in shareOthers.
            if (isVideo) {
                if (ShareType.ANIMATION.equals(mShareType)) {
                    faEventId = FAUtil.getAnimationSnsAction(titleId);
                } else if (ShareType.VIDEO_JOIN.equals(mShareType)) {
                    faEventId = FAUtil.getVideoJoinSnsAction(titleId);
                } else if (this.mIsMorphing) {
                    faEventId = FAUtil.getMorphingVideoSnsAction(titleId);
                } else {
                    faEventId = FAUtil.getTimelapseVideoSnsAction(titleId);
                }
            } else {
                faEventId = FAUtil.getImageSnsAction(titleId);
            }
            FAUtil.sendEvent(faEventId);
        } catch (ActivityNotFoundException e) {
            try {
                LOG.w(e.getMessage(), e);
                // アプリをインストールさせる
                Uri uri = Uri.parse("market://details?id=" + packages[0]);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (RuntimeException re) {
                LOG.w(re.getMessage(), re);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LOG.i("onCreateOptionMenu()");
        getMenuInflater().inflate(R.menu.menu_share, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LOG.i(String.format("onOptionsItemSelected(item:%s)", item));

        int id = item.getItemId();
        // The toolbar up arrow takes the same path as back: cache cleanup for non-VIDEO types and
        // RESULT_CANCELED.
        if ((id == android.R.id.home)) {
            onBackPressed();
            return true;
        } else if (id == R.id.back_to_start) {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            String message = getString(LocalizationUtil.getLocalizedResource(R
                    .string.common_dialog_finish_message));
            bld.setMessage(message);
            bld.setPositiveButton(
                    getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlike back, confirming always clears the cache, whatever the share
                            // type, and reports RESULT_OK before returning to the launch screen.
                            deleteCache();
                            setResult(Activity.RESULT_OK);
                            // Activity終了時の処理
                            Intent start = new Intent(ShareActivity.this,
                                    LaunchActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an existing LaunchActivity and
                            // finishes the activities above it; that instance gets the intent
                            // through onNewIntent.
                            start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            start.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            start.setAction("ACTION_LAUNCH_TOP");
                            startActivity(start);
                            finish();
                        }
                    });
            bld.setNegativeButton(
                    getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            bld.create().show();
            return true;
        }
        // Any other item id gets the framework's default handling.
        return super.onOptionsItemSelected(item);
    }
}
