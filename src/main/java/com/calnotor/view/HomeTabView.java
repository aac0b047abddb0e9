/*
 * Builds a home tab bar of up to three text tabs plus a settings button, slides a gradient
 * indicator under the current tab, and opens dropdown popups to choose an album or an
 * all/edited/exported filter. Every tab tap goes through one shared click listener: tapping
 * another tab runs setCurrentIndex and notifies the callback, while tapping the already current
 * tab 1 or 2 toggles that tab's popup. Popup row clicks go through onAlbumSelected or
 * onEditedSelected, which mark the row selected, close the popup and report the choice. Shared
 * state is currentIndex plus the two showing flags, and the social tab exists only when
 * LocalizationUtil.socialHidden() is false.
 */
package com.calnotor.view;

import android.animation.ArgbEvaluator;
import android.animation.TimeAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.mirarel.internal.entity.Album;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.MenuActivity;
import com.calnotor.adapter.HomeEditedSpinnerAdapter;
import com.calnotor.adapter.HomeSpinnerAdapter;
import com.calnotor.utils.FAUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeTabView extends ConstraintLayout {

    private static Logger LOG = new Logger(HomeTabView.class.getSimpleName());
    private Context context;
    private ListPopupWindow albumPopup;
    private ListPopupWindow editedPopup;
    private HomeSpinnerAdapter albumAdapter;
    private HomeEditedSpinnerAdapter editedAdapter;
    private HomeTabViewCallback callback;
    /**
     * Index of the highlighted tab: 0 social, 1 all, 2 edited, as mapped in setCurrentIndex. It
     * starts at 1, but setCurrentIndex is not run at construction, so until it is called only this
     * field, not the button styling, reflects that value.
     */
    private int currentIndex = 1;
    /**
     * Read by the click listener to decide whether a tap opens or closes the album popup; it is
     * written 250 ms after each showAlbumPopup call, so a tap inside that window toggles against
     * the earlier value.
     */
    private boolean albumShowing = false;
    private boolean editedShowing = false;
    private List<Album> albums;

    /**
     * Filter choices listed in the edited popup. Enum constants are single shared instances, so a
     * count set through setCount is seen by every HomeTabView in the process; getDisplayName joins
     * title and count, e.g. Edited with count 3 gives "EDITED(3)".
     */
    public enum HomeEditedType {
        All("ALL"), Edited("EDITED"), Exported("EXPORTED");
        private long count;
        private final String title;
        HomeEditedType(String title) {
            this.title = title;
        }
        public String getTitle() {
            return this.title;
        }
        public String getDisplayName() {
            return this.title + "(" + count + ")";
        }
        public long getCount() {
            return count;
        }
        public void setCount(long count) {
            this.count = count;
        }
    };

    /**
     * Receives tab switches and popup choices; each call site checks for null, so leaving it unset
     * only drops the notifications.
     */
    public interface HomeTabViewCallback {
        void onTabSelected(Button button, int index);
        void onAlbumSelected(Album album);
        void onEditedSelected(HomeEditedType type);
    }

    public HomeTabView(Context context) {
        this(context, null);
    }

    public HomeTabView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public HomeTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }
    /**
     * Wires the buttons and the edited popup; the album popup gets its adapter and listeners only
     * later, in setAlbums.
     */
    private void initView(Context context, AttributeSet attrs, int defStyleAttr){
        this.context = context;
        this.albumPopup = new ListPopupWindow(context);
        this.editedPopup = new ListPopupWindow(context);
        this.albumPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
        this.editedPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_black)));
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_home_tab, this, true);
        ViewGroup vg = findViewById(R.id.tab_button_container);
        // The button row comes from one of two layouts, and only one of them has a social button,
        // so every later access to social_button repeats this check.
        if(LocalizationUtil.socialHidden()) {
            inflater.inflate(R.layout.view_home_tab_button_no_social, vg, true);
        } else {
            inflater.inflate(R.layout.view_home_tab_button, vg, true);
        }

        // Social Button
        if(!LocalizationUtil.socialHidden()) {
            Button socialButton = (Button) findViewById(R.id.social_button);
            socialButton.setOnClickListener(onClickListener);
            socialButton.setText(LocalizationUtil.getLocalizedResource(R.string.home_label_social));
        }

        // All Button
        Button allButton = (Button) findViewById(R.id.all_button);
        allButton.setOnClickListener(onClickListener);
        allButton.setText(LocalizationUtil.getLocalizedResource(R.string.home_label_all));

        // Edited Button
        Button editedButton = (Button) findViewById(R.id.edited_button);
        editedButton.setOnClickListener(onClickListener);
        editedButton.setText(LocalizationUtil.getLocalizedResource(R.string.home_label_edited));

        final ImageButton settingButton = (ImageButton) findViewById(R.id.setting_button);
        // Opening settings sends the "setting" event through FAUtil and starts MenuActivity from
        // the view's context.
        settingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.sendEvent("setting");
                Intent intent = new Intent(context, MenuActivity.class);
                context.startActivity(intent);
            }
        });

        // The order added here fixes adapter positions 0, 1 and 2, which updateEditedCount writes
        // to by index.
        ArrayList<HomeEditedType> list = new ArrayList<HomeEditedType>();
        list.add(HomeEditedType.All);
        list.add(HomeEditedType.Edited);
        list.add(HomeEditedType.Exported);
        editedAdapter = new HomeEditedSpinnerAdapter(context, list);
        editedPopup.setAdapter(editedAdapter);
        editedPopup.setAnchorView(findViewById(R.id.anchor_view));
        // Closing the popup by any means, including a tap outside it, runs showEditedPopup(false)
        // so the indicator, button position and faded buttons are restored.
        editedPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showEditedPopup(false);
            }
        });
        editedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
                onEditedSelected(position);
            }
        });
        // Selects All at construction; no callback can be set yet, so nothing is reported, and
        // showEditedPopup returns early because currentIndex starts at 1.
        onEditedSelected(0);

    }
    /**
     * Positions 0, 1 and 2 hold All, Edited and Exported as added in initView; setCount writes to
     * the shared enum constants, and notifyDataSetChanged makes the popup rows redraw with the new
     * display names.
     */
    public void updateEditedCount(long total, long edited, long exported) {
        editedAdapter.getItem(0).setCount(total);
        editedAdapter.getItem(1).setCount(edited);
        editedAdapter.getItem(2).setCount(exported);
        editedAdapter.notifyDataSetChanged();
    }

    /**
     * Opening moves the indicator to the anchor view and fades the other tabs out. Closing fades
     * them back in and returns the indicator to All, only while the All tab is current. The arrow
     * icon swaps between its two drawables.
     */
    private void showAlbumPopup(boolean show) {
        Button allButton = (Button) findViewById(R.id.all_button);
        Button editedButton = (Button) findViewById(R.id.edited_button);
        if(show) {
            albumPopup.show();
            startMoveAnimation(R.id.anchor_view);
            if(!LocalizationUtil.socialHidden()) fadeOutAnimation(findViewById(R.id.social_button));
            fadeOutAnimation(editedButton);
            allButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.arrow_pull_down_b, 0);
        } else {
            albumPopup.dismiss();
            // When another tab became current in the meantime, the indicator and arrow are left as
            // setCurrentIndex set them.
            if(currentIndex == 1) startMoveAnimation(R.id.all_button);
            if(!LocalizationUtil.socialHidden()) fadeInAnimation(findViewById(R.id.social_button));
            fadeInAnimation(editedButton);
            if(currentIndex == 1) allButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down, 0);
        }
        // アニメーション終了後に表示状態を更新する
        Handler h = new Handler();
        // Each call posts its own runnable and none is cancelled, so two calls within 250 ms write
        // their values in call order.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumShowing = show;
            }
        },250);

    }
    /**
     * Acts only while the edited tab (2) is current, so the dismiss listener and onEditedSelected
     * do nothing visible from other tabs. Opening slides the edited button into the all button's
     * place and moves the indicator to the anchor view; closing reverses both and fades the other
     * tabs back in.
     */
    private void showEditedPopup(boolean show) {
        Button allButton = (Button) findViewById(R.id.all_button);
        Button editedButton = (Button) findViewById(R.id.edited_button);
        if(currentIndex != 2) return;
        if(show) {
            editedPopup.show();
            startMoveAnimation(R.id.anchor_view);
            startMoveEditedToCenter();
            if(!LocalizationUtil.socialHidden()) fadeOutAnimation(findViewById(R.id.social_button));
            fadeOutAnimation(allButton);
            editedButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down_b, 0);
        } else {
            editedPopup.dismiss();
            startMoveAnimation(R.id.edited_button);
            startMoveEditedToOriginal();
            if(!LocalizationUtil.socialHidden()) fadeInAnimation(findViewById(R.id.social_button));
            fadeInAnimation(allButton);
            editedButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down, 0);
        }
        // アニメーション終了後に表示状態を更新する
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                editedShowing = show;
            }
        },250);
    }

    /**
     * The badge text is set even for zero or negative counts; only the badge container's
     * visibility depends on count > 0.
     */
    public void setSettingBadgeCount(int count) {
        TextView badgeText = (TextView) findViewById(R.id.setting_badge_text);
        badgeText.setText(String.valueOf(count));
        ConstraintLayout badge = (ConstraintLayout) findViewById(R.id.setting_badge);
        if(count > 0) {
            badge.setVisibility(VISIBLE);
        } else {
            badge.setVisibility(GONE);
        }
    }

    /**
     * Shared by the social, all and edited buttons; each button's tag must be an integer string,
     * or parseInt throws NumberFormatException.
     */
    private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString()); // タブの位置を取得
            // Tapping the current All tab toggles the album popup and the current Edited tab
            // toggles the edited popup; any other tap, including on the current social tab, runs
            // setCurrentIndex and reports the tab even when it did not change.
            if(index == currentIndex && index == 1) {
                showAlbumPopup(!albumShowing);
            } else if (index == currentIndex && index == 2) {
                showEditedPopup(!editedShowing);
            } else {
                setCurrentIndex(index);
                if(callback != null) callback.onTabSelected(((Button) v), currentIndex);
            }
        }
    };

    /**
     * Keeps the old index before overwriting it so startAnimation can blend the indicator gradient
     * from the old tab's colours to the new. The chosen tab's text turns white and the rest
     * deselect gray, and the dropdown arrow shows only on the chosen all or edited tab; an index
     * outside 0 to 2 updates the field and animation but no styling.
     */
    public void setCurrentIndex(int index) {
        int oldIndex = currentIndex;
        currentIndex = index;
        startAnimation(index, oldIndex);
        Button allButton = (Button) findViewById(R.id.all_button);
        Button editedButton = (Button) findViewById(R.id.edited_button);
        Button dummyEditedButton = (Button) findViewById(R.id.dummy_edited);
        if(index == 0) {
            if(!LocalizationUtil.socialHidden()) ((Button) findViewById(R.id.social_button)).setTextColor(ContextCompat.getColor(context, R.color.white));
            allButton.setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            editedButton.setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            if(!LocalizationUtil.socialHidden()) ((Button) findViewById(R.id.social_button)).setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            allButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            editedButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            dummyEditedButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else if(index == 1) {
            if(!LocalizationUtil.socialHidden()) ((Button) findViewById(R.id.social_button)).setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            allButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            editedButton.setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            allButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down, 0);
            editedButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            dummyEditedButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else if(index == 2) {
            if(!LocalizationUtil.socialHidden()) ((Button) findViewById(R.id.social_button)).setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            allButton.setTextColor(ContextCompat.getColor(context, R.color.deselect_gray));
            editedButton.setTextColor(ContextCompat.getColor(context, R.color.white));
            allButton.setCompoundDrawablesWithIntrinsicBounds(0,0,0, 0);
            editedButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down, 0);
            dummyEditedButton.setCompoundDrawablesWithIntrinsicBounds(0,0, R.mipmap.arrow_pull_down, 0);
        }
    }
    public void setCallback(HomeTabViewCallback callback) {
        this.callback = callback;
    }

    /**
     * Replaces the album adapter and listeners on each call, then selects position 0, which
     * reports the first album to the callback; the list must be non-empty or albums.get(0) throws
     * IndexOutOfBoundsException.
     */
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
        albumAdapter = new HomeSpinnerAdapter(context, albums);
        albumPopup.setAdapter(albumAdapter);
        albumPopup.setAnchorView(findViewById(R.id.anchor_view));
        albumPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showAlbumPopup(false);
            }
        });
        albumPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, int position, final long id) {
                onAlbumSelected(position);
            }
        });
        onAlbumSelected(0);
    }
    /**
     * Marks the row selected and closes the popup before relabelling the All tab: the localized
     * all label when album.isAll() is true, otherwise the album's display name.
     */
    private void onAlbumSelected(int position) {
        albumAdapter.setSelectedIndex(position);
        albumAdapter.notifyDataSetChanged();
        showAlbumPopup(false);

        Album album = albums.get(position);
        Button tabBtn = (Button) findViewById(R.id.all_button);
        if(album.isAll()) {
            tabBtn.setText((LocalizationUtil.getLocalizedResource(R.string.home_label_all)));
        }else {
            // DisplayNameにテキストを上書きする
            tabBtn.setText(album.getDisplayName(context));
        }
        LOG.i("onAlbumSelected" + tabBtn.getText());
        if(callback != null) callback.onAlbumSelected(album);
    }

    /**
     * Runs the same path as tapping a row, including the callback; position must be 0, 1 or 2.
     */
    public void setEdited(int position) {
        onEditedSelected(position);
    }

    private void onEditedSelected(int position) {
        editedAdapter.setSelectedIndex(position);
        editedAdapter.notifyDataSetChanged();
        showEditedPopup(false);
        HomeEditedType type = editedAdapter.getItem(position);

        if(callback != null) callback.onEditedSelected(type);

    }

    private void startAnimation(int newIndex, int oldIndex) {
        // インジケーター移動アニメーション開始
        if(newIndex == 0 && (!LocalizationUtil.socialHidden())) {
            startMoveAnimation(R.id.social_button);
        } else if(newIndex == 1) {
            startMoveAnimation(R.id.all_button);
        } else if (newIndex == 2) {
            startMoveAnimation(R.id.edited_button);
        }
        // インジケーター変色アニメーション開始
        int oldStartColor = startColorForIndex(oldIndex);
        int oldEndColor = endColorForIndex(oldIndex);
        int newStartColor = startColorForIndex(newIndex);
        int newEndColor = endColorForIndex(newIndex);
        startGradientAnimation(oldStartColor, oldEndColor, newStartColor, newEndColor);
    }
    private int startColorForIndex(int index) {
        if(index == 0) return Color.parseColor("#283493");
        else if (index == 1) return Color.parseColor("#9046c8");
        else return Color.parseColor("#9a3f7e");
    }
    private int endColorForIndex(int index) {
        if(index == 0) return Color.parseColor("#9046c8");
        else if (index == 1) return Color.parseColor("#9a3f7e");
        else return Color.parseColor("#3ee1e1");
    }

    /**
     * Pins both horizontal edges of the indicator to the target view, so it takes that view's
     * position and width. beginDelayedTransition must run before applyTo: it records the current
     * layout, and the constraint change then animates linearly over 250 ms instead of jumping.
     */
    private void startMoveAnimation(int id) {
        // インジケーターの移動アニメーション
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.tab_button_layout);
        View indicator = (View) findViewById(R.id.indicator);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(indicator.getId(), ConstraintSet.LEFT, id, ConstraintSet.LEFT, 0);
        constraintSet.connect(indicator.getId(), ConstraintSet.RIGHT, id, ConstraintSet.RIGHT, 0);
        AutoTransition transition = new AutoTransition();
        transition.setDuration(250);
        transition.setInterpolator(new LinearInterpolator());
        TransitionManager.beginDelayedTransition(layout, transition); // アニメーション開始の記述
        constraintSet.applyTo(layout);
    }
    /**
     * Anchors the edited button's left edge to the all button's left edge, sliding it into the all
     * tab's place while its popup is open; startMoveEditedToOriginal reconnects it to the all
     * button's right edge.
     */
    private void startMoveEditedToCenter() {
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.tab_button_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(R.id.edited_button, ConstraintSet.LEFT, R.id.all_button, ConstraintSet.LEFT, 0);
        AutoTransition transition = new AutoTransition();
        transition.setDuration(250);
        transition.setInterpolator(new LinearInterpolator());
        TransitionManager.beginDelayedTransition(layout, transition); // アニメーション開始の記述
        constraintSet.applyTo(layout);
    }
    private void startMoveEditedToOriginal() {
        ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.tab_button_layout);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        constraintSet.connect(R.id.edited_button, ConstraintSet.LEFT, R.id.all_button, ConstraintSet.RIGHT, 0);
        AutoTransition transition = new AutoTransition();
        transition.setDuration(250);
        transition.setInterpolator(new LinearInterpolator());
        TransitionManager.beginDelayedTransition(layout, transition); // アニメーション開始の記述
        constraintSet.applyTo(layout);
    }
    /**
     * Animates a fraction from 0 to 1 over 250 ms and on each frame blends both gradient stops
     * with ArgbEvaluator, e.g. at 0.5 each stop is halfway between its old and new colour. The
     * indicator's background must be a GradientDrawable or the cast throws ClassCastException.
     */
    private void startGradientAnimation(final int oldStartColor, final int oldEndColor, final int newStartColor, final int newEndColor) {
        final ArgbEvaluator evaluator = new ArgbEvaluator();
        View indicator = (View) findViewById(R.id.indicator);

        final GradientDrawable gradient = (GradientDrawable) indicator.getBackground();
        ValueAnimator animator = TimeAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(250);
        animator.setRepeatCount(0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float fraction = valueAnimator.getAnimatedFraction();
                int startColor = (int) evaluator.evaluate(fraction,  oldStartColor, newStartColor);
                int endColor  = (int) evaluator.evaluate(fraction, oldEndColor, newEndColor);
                int colors[] = new int[]{startColor, endColor};
                gradient.setColors(colors);
            }
        });
        animator.start();
    }
    /**
     * fillAfter keeps the final alpha after the 250 ms animation; without it the view would return
     * to full opacity.
     */
    private void fadeInAnimation(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(250);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }
    /**
     * Same as fadeInAnimation in reverse; the view stays transparent until fadeInAnimation runs on
     * it.
     */
    private void fadeOutAnimation(View view) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(250);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    /**
     * Reads a boolean from private shared preferences and, when it is true and the social tab
     * exists, puts a badge icon on the social button's left; a false value leaves its drawables
     * unchanged.
     */
    public void setNewBadgeForSocial() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        boolean flg = sharedPreferences.getBoolean("socialNotificationKey", false);
        if(flg && (!LocalizationUtil.socialHidden())) {
            ((Button) findViewById(R.id.social_button)).setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icons_head_badge_a, 0, 0, 0);
        }
    }

}
