/*
 * Shows a progress dialog, then passes the launch intent on to another activity and finishes
 * itself. For any action other than ACTION_SEND, a copy of the intent is sent to EditMainActivity2
 * with the NORMAL share type and result forwarding. For ACTION_SEND, storage permission is checked
 * and the shared stream must be an eligible JPEG or MP4 before LaunchActivity is started in a new
 * task. onDestroy dismisses the dialog.
 */
package com.calnotor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.mirarel.MimeType;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.edit.ShareType;
import com.calnotor.utils.ActivityUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.SeamlessProgressDialog;

/**
 * ThetaPlus編集画面のメインアクティビティ<br/>
 * このアクティビティは、通常の起動のほかACTION_SENDを用いて
 * 他アプリから起動された場合の処理を担う<br/>
 */
public class EditMainActivity extends CalnoTorBaseActivity {
    /**
     * Logger
     */
    private static final Logger LOG = new Logger(EditMainActivity.class.getSimpleName());

    /**
     * 受け取ったインテント
     */
    private Intent mReceivedIntent;

    /**
     * 受け取ったアクション<br/>
     * <ul>
     * <li>ACTION_SEND : 外部アプリ起動</li>
     * <li>それ以外　　  : 通常起動</li>
     * </ul>
     * のように扱う
     */
    private String mReceivedAction;

    /**
     * 編集対象の動画・静止画を示すUri
     */
    private Uri mUri;

    /**
     * 画像選択中のアニメーション
     */
    private SeamlessProgressDialog mProgressDialog;

    /**
     * 原画画像の横幅
     */
    private int originalImageWidth = 0;

    /**
     * アクティビティ初期化<br/>
     * このアクティビティは原則、初期化だけを行い<br/>
     * 実際の編集処理は他のアクティビティ側に委譲する<br/>
     * <ul>
     * <li>起動が ACTION_SEND の場合 : 受け取ったファイルを確認し、LaunchActivityを起動する</li>
     * <li>それ以外の場合 : 受け取ったインテントをそのままEditMainActivity2に引き渡す</li>
     * </ul>
     *
     * @param savedInstanceState 保存されていた初期化情報
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.i("onCreate()");
        setContentView(R.layout.activity_edit_select_type);

        //Tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_tool_bar);
        setSupportActionBar(toolbar);

        //タイトルバー設定
        ToolBarUtil.initTitleBar(this);
        //縦方向のセンタリング
        ToolBarUtil.setVirticalCenterLayout(toolbar);

        // The dialog cannot be cancelled by the user and stays up until onDestroy dismisses it.
        mProgressDialog = new SeamlessProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        //受け取ったインテントの複製
        mReceivedIntent = new Intent(getIntent());
        //アクションの抽出
        if (mReceivedIntent != null) {
            mReceivedAction = mReceivedIntent.getAction();
            if (Intent.ACTION_SEND.equals(mReceivedAction)){
                // 他アプリからの共有による起動
                if (ActivityUtil.checkStoragePermission(this, 1)) {
                    externalApp();
                } else {
                    Toast.makeText(getApplicationContext(), LocalizationUtil.getLocalizedResource(R.string.check_permissions), Toast.LENGTH_LONG).show();
                    finish();
                }
            } else {
                // ACTION_SEND以外は自アプリ内の起動

                //Uri格納・設定
                mUri = mReceivedIntent.getData();

                //インテントに引き継ぐ
                mReceivedIntent.setClass(getApplicationContext(), EditMainActivity2.class);
                // When FORWARD_RESULT is missing, setFlags replaces every existing flag rather
                // than adding one: an intent carrying only NEW_TASK ends up carrying only
                // FORWARD_RESULT. The flag makes EditMainActivity2's result go back to this
                // activity's caller.
                if ((mReceivedIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
                    mReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                }
                mReceivedIntent.putExtra(ShareType.getParamName(), ShareType.NORMAL.name());

                // Finishing right after the start leaves EditMainActivity2 in this activity's
                // place for the caller.
                startActivity(mReceivedIntent);
                finish();
                LOG.d("onCreate() end");
            }
        }
    }

    /**
     * 外部アプリ起動時の動作<br/>
     * 受け取ったファイルが対象の画像/動画であればLaunchActivityを起動する
     */
    private void externalApp() {
        LOG.i("externalApp()");
        boolean rtn = false;
        // 初回起動プリファレンスファイル
        final String PREF_NAME = "Preference Name";

        // ============================================================================
        // FirebaseAnalytics
        // ============================================================================
        SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The Launched flag is written once, on the first shared launch, and commit writes it
        // synchronously; its value is not otherwise used here.
        boolean launched = pref.getBoolean("Launched", false);
        if (!launched) {
            editor.putBoolean("Launched", true);
            editor.commit();
        }
        FAUtil.sendEvent("startup_other");

        //画像／動画のチェック
        mUri = (Uri) mReceivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (mUri != null) {
            // The content resolver may return null for an unknown type, which matches neither MIME
            // string, so the share is rejected.
            String type = this.getContentResolver().getType(mUri);
            // Only a JPEG that passes the image check or an MP4 that passes the movie check is
            // accepted; for example, an eligible JPEG with an MP4 type is still rejected.
            if ((MimeType.JPEG.toString().equals(type) && UriUtil.isImageEligible(this, mUri))
                    || (MimeType.MP4.toString().equals(type) && UriUtil.isMovieEligible(this, mUri))) {
                rtn = true;
            }
        }

        // A rejected share shows a toast and finishes before any flags, extras or broadcasts are
        // applied.
        if (!rtn) {
            //対象の画像/動画ではないため終了する
            Toast.makeText(this, getString(LocalizationUtil.getLocalizedResource(R.string.select_panorama_photo)), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Same flag handling as the normal path: setFlags replaces every flag only when
        // FORWARD_RESULT is missing.
        if ((mReceivedIntent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
            mReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        }
        mReceivedIntent.putExtra(ShareType.getParamName(), ShareType.NORMAL.name());
        //外部アプリだったことをアプリケーションに通知する
        ((CalnoTorApplication) this.getApplication()).startedOtherApp();

        //編集画面の終了を自アプリ内に通知する
        Intent endIntent = new Intent();
        // setPackage limits delivery of the end broadcast to receivers in this app's own package.
        endIntent.setAction("ACTION_PLUS_EDITACTIVITY_END");
        endIntent.setPackage(getPackageName());
        sendBroadcast(endIntent);

        // 受け取ったインテントの内容でLaunchActivityを起動する
        mReceivedIntent.setClass(getApplicationContext(), LaunchActivity.class);
        mReceivedIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        mReceivedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mReceivedIntent);
        finish();
    }

    //region ライフサイクル

    /**
     * このアクティビティのFinish
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LOG.i("onDestroy()");

        //プログレスダイアログの始末をつける
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }
    //endregion
}
