/*
 * Screen for choosing background music: it shows the layout holding BgmSelectFragment and centers
 * the toolbar. startVoiceInput launches speech recognition, and when that returns OK,
 * onActivityResult puts the first recognized phrase into the search box without submitting it.
 */
package com.pelvilia.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.calnotor.R;
import com.calnotor.activity.CalnoTorBaseActivity;
import com.pelvilia.fragment.BgmSelectFragment;
import com.pelvilia.utils.ToolBarUtil;

import java.util.ArrayList;

/**
 * BGM選択用のアクティビティクラス
 */
public class BgmSelectActivity extends CalnoTorBaseActivity {
    private static String TAG = BgmSelectActivity.class.getSimpleName();
    /**
     * Identifies the speech recognition request when its result comes back.
     */
    private static final int REQUEST_CODE = 0;
    BgmSelectFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);

        // レイアウトの設定
        setContentView(R.layout.tpv_activity_select_bgm);

        // Uses getFragmentManager rather than a support manager, so BgmSelectFragment must be a
        // framework fragment with this id.
        mFragment = (BgmSelectFragment) getFragmentManager().findFragmentById(R.id.fragment_bgm_select);

        Toolbar toolbar = (Toolbar) findViewById(R.id.edit_tool_bar_dark);
        ToolBarUtil.setVirticalCenterLayout(toolbar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == REQUEST_CODE) && (resultCode == RESULT_OK)) {
            Log.d(TAG, "onActivityResult()");
            // 結果の取り出し
            ArrayList<String> recResult = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // An empty result list leaves the search box unchanged.
            if (recResult.size() > 0) {
                // 先頭の結果を検索ワードにセット
                SearchView searchView = (SearchView) findViewById(R.id.searchView);
                if (searchView != null) {
                    // false only fills in the text; the query is not submitted.
                    searchView.setQuery(recResult.get(0), false);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startVoiceInput() {
        try {
            Log.d(TAG, "startVoiceInput()");

            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            startActivityForResult(i, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles speech recognition; the failure is only logged.
            Log.d(TAG, "Error. Not found voice input.");
        }
    }
}
