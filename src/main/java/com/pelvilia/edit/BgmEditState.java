/*
 * Runs the background-music editing screen of the video editor as a single shared state object.
 * onCreateView inflates the menu and wires the delete, reselect, mute, back, done and
 * start-position seek bar controls, then stores the activity and a weak reference to the state
 * context. Releasing the seek bar writes the new music start position to the movie and to the
 * Editable, then re-cues the movie at the video start. Confirming a deletion clears the music and
 * switches to BgmMainState, and main-menu taps switch to other edit states. Most methods
 * dereference mActivity, so they only work between onCreateView and onExit.
 */
package com.pelvilia.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.MainMenuView;
import com.pelvilia.activity.BgmSelectActivity;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.utils.MovieUtil;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class BgmEditState implements EditState, EditState.ViewOrientation, MainMenuView.OnMainMenuClickListener {
    private static final Logger LOG = new Logger(BgmEditState.class.getSimpleName());

    /**
     * The seek bar never lets the user choose a start that leaves less than this much music, 3000
     * ms, before the track ends.
     */
    private static final int BGM_REMAIN_TIME_MSEC_MIN = 3 * 1000;
    /**
     * Every entry into this state reuses this one instance, so onCreateView resets its fields
     * instead of relying on construction.
     */
    private static final BgmEditState sSingleton = new BgmEditState();

    /**
     * Set in onCreateView and cleared in onExit; most methods here use it without a null check.
     */
    private VideoEditMainActivity mActivity;
    /**
     * Tracks whether the play button shows the pause icon. changePlayButton flips it, and
     * onCreateView and onResume clear it.
     */
    private boolean mPlaying;

    /**
     * Held weakly so this long-lived singleton does not keep the state context reachable;
     * onMainMenuChanged returns quietly once it is gone.
     */
    WeakReference<StateContext> weakStateContext;

    public static BgmEditState getInstance() {
        LOG.i("getInstance()");
        return sSingleton;
    }

    private BgmEditState() {
        LOG.i("BgmEditState()");
    }

    @Override
    public void init() {
        LOG.i("init()");
    }


    @Override
    public View onCreateView(final StateContext stateContext, final ViewGroup viewGroup) {
        LOG.i("onCreateView()");

        weakStateContext = new WeakReference<>(stateContext);

        // 編集済みのフラグを立てる
        Editor.getEditor().setEdited(true);

        // 再生状態クリア
        mPlaying = false;

        mActivity = (VideoEditMainActivity)stateContext.getActivity();
        View screen_main = null;

        if(mActivity!=null) {

            final LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(layoutInflater != null) {
                // レイアウトを読み込みます。
                if(viewGroup != null) {
                    // Old content is cleared and the height set to wrap content before inflating,
                    // so the BGM menu replaces the previous state's menu and sizes to itself.
                    viewGroup.removeAllViews();
                    viewGroup.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                // With a non-null root, inflate attaches the layout and returns the root, so
                // screen_main is the container itself.
                screen_main = layoutInflater.inflate(R.layout.tpv_edit_effect_menu_bgm_edit, viewGroup);

                if(screen_main != null) {

                    final View.OnClickListener itemListener = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            onViewClicked(stateContext, v);
                        }
                    };

                    // 削除
                    View btnDelete = mActivity.findViewById(R.id.btn_bgm_delete);
                    if(btnDelete != null) {
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteMusic(stateContext);
                            }
                        });
                    }

                    // 再選択
                    View btnBgmAgain =mActivity.findViewById(R.id.btn_bgm_select_again);
                    if(btnBgmAgain!=null) {
                        btnBgmAgain.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(!CheckClickable.isClickable()) {
                                    return;
                                }
                                FAUtil.sendEvent("video_bgm_select");
                                bgmSelectAgain(stateContext);
                            }
                        });
                    }

                    // 音楽の開始位置シークバー
                    Bgm bgm = mActivity.getBgm();
                    SeekBar seekBar = mActivity.findViewById(R.id.bgm_seek);
                    if(seekBar != null) {
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                                // Only user drags are clamped, which is why setProgress below does
                                // not recurse. With a max of 60000, dragging to 58000 leaves 2000,
                                // so progress snaps to 57000. The secondary progress, the playback
                                // position marker, is hidden while dragging.
                                if (fromTouch) {
                                    // BGM の残時間が最小未満にならないようにする
                                    if (seekBar.getMax() - progress < BGM_REMAIN_TIME_MSEC_MIN) {
                                        // progress が小さくなるので、プレイヤーの更新は onStopTrackingTouch で行う
                                        seekBar.setProgress (seekBar.getMax() - BGM_REMAIN_TIME_MSEC_MIN);
                                    }
                                    seekBar.setSecondaryProgress (0);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                LOG.i("onCreateView() onStartTrackingTouch()");
                                // mPlaying is left true while paused here, so onStopTrackingTouch
                                // can resume playback through cueingMovie(mPlaying).
                                MovieEquirectangular movie = mActivity.getMovie();
                                if(mPlaying) {
                                    ImageView imageView = mActivity.findViewById(R.id.play_pause);
                                    imageView.setImageResource(R.mipmap.icon_mv_cont_play);
                                    movie.pause();
                                }
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                LOG.i("onCreateView() onStopTrackingTouch()");
                                int startTime = seekBar.getProgress();

                                // The new start reaches both the movie's playback and the
                                // Editable, keeping the current type and track.
                                mActivity.getMovie().setSoundStartPosition(startTime);

                                Editable editable = stateContext.getEditable();
                                editable.setBgm(editable.getBgmType(),editable.getBgm(), startTime);

                                // シーク位置に合わせた動画再生
                                cueingMovie(mPlaying);

                                // FAログ送信
                                Bundle param = new Bundle();
                                param.putInt("bgm_start", startTime);
                                FAUtil.sendEvent("video_bgm_start", param);

                            }

                        });

                        // 音楽のtotal時間取得
                        int total_time = MovieUtil.getDuration(mActivity, bgm.uri);
                        // 音楽の開始位置を取得
                        int bgmStartTime = (int) mActivity.getBgmStartTime();

                        // シークバーの最大値を音楽のtotal時間に変更
                        seekBar.setMax(total_time);
                        // 音楽の開始位置をシークバーの位置に設定
                        seekBar.setProgress(bgmStartTime);

                    }

                    //消音ボタン
                    View btn_mute = mActivity.findViewById(R.id.btn_mute);
                    if(btn_mute != null){
                        // The mute button is shown as selected while music is set; tapping it asks
                        // to delete the music, like the delete button.
                        btn_mute.setSelected(true);
                        btn_mute.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteMusic(stateContext);
                            }
                        });
                    }
                    // タイトル
                    TextView textView = screen_main.findViewById(R.id.title_text);
                    String title = bgm.title;
                    if (title == null){
                        title = "";
                    }
                    textView.setText(title);

                    LinearLayout ll = mActivity.findViewById(R.id.menu_layout);
                    if (ll  != null) {
                        ll.setLayoutParams(new LinearLayout.LayoutParams(mActivity.getMenuWidth(),  LinearLayout.LayoutParams.WRAP_CONTENT));
                    }

                    Configuration cc  = mActivity.getResources().getConfiguration();
                    // The activity is passed as the state context so the menu corners match the
                    // current orientation.
                    this.changeCorner(mActivity , cc.orientation);
                    mActivity.firstChangeSeekMenuLayout();
                }
            }

            // 戻るボタン
            FrameLayout btn_back = mActivity.findViewById(R.id.back_btn);
            if(btn_back!=null) {
                btn_back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackButton(stateContext);
                    }
                });
            }

            // 完了ボタン
            FrameLayout btn_goPreivew = mActivity.findViewById(R.id.write_btn);
            if(btn_goPreivew!=null) {
                btn_goPreivew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreview(stateContext);
                    }
                });
            }

            ImageView play = mActivity.findViewById(R.id.play_pause);
            MovieEquirectangular movie = mActivity.getMovie();
            // A prepared movie is re-cued paused at the video start; otherwise autoplay is
            // disabled and the resume position reset until it is ready.
            if(movie.isPrepared()) {
                cueingMovie(false);
                if(mPlaying){
                    play.setImageResource(R.mipmap.icon_mv_cont_pouse);
                }else{
                    play.setImageResource(R.mipmap.icon_mv_cont_play);
                }
            }else {
                movie.setAutoPlay(false);
                play.setVisibility(View.VISIBLE);
                movie.resetResumePosition();
            }

            // メインメニュー
            VideoMainMenuView mainMenuView = screen_main.findViewById(R.id.edit_main_menu);
            // The BGM item is highlighted, and taps on other items arrive in onMainMenuChanged.
            mainMenuView.setOnMainMenuClickListener(this);
            mainMenuView.setSelectedMenuItem(MainMenuView.MenuItem.BGM);
        }

        return screen_main;
    }

    @Override
    public void onExit(StateContext stateContext) {
        // Restores the position seeker and drops the activity, after which methods that use
        // mActivity must not be called.
        LOG.i("onExit()");
        if(mActivity!=null) {
            mActivity.setPositionSeekerVisibility(true);
            mActivity = null;
        }
    }

    public void changePlayButton(){
        // Keeps the flag and the icon in step: the pause icon shows while playing, and the play
        // icon shows otherwise.
        LOG.i("changePlayButton()");
        mPlaying = !mPlaying;
        ImageView imageView =mActivity.findViewById(R.id.play_pause);
        if(mPlaying) {
            imageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        }else{
            imageView.setImageResource(R.mipmap.icon_mv_cont_play);
        }
    }

    private void startMovie(boolean play){
        LOG.i(String.format("startMovie(play:%b)",play));
        MovieEquirectangular movie = mActivity.getMovie();
        if(play) { // 再生の場合
            movie.pause();
        } else {
            movie.start();
        }
    }

    private void cueingMovie(boolean play){
        // The movie is paused before seeking so the seek lands on a stopped movie. Playback
        // restarts only when play is true, and then the pause icon is shown again.
        LOG.i(String.format("cueingMovie(play:%b)",play));
        MovieEquirectangular movie = mActivity.getMovie();
        int startTime = mActivity.getVideoStartTime();
        movie.pause();
        ImageView imageView = mActivity.findViewById(R.id.play_pause);
        imageView.setImageResource(R.mipmap.icon_mv_cont_play);

        // 位置合わせ
        movie.seekTo(startTime);

        // 音声の頭出し
        updateSoundProgress(mActivity.getVideoStartTime());

        if(play){
            movie.startFromStartPos(0);
            imageView = mActivity.findViewById(R.id.play_pause);
            imageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        }
    }

    /**
     * The music loops over the part after its start: position = start + (elapsed video time mod
     * remaining length). With a max of 60000, a start of 50000 and 25000 ms elapsed, the remaining
     * length is 10000 and the marker lands at 55000. This also re-enables autoplay and syncs the
     * icon with mPlaying.
     */
    public void updateSoundProgress(int time){
        SeekBar seekBar = mActivity.findViewById(R.id.bgm_seek);
        MovieEquirectangular movie = mActivity.getMovie();
        int startTime = movie.getSoundStartPosition();
        int remainTime = seekBar.getMax() - startTime;
        int progress = startTime+(time -  mActivity.getVideoStartTime()) % (remainTime);
        seekBar.setSecondaryProgress(progress);
        movie.setAutoPlay(true);
        ImageView imageView = mActivity.findViewById(R.id.play_pause);
        if(mPlaying) {
            imageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        }else{
            imageView.setImageResource(R.mipmap.icon_mv_cont_play);
        }
    }

    public void onResume(){
        LOG.i("onResume()");

        MovieEquirectangular movie = mActivity.getMovie();

        // The activity's pause handling runs first; then the movie is paused with autoplay off so
        // nothing plays until the user presses play.
        mActivity.doPause(false);

        movie.pause();
        movie.setAutoPlay(false);
        mPlaying = false;
    }

    public void onPause(StateContext stateContext){
        LOG.i("onPause()");

        BgmType bgmType = BgmType.NONE;
        MovieEquirectangular movie = mActivity.getMovie();

        Editable editable = stateContext.getEditable();
        if(editable != null){
            // Saves the movie's current music start into the Editable so the choice survives the
            // pause.
            editable.setBgm(editable.getBgmType(),editable.getBgm(), movie.getSoundStartPosition());
        }

        // If playing, toggling the button leaves mPlaying false with the play icon showing.
        if(mPlaying) {
            changePlayButton();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }
    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onBackClicked(item:%s)", item));

        // Returning true marks the back action as consumed.
        onBackButton(stateContext);
        return true;
    }

    private void onBackButton(StateContext stateContext){
        LOG.i("onBackClicked");

        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        // 編集中のデータが存在していた場合
        if(Editor.getEditor().isEdited()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

            // ダイアログの設定
            alertDialog.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));

            alertDialog.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));

            // OK
            alertDialog.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK leaves with true, while the done path passes false; Cancel has no
                    // listener and just closes the dialog.
                    activity.onBackPreviewSettings(true); // 編集画面終了
                }
            });

            // キャンセル
            alertDialog.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null); // cancel押下時

            alertDialog.create().show();
        } else {
            // 変更した撮影方向をリバートする
            activity.revertAngle();
            // 編集していない時は即編集画面の終了
            goToPreview(stateContext);
        }
    }

    private void goToPreview(StateContext stateContext){
        FAUtil.sendEvent("video_confirm");
        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        // The view ratio is saved before leaving so the preview opens with it.
        activity.saveViewRatio();
        // プレビュー画面に戻る
        activity.onBackPreviewSettings(false);

    }

    private void bgmSelectAgain(StateContext stateContext){
        LOG.i("bgmSelectAgain()");
        BgmType type = BgmType.NONE;
        MovieEquirectangular movie = mActivity.getMovie();
        // The movie is paused and the play icon shown before leaving, because selection happens in
        // another activity.
        movie.pause();
        ImageView imageView =mActivity.findViewById(R.id.play_pause);
        imageView.setImageResource(R.mipmap.icon_mv_cont_play);
        imageView.setVisibility(View.VISIBLE);
        Editable editable = stateContext.getEditable();
        Bgm bgm = null;
        if(editable != null) {
            type = editable.getBgmType();
            bgm = editable.getBgm();
        }

        Activity activity = stateContext.getActivity();
        if(activity != null) {
            Intent intent = new Intent(activity, BgmSelectActivity.class);
            // The current type and track travel as extras keyed by their class names.
            intent.putExtra(BgmType.class.getName(), type);
            intent.putExtra(Bgm.class.getName(), bgm);
            // REQUEST_TO_SELECT_MUSIC marks a MYMUSIC selection and REQUEST_TO_SELECT_SAMPLE any
            // other type, including NONE when there is no editable.
            activity.startActivityForResult(intent, (type == BgmType.MYMUSIC ? VideoEditMainActivity.REQUEST_TO_SELECT_MUSIC : VideoEditMainActivity.REQUEST_TO_SELECT_SAMPLE ));
        }
    }

    private void applyEdit(StateContext stateContext) {
        LOG.i("applyEdit()");
        Editable editable = stateContext.getEditable();
        if(editable!=null) {
            Editor editor = Editor.getEditor();
            if (editor != null) {
                editor.setBgm(editable.getBgmType(), editable.getBgm(), editable.getBgmStartTime());
            }
        }
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)",item));

        // While clicks are throttled the item counts as handled, so nothing else acts on it.
        if(!CheckClickable.isClickable()) {
            return true;
        }

        int id = item.getItemId();
        // Autoplay is re-enabled before dispatching; only the home item is handled, and everything
        // else returns false.
        mActivity.getMovie().setAutoPlay(true);

        switch(id){
            case android.R.id.home: {
                return onBackClicked(stateContext, item);
            }
        }

        return false;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));
        if(!CheckClickable.isClickable()) {
            return;
        }

        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();
        int id = view.getId();

    }

    @Override
    public void changeCorner(StateContext stateContext, int ori) {
        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        VideoMainMenuView mainMenuView = activity.findViewById(R.id.edit_main_menu);
        RelativeLayout subMenuView = activity.findViewById(R.id.edit_sub_menu);

        // Landscape uses rounded corners and portrait square ones; any other orientation value
        // leaves the backgrounds unchanged.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            subMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            mainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        } else if (ori == Configuration.ORIENTATION_PORTRAIT) {
            subMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            mainMenuView.setBackground(activity.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originalHeight, int viewHeight) {

    }

    @Override
    public float getViewHeight(StateContext stateContext, int viewWidth) {
        final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();
        Resources res = activity.getResources();
        float mainMenuHeight = res.getDimension(R.dimen.edit_menu_main_height);
        float subMenuHeight = res.getDimension(R.dimen.edit_menu_projection_height);
        float seekHeight = res.getDimension(R.dimen.edit_edit_bgm_seek_height);
        return mainMenuHeight + subMenuHeight + seekHeight;
    }


    private void deleteMusic(final StateContext stateContext) {
        if(!CheckClickable.isClickable()) {
            return;
        }
        // A local copy is kept for the OK listener so the dialog still uses this activity if
        // onExit later clears the field.
        final VideoEditMainActivity activity = mActivity;

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

        // ダイアログの設定
        alertDialog.setTitle(R.string.edit_main_bgm);
        alertDialog.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item)));

        // OK
        alertDialog.setPositiveButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FAUtil.sendEvent("video_bgm_delete");
                // Both copies are cleared before the state switch so BgmMainState starts with no
                // music.
                Editor.getEditor().setBgm(BgmType.NONE, null, 0L);              // まずEditorから消す
                stateContext.getEditable().setBgm(BgmType.NONE, null, 0L);      // Editableからも消す
                stateContext.setState(BgmMainState.getInstance());             // BgmMainStateに遷移
                activity.doPause(false);
            }
        });

        // キャンセル
        alertDialog.setNegativeButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null); // cancel押下時
        alertDialog.create().show();
    }


    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem menuItem) {

        StateContext stateContext = weakStateContext.get();
        if(stateContext==null){
            return;
        }
        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        if(menuItem==null){
            return;
        }

        switch (menuItem) {
            case PROJECTION: {
                // プロジェクションへの設定
                FAUtil.sendEvent("video_projection");
                activity.setState(ProjectionEditState.getInstance());
                break;
            }
            case FILTER: {
                FAUtil.sendEvent("video_filter");
                activity.setState(FilterEditState.getInstance());
                break;
            }
            case VIDEO_TRIM: {
                FAUtil.sendEvent("video_trim");
                activity.setState(TrimEditState.getInstance());
                break;
            }
            case BGM: {
                // 音楽選択
                FAUtil.sendEvent("video_bgm");
                break;
            }
            case WIPE: {
                FAUtil.sendEvent("video_wipe");
                activity.setState(WipeEditState.getInstance());
                break;
            }
            case IMAGE_CORRECT: {
                FAUtil.sendEvent("video_correction");
                activity.setState(ImageCorrectionEditState.getInstance());
                break;
            }
            case CROP_SIZE: {
                FAUtil.sendEvent("video_cropsize");
                activity.setState(TypeCropEditState.getInstance());
                break;
            }
            case VIDEO_TELOP: {
                FAUtil.sendEvent("video_telop");
                activity.setState(VideoTelopEditState.getInstance());
                break;
            }
        }
    }
}
