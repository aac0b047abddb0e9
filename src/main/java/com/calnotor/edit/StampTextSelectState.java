/*
 * Singleton edit state that shows the stamp, text and blur menu over the sphere editor and decides
 * how stamped edits leave it. On its first entry it remembers the state that opened it, the
 * projection and the animation flag, then forces the mirror ball projection, stops playback and
 * locks portrait; gotoBackScreen undoes these changes and returns to the remembered state. Cancel
 * and Finish go straight back when there are no stamps and no blur, and otherwise ask first.
 * Cancel drops the stamps and restores the backed-up image, while Finish renders the stamps into a
 * new JPEG through SaveSphereImage and swaps the sphere texture to it. The Finish label stays
 * enabled only while there is something to save; it is refreshed on view creation and on stamp
 * removal.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.filter.ImageFilter;
import com.calnotor.model.Projection;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.SaveSphereImage;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.utils.UriUtil;

import java.io.File;
import java.util.UUID;

public class StampTextSelectState implements EditState, EditState.ObjectTappable, EditMainActivity2.RemoveStampListener {
    private static final Logger LOG = new Logger(StampTextSelectState.class.getSimpleName());
    private static final int NUM_OF_MENU_ITEMS = 2;
    /**
     * The one instance lives as long as the class, so its fields carry over between entries;
     * gotoBackScreen and onExit reset them.
     */
    private static final StampTextSelectState sSingleton = new StampTextSelectState();
    /**
     * State to return to. Null means the menu has not been entered since the last return, which is
     * how onCreateView tells a first entry from a later re-creation.
     */
    EditState mBeforeEditState;
    /**
     * Image file recorded at the latest onCreateView, used by the cancel path to put the sphere
     * texture back.
     */
    File mBackupCurrentImageFile;
    /**
     * Save helper created by writeStampText and cleared in onExit.
     */
    SaveSphereImage mSaveSphereImage;
    /**
     * Whether animation editing was on at first entry, so gotoBackScreen can turn it back on.
     */
    boolean mIsEditAnimation;
    /**
     * Projection at first entry, compared with MIRROR_BALL to know whether it must be restored on
     * return.
     */
    Projection.ProjectionType mProjectionType;

    private StampTextSelectState() {
    }

    public static StampTextSelectState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Without an activity there is nothing to build, so no view is returned.
        if (activity == null) {
            return null;
        }

        View view = null;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Old menu content is removed and the height set to WRAP_CONTENT so the container
            // sizes itself to this menu.
            if (container != null) {
                container.removeAllViews();
                container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            // With a non-null container the layout is attached to it and the container itself is
            // returned, so the lookups below search inside it; with a null container the new
            // layout root is returned.
            view = inflater.inflate(R.layout.edit_effect_menu_stamp_text, container);
            if (view != null) {
                // One listener serves the three menu buttons and the activity's Cancel and Finish
                // labels, and all of them are routed by view id through onViewClicked.
                final View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onViewClicked(stateContext, v);
                    }
                };
                View imageview = view.findViewById(R.id.stamp_button);
                if (imageview != null) {
                    imageview.setOnClickListener(listener);
                }
                imageview = view.findViewById(R.id.text_button);
                if (imageview != null) {
                    imageview.setOnClickListener(listener);
                }
                imageview = view.findViewById(R.id.blur_button);
                if (imageview != null) {
                    imageview.setOnClickListener(listener);
                }

                // The Cancel and Finish labels belong to the activity rather than the inflated
                // menu, so they are looked up there and hidden again in onExit.
                TextView textview = (TextView) activity.findViewById(R.id.detail_cancel_text);
                if (textview != null) {
                    textview.setVisibility(View.VISIBLE);
                    textview.setText(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button));
                    textview.setTextColor(activity.getResources().getColor(R.color.edit_detail_bar_text));
                    textview.setOnClickListener(listener);
                }

                // Finish starts enabled or greyed according to the current stamp count and blur
                // flag.
                textview = (TextView) activity.findViewById(R.id.detail_next_text);
                if (textview != null) {
                    textview.setVisibility(View.VISIBLE);
                    textview.setText(LocalizationUtil.getLocalizedResource(R.string.share_finish));
                    textview.setOnClickListener(listener);
                    // 処理無効化初期設定
                    updateFinishMenu(stateContext);
                }

                // The menu row is given the width reported by the activity, with wrapped height.
                LinearLayout frameLayout = (LinearLayout) activity.findViewById(R.id.menu_layout);
                if (frameLayout != null) {
                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(activity.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            // Recorded on every creation, including re-entries after the stamp or text editor, so
            // the backup is the image as it was at the latest entry; the OK path in onBackClicked
            // restores it.
            mBackupCurrentImageFile = new File(UriUtil.getPath(activity, activity.getCurentImageUri()));
        }

        Toolbar toolbarDefault = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
        Toolbar toolbarLight = (Toolbar) activity.findViewById(R.id.edit_tool_bar_light);

        if (toolbarDefault != null) {
            activity.setSupportActionBar(toolbarDefault);
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ToolBarUtil.initTitleBar(activity);
        }
        toolbarLight.setVisibility(View.GONE);

        TextView titleText = (TextView) activity.findViewById(R.id.edit_tool_bar_title);
        if (titleText != null) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText("");
            titleText.setTextColor(activity.getResources().getColor(R.color.edit_detail_bar_text));
        }

        // Hides the activity's own stamp-text and image-select buttons while this menu is shown.
        activity.visibleStampTextButton(false);
        activity.visibleSelectImageButton(false);

        // Only the first entry captures state; a later re-creation finds mBeforeEditState set and
        // keeps the values captured on the first entry.
        if (mBeforeEditState == null) {
            mBeforeEditState = activity.getBeforeState();
            mProjectionType = Editor.getEditor().getProjectionType();

            mIsEditAnimation = activity.isEditAnimation();
            activity.setEditAnimation(false);
            // Playback is stopped only when it is not already stopped, and its play button is
            // hidden.
            if (!activity.isStopAnimation()) {
                activity.stopAnimation();
            }
            activity.showAnimationPlayButton(false);
            activity.setGestureEnabled(true);
            // Switches to mirror ball only when needed; gotoBackScreen uses the same test, so a
            // view that was already MIRROR_BALL is left as is on return.
            if (!Projection.ProjectionType.MIRROR_BALL.equals(mProjectionType)) {
                activity.setProjection(Projection.ProjectionType.MIRROR_BALL, activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
            }
        }
        // Portrait is locked on every creation and released to UNSPECIFIED in gotoBackScreen.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        return view;
    }

    @Override
    public void onExit(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity != null) {
            final TextView cancelTextView = (TextView) activity.findViewById(R.id.detail_cancel_text);
            if (cancelTextView != null) {
                cancelTextView.setOnClickListener(null);
                cancelTextView.setVisibility(View.GONE);
            }
            final TextView nextTextView = (TextView) activity.findViewById(R.id.detail_next_text);
            if (nextTextView != null) {
                nextTextView.setOnClickListener(null);
                nextTextView.setVisibility(View.GONE);
                // Finish is re-enabled because updateFinishMenu may have disabled it, so the label
                // is not left disabled for whatever shows it next.
                nextTextView.setEnabled(true);
            }
        }

        // Drops the save helper and the backup; the next onCreateView records a new backup.
        mSaveSphereImage = null;
        mBackupCurrentImageFile = null;
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        // Clears any items left by the previous state and returns true, leaving an empty options
        // menu.
        menu.clear();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        return false;
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // With no stamps and no blur there is nothing to lose, so the menu closes without asking.
        if (activity.getStampCount() <= 0 && !activity.isBlured()) {
            gotoBackScreen(stateContext);
        } else {
            final EditMainActivity2 _activity = (EditMainActivity2) stateContext.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
            builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_finish_message));
            // OK discards the edits: all stamps are removed, the blur flag is cleared, the sphere
            // texture is reset from mBackupCurrentImageFile, and then control returns to the
            // previous state.
            builder.setPositiveButton(
                    _activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which
                        ) {
                            LOG.i("cancelStamp()");
                            _activity.removeStampAll();
                            _activity.setBlured(false);
                            _activity.changeSphereTexture(mBackupCurrentImageFile);
                            gotoBackScreen(stateContext);
                        }
                    }
            );
            // Cancel has no listener, so it only dismisses the dialog and the user stays here.
            builder.setNegativeButton(
                    _activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    null
            );
            builder.create().show();
        }
        // Returns true in both branches, marking the back action as handled even while the dialog
        // is open.
        return true;
    }


    /**
     * Reverses the first-entry changes made in onCreateView and returns to the state that opened
     * this menu; both the cancel and the finish paths end here.
     */
    private void gotoBackScreen(StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Restores the projection only when onCreateView replaced it, using the same MIRROR_BALL
        // test.
        if (!Projection.ProjectionType.MIRROR_BALL.equals(mProjectionType)) {
            activity.setProjection(mProjectionType, activity.getSphereBackgroundType(), activity.getSphereBackgroundColor());
        }
        // Puts animation editing, its play button and the gesture flag back only if animation
        // editing was on at first entry.
        if (mIsEditAnimation) {
            activity.setEditAnimation(true);
            activity.showAnimationPlayButton(true);
            activity.setGestureEnabled(false);
        }
        TextView titleText = (TextView) activity.findViewById(R.id.edit_tool_bar_title);
        if (titleText != null) {
            titleText.setVisibility(View.INVISIBLE);
        }
        activity.visibleHeaderView(true);

        // The fields are cleared after setState, which makes the next onCreateView treat its entry
        // as a first one.
        stateContext.setState(mBeforeEditState);

        mBeforeEditState = null;
        mProjectionType = null;
    }

    @Override
    public void longTapped(StateContext context, Object target) {
        // TextStamp is tested first so a text stamp is never handed to the stamp editor; targets
        // of other types are ignored.
        if (target instanceof TextStamp) {
            TextEditState.getInstance().longTapped(context, target);
        } else if (target instanceof Stamp) {
            StampEditState.getInstance().longTapped(context, target);
        }
    }


    @Override
    public void onViewClicked(final StateContext stateContext, View v) {
        // Clicks rejected by CheckClickable.isClickable() are dropped without effect.
        if (!CheckClickable.isClickable()) {
            return;
        }

        switch (v.getId()) {
            case R.id.stamp_button:
                FAUtil.sendEvent("pic_stamp");
                // Switching to a sub-editor leaves mBeforeEditState set, so re-entering this menu
                // later keeps the first-entry values.
                stateContext.setState(StampEditState.getInstance());
                break;

            case R.id.text_button: {
                FAUtil.sendEvent("pic_text");
                stateContext.setState(TextEditState.getInstance());
                break;
            }

            case R.id.blur_button: {
                FAUtil.sendEvent("pic_blur");
                ((EditMainActivity2) stateContext.getActivity()).jumpToBlur();
                break;
            }

            case R.id.detail_cancel_text: {
                // The Cancel label follows the same path as the back action, with no menu item.
                onBackClicked(stateContext, null);
                break;
            }

            case R.id.detail_next_text:
                onFinishStampText(stateContext);
                break;

            default:
                break;

        }
    }


    /**
     * Uses the same test as onBackClicked: with no stamps and no blur there is nothing to write,
     * so it goes straight back; otherwise writing starts only after the user confirms.
     */
    void onFinishStampText(final StateContext stateContext) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity.getStampCount() <= 0 && !activity.isBlured()) {
            gotoBackScreen(stateContext);
        } else {
            final EditMainActivity2 _activity = (EditMainActivity2) stateContext.getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
            builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.str_304_confirm_save_stamp_text));
            builder.setPositiveButton(
                    _activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(
                                DialogInterface dialog,
                                int which
                        ) {
                            writeStampText(stateContext);
                        }
                    }
            );

            builder.setNegativeButton(
                    _activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    null
            );

            builder.create().show();
        }
    }

    /**
     * Renders the current image with the activity's stamps and no filter into a new file, then on
     * success replaces the sphere texture and leaves this state.
     */
    void writeStampText(final StateContext stateContext) {

        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        mSaveSphereImage = new SaveSphereImage(activity,
                activity.getCurentImageUri(),
                activity.getStamps(),
                ImageFilter.FilterType.NONE,
                null,
                new SaveSphereImage.Listener() {
                    @Override
                    public void onComplete(final File file) {
                        // A null result ends silently: no dialog appears, the stamps are kept, and
                        // the user stays in this menu.
                        if (file == null) {
                            return;
                        }

                        BitmapFactory.Options optionsTmp = new BitmapFactory.Options();
                        // inJustDecodeBounds reads only the image header, so the size can be
                        // logged without loading pixels.
                        optionsTmp.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(file.getPath(), optionsTmp);
                        LOG.i(String.format("width: %s, height: %s", optionsTmp.outWidth, optionsTmp.outHeight));

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        // The dialog cannot be dismissed without pressing OK, so the texture swap
                        // happens only through OK.
                        builder.setCancelable(false);
                        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege));
                        builder.setPositiveButton(
                                activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Stamps and blur are cleared because they are now part of
                                        // the saved image, and the texture is switched to the new
                                        // file before returning.
                                        activity.removeStampAll();
                                        activity.setBlured(false);
                                        activity.changeSphereTexture(file, true);
                                        gotoBackScreen(stateContext);
                                    }
                                });
                        builder.create().show();
                    }

                    @Override
                    public void onCancelled() {
                        // Cancellation only reports the result; the stamps stay, so Finish can be
                        // tried again.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege)).setCancelable(false).setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null);
                        builder.create().show();
                    }
                }
        );
        // A random UUID name gives each save its own JPEG file in the app cache.
        File destFile = FileUtil.getCacheTempFile(activity, UUID.randomUUID() + ".jpg");
        mSaveSphereImage.save(destFile, null);
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext currentState) {
        return null;
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int base, int current) {

    }

    @Override
    public void onRemoveStamp(StateContext stateContext) {
        LOG.d("onRemoveStamp()");
        updateFinishMenu(stateContext);
    }

    /**
     * Finish is enabled in the navi_next colour when at least one stamp exists or the image is
     * blurred, and is otherwise disabled in the disabled colour; for example, zero stamps on a
     * blurred image still leave it enabled.
     */
    public void updateFinishMenu(StateContext stateContext) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();

        final TextView textview = (TextView) activity.findViewById(R.id.detail_next_text);
        if (textview != null) {
            if (activity.getStampCount() <= 0 && !activity.isBlured()) {
                textview.setTextColor(activity.getResources().getColor(R.color.edit_disable_text));
                textview.setEnabled(false);
            } else {
                textview.setTextColor(activity.getResources().getColor(R.color.navi_next));
                textview.setEnabled(true);
            }
        }
    }

}
