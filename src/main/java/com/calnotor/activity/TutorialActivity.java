/*
 * Runs a paged tutorial in which each page pairs a text fragment with a video shown behind a still
 * image that fades in first. Page changes arrive through onPageSelected, which updates the
 * indicator dots, hides the start button when leaving the last page, and calls setPageVideo.
 * setPageVideo first calls cancelVideo, then loads the page's video from expansion files or app
 * resources, and hides the still image only after the video has been seeked back to its start. The
 * current page index, the pending Runnables and the animators are shared fields, and each new page
 * clears the previous page's pending work before starting its own.
 */
package com.calnotor.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.fragment.TutorialTextFragment;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ObbInstaller;
import com.calnotor.view.FitVideoView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends CalnoTorBaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Wait, in milliseconds, between the video becoming prepared and the seek that leads to hiding
     * the still image.
     */
    private static final int DELAY_VIDEO_START= 500 ;
    private static final int DURATION_START_BUTTON_VISIBLE = 500;
    private static final int DURATION_START_BUTTON_HIDE = 300;

    /**
     * Still images indexed by page position; setPageVideo reads mImageIdList[pos], so every
     * reachable page index must be below this array's length of five.
     */
    private static final int mImageIdList[] = {
            R.mipmap.tutorial01,
            R.mipmap.tutorial02,
            R.mipmap.tutorial03,
            R.mipmap.tutorial04,
            R.mipmap.tutorial05
    };

    private List<ImageView> indicatorList = new ArrayList<>();
    private TutorialTextFragmentPagerAdapter mTextAdapter;
    private int currentPage  = 0;
    /**
     * Set only by the delayed mVideoPlay task, so onSeekComplete hides the image only after that
     * deliberate seek and not after any other seek.
     */
    boolean mShouldPlay;
    Runnable mImageHide;
    Runnable mVideoPlay;

    private static final String TAG = TutorialActivity.class.getName();
    /**
     * Held weakly; both start-button methods return early if the reference is null or has been
     * cleared.
     */
    WeakReference<View> mWeakStartButton;
    ObjectAnimator mAnimationStartButton;
    ObjectAnimator mAnimationImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        View view = findViewById(R.id.start_btn);
        view.setOnClickListener(this);
        view.setVisibility(View.INVISIBLE);
        mWeakStartButton = new WeakReference<>(view);

        View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(this);
        // The flag defaults to true when unset, so the close button stays hidden until the
        // preference has been stored as false.
        boolean firstTime = getSharedPreferences("RICOH_THETA", MODE_PRIVATE).getBoolean("isFirstTimeEditUsed", true);
        closeButton.setVisibility(firstTime ? View.INVISIBLE : View.VISIBLE);


        // Fragments must exist before the adapter is attached, because getItem indexes straight
        // into the adapter's list.
        mTextAdapter = new TutorialTextFragmentPagerAdapter(getSupportFragmentManager());
        mTextAdapter.createFragment();
        createIndicator();
        ViewPager vp = ((ViewPager) findViewById(R.id.viewPagerText));
        vp.addOnPageChangeListener(this);
        vp.setAdapter(mTextAdapter);
        vp.setCurrentItem(0);

        // When expansion files are expected but not installed, the app exits with a dialog and the
        // return skips setPageVideo, which would otherwise read from the missing file list.
        if (getObbInstaller().expansionFileDelivered()) {
            if (!getObbInstaller().isInstalled()) {
                final CalnoTorApplication application = (CalnoTorApplication) getApplication();
                application.exitApplicationWithDialog(this, R.string.download_obb_incompleted);
                return;
            }
        }
        setPageVideo(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the video player once the activity is gone; the null check covers a missing
        // view.
        FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl != null) {
            videoCtrl.release();
        }
    }

    private void showStartButton() {
        if (mWeakStartButton == null) {
            return;
        }
        final View startButton = mWeakStartButton.get();
        if (startButton == null) {
            return;
        }

        // Cancelling the running animator fires its end callback; a cancelled hide therefore sets
        // the button INVISIBLE, and this animation's start callback makes it VISIBLE again.
        if (mAnimationStartButton != null) {
            mAnimationStartButton.cancel();
        }
        // Starting from the current alpha lets a half-faded button continue from where it is
        // rather than jumping to 0.
        mAnimationStartButton = ObjectAnimator.ofFloat(startButton, "alpha", startButton.getAlpha(), 1);
        mAnimationStartButton.setDuration(DURATION_START_BUTTON_VISIBLE);
        mAnimationStartButton.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                startButton.setVisibility(View.VISIBLE);
                // Undoes any downward offset left by an interrupted hideStartButton animation.
                startButton.setTranslationY(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimationStartButton = null;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mAnimationStartButton.start();
    }

    private void hideStartButton() {
        if (mWeakStartButton == null) {
            return;
        }
        final View startButton = mWeakStartButton.get();
        if (startButton == null) {
            return;
        }

        // A button that is already hidden needs no animation, which also keeps it from flashing
        // visible in the start callback.
        if (startButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (mAnimationStartButton != null) {
            mAnimationStartButton.cancel();
        }
        // The button slides down by its own height while fading, so a 120-pixel-tall button ends
        // 120 pixels lower, fully transparent, then is made INVISIBLE.
        PropertyValuesHolder move = PropertyValuesHolder.ofFloat("translationY", 0, startButton.getHeight());
        PropertyValuesHolder fade = PropertyValuesHolder.ofFloat("alpha", startButton.getAlpha(),  0);

        mAnimationStartButton = ObjectAnimator.ofPropertyValuesHolder(startButton, move, fade);
        mAnimationStartButton.setDuration(DURATION_START_BUTTON_HIDE);
        mAnimationStartButton.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                startButton.setVisibility(View.VISIBLE);
                startButton.setTranslationY(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                startButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mAnimationStartButton.start();
    }

    /**
     * Adds one active dot and one inactive dot for each further entry in the video resource array;
     * five entries give one active and four inactive dots, and an empty array still gives the
     * single active dot.
     */
    private void createIndicator(){
        addIndicatorDot(true);
        TypedArray array = getResources().obtainTypedArray(R.array.tutorial_video_id_array);
        for(int i = 1 ; i < array.length(); i++){
            addIndicatorDot(false);
        }
        // TypedArray instances must be recycled after use.
        array.recycle();
    }

    /**
     * Each dot is appended both to the layout and to indicatorList, so list index matches page
     * index for onPageSelected.
     */
    private void addIndicatorDot(boolean isHighlight){
        ImageView image = new ImageView(this);
        if(isHighlight){
            image.setImageResource(R.mipmap.pager_active);
        } else {
            image.setImageResource(R.mipmap.pager_inactive);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = this.getResources().getDimensionPixelSize(R.dimen.tutorial_dot_margin);
        params.setMargins(margin, 0, margin, 0);
        image.setLayoutParams(params);
        ((LinearLayout)findViewById(R.id.position_dots)).addView(image);
        indicatorList.add(image);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start_btn:
                FAUtil.sendEvent("tutorial_start");
                // Start reports RESULT_OK to the caller, while close finishes without setting a
                // result.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.close_button:
                finish();
                break;
            case R.id.viewPagerText:
                onClickVideo();
                break;
            default:
                break;
        }
    }

    public void onClickVideo() {
        // Toggle playback on every page except the last one
        boolean isLastPage = isLastPage();
        if(!isLastPage){
            togglePlayVideo();
        }
    }

    /**
     * Reads the resource array on each call; with five entries this is true only when currentPage
     * is 4.
     */
    boolean isLastPage() {
        TypedArray array = getResources().obtainTypedArray(R.array.tutorial_video_id_array);
        boolean isLastPage = currentPage == array.length() -1;
        array.recycle();
        return isLastPage;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int pos) {
        Log.d(TAG, "onPageSelected() " + pos);
        // The previous fragment is fetched before currentPage is overwritten, so it still refers
        // to the page being left.
        TutorialTextFragment previousFragment = (TutorialTextFragment) mTextAdapter.getItem(currentPage);
        TutorialTextFragment currentFragment = (TutorialTextFragment) mTextAdapter.getItem(pos);
        currentPage = pos;
        for(int i=0; i< indicatorList.size(); i++){
            ImageView iv = indicatorList.get(i);
            if(i == pos){
                iv.setImageResource(R.mipmap.pager_active);
            } else {
                iv.setImageResource(R.mipmap.pager_inactive);
            }
        }

        // On the last page the button is left alone; showStartButton is triggered later by the
        // still image's fade-in ending.
        if (! isLastPage()) {
            hideStartButton();
        }
        // Change and start new video
        setPageVideo(pos);


        String gaScreen = currentFragment.getGAScreen();
        // An event is sent only when the new page has a screen name that differs from the old
        // page's, and it carries the old page's action name.
        if((gaScreen != null) && !gaScreen.equals(previousFragment.getGAScreen())){
            FAUtil.sendEvent(previousFragment.getGAAction());
        }
    }

    private void setPageVideo(final int pos) {
        // Clears the previous page's animation, posted tasks and seek flag so they cannot act on
        // this page's views.
        cancelVideo();

        final ViewGroup videoLayout = (ViewGroup) findViewById(R.id.video_layout);
        findViewById(R.id.play_btn).setVisibility(View.INVISIBLE);
        videoLayout.setVisibility(View.VISIBLE);

        final ImageView imageView = (ImageView) findViewById(R.id.dummy_image);
        imageView.setImageResource(mImageIdList[pos]);
        // The still image starts transparent and fades in over 500 ms, covering the video until
        // playback has been reset to its start.
        imageView.setAlpha(0);
        imageView.setVisibility(View.VISIBLE);


        if (mAnimationImage != null) {
            mAnimationImage.cancel();
        }
        mAnimationImage = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
        mAnimationImage.setDuration(500);
        mAnimationImage.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setTranslationY(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mAnimationImage = null;
                // Checked when the fade ends rather than when the page is selected, so the start
                // button appears only after the last page's image is fully shown.
                if (isLastPage()) {
                    showStartButton();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mAnimationImage.start();

        mShouldPlay = false;
        final FitVideoView videoView = (FitVideoView) findViewById(R.id.videoCtrl);
        videoView.setListener(new FitVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                Log.d(TAG, " onVideoPrepared()");
                // Every page except the last loops its video; the last plays once.
                videoView.setLooping(!isLastPage());
                videoView.play();

                // After DELAY_VIDEO_START the task arms mShouldPlay and seeks to 0; the resulting
                // onSeekComplete is what hides the still image.
                mVideoPlay = new Runnable() {
                    @Override
                    public void run() {
                        mShouldPlay = true;
                        videoView.seekTo(0);
                        mVideoPlay = null;
                    }
                };
                imageView.postDelayed(mVideoPlay, DELAY_VIDEO_START);
            }

            @Override
            public void onVideoEnd() {
                Log.d(TAG, " onVideoEnd()");

            }

            @Override
            public void onSeekComplete() {
                if (mShouldPlay) {
                    // The hide task seeks to 0 again before removing the image; because
                    // mShouldPlay is cleared synchronously below, that second seek's completion
                    // does not schedule another hide.
                    mImageHide = new Runnable() {
                        @Override
                        public void run() {
                            videoView.seekTo(0);
                            imageView.setVisibility(View.GONE);
                            mImageHide = null;
                        }
                    };
                    // Posted on the image view, which is the same view cancelVideo removes
                    // callbacks from.
                    imageView.post(mImageHide);
                    mShouldPlay = false;
                }
            }
        });

        // The data source is set in a posted task, after the listener above is in place, so
        // onVideoPrepared has a listener to reach.
        videoView.post(new Runnable() {
            @Override
            public void run() {
                if (getResources().getBoolean(R.bool.enable_obb)) {
                    List<File> files = getObbInstaller().getVideoFileList();
                    // With expansion files enabled, the page index selects the file from the
                    // installer's list, so that list must hold at least pos + 1 files.
                    videoView.setObbDataSource(files.get(pos));
                } else {
                    TypedArray array = getResources().obtainTypedArray(R.array.tutorial_video_id_array);
                    // Otherwise the video is a raw resource addressed by an android.resource URI
                    // built from the package name and the array's resource id for this page.
                    videoView.setDataSource(getApplicationContext(), Uri.parse("android.resource://" + getPackageName() + "/" + array.getResourceId(pos, 0)));
                    array.recycle();
                }
            }
        });
    }

    /**
     * Animation cancelling runs before the null check, so it happens even when the video view is
     * absent.
     */
    private void cancelVideo() {
        if (mAnimationImage != null) {
            mAnimationImage.cancel();
            mAnimationImage = null;
        }
        FitVideoView videoCtrl = findViewById(R.id.videoCtrl);
        if (videoCtrl == null) {
            return;
        }
        final View dummyImage = findViewById(R.id.dummy_image);
        if (mImageHide != null) {
            dummyImage.removeCallbacks(mImageHide);
            mImageHide = null;
        }
        if (mVideoPlay != null) {
            dummyImage.removeCallbacks(mVideoPlay);
            mVideoPlay = null;
        }
        // Cleared so a seek completion arriving after the page change cannot schedule a hide for
        // the new page's image.
        mShouldPlay = false;
        videoCtrl.pause();
    }

    public void togglePlayVideo(){
        FitVideoView cropVideoView = (FitVideoView) findViewById(R.id.videoCtrl);
        if(cropVideoView != null) {
            // The play button is shown while paused and hidden while playing, so it always offers
            // the action that is available.
            if(cropVideoView.isPlaying()) {
                cropVideoView.pause();
                findViewById(R.id.play_btn).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.play_btn).setVisibility(View.INVISIBLE);
                cropVideoView.play();
            }
        }
    }

    private ObbInstaller getObbInstaller() {
        return ((CalnoTorApplication)getApplication()).getObbInstaller();
    }

    @Override
    public void onBackPressed() {
        // Back steps one page at a time; from page 2 it moves to page 1, and only on page 0 does
        // it finish with RESULT_CANCELED.
        int previousPageIndex = currentPage - 1;
        if (previousPageIndex < 0) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            ((ViewPager) findViewById(R.id.viewPagerText)).setCurrentItem(previousPageIndex);
        }
    }

    /**
     * Returns the same pre-built fragment instances on every call, which onPageSelected relies on
     * when it casts them and compares their screen names.
     */
    class TutorialTextFragmentPagerAdapter extends FragmentPagerAdapter {

        private List<TutorialTextFragment> fragmentList =  new ArrayList<>();

        public TutorialTextFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Builds the five pages in their fixed display order and must be called once before the
         * adapter is attached to the ViewPager.
         */
        public void createFragment(){
            TutorialTextFragment fragment1 = TutorialTextFragment.newInstance(
                    "tutorial_1",
                    "tutorial_1",
                    LocalizationUtil.getLocalizedResource(R.string.str_307_tutorial01_title),
                    LocalizationUtil.getLocalizedResource(R.string.str_307_tutorial01_detail));

            TutorialTextFragment fragment2 = TutorialTextFragment.newInstance(
                    "tutorial_2",
                    "tutorial_2",
                    LocalizationUtil.getLocalizedResource(R.string.str_309_tutorial03_title),
                    LocalizationUtil.getLocalizedResource(R.string.str_309_tutorial03_detail));

            TutorialTextFragment fragment3 = TutorialTextFragment.newInstance(
                    "tutorial_3",
                    "tutorial_3",
                    LocalizationUtil.getLocalizedResource(R.string.str_308_tutorial02_title),
                    LocalizationUtil.getLocalizedResource(R.string.str_308_tutorial02_detail));

            TutorialTextFragment fragment4 = TutorialTextFragment.newInstance(
                    "tutorial_4",
                    "tutorial_4",
                    LocalizationUtil.getLocalizedResource(R.string.str_310_tutorial04_title),
                    LocalizationUtil.getLocalizedResource(R.string.str_310_tutorial04_detail));

            TutorialTextFragment fragment5 = TutorialTextFragment.newInstance(
                    "tutorial_5",
                    "tutorial_5",
                    LocalizationUtil.getLocalizedResource(R.string.str_311_tutorial05_title),
                    0);

            fragmentList.add(fragment1);
            fragmentList.add(fragment2);
            fragmentList.add(fragment3);
            fragmentList.add(fragment4);
            fragmentList.add(fragment5);
        }
        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
