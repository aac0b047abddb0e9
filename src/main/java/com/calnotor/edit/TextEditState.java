/*
 * Runs the text-stamp editing screen. It inflates a menu with font, color, check and fold buttons
 * and swaps a tool panel (blank, font or color picker) into a container. It moves a text object on
 * the decoration view between typing (input mode), editable, and fixed as a TextStamp on the
 * activity. One shared instance holds weak references to the buttons, the tool container and the
 * toolbar menu, so onCreateView and onCreateOptionsMenu must run before the click and callback
 * handlers can reach them. Stamps fixed in a session collect in mDecorStack and deleted older
 * stamps in mRemoveDecorStack; onBackClicked passes both to the Editor and switches to
 * StampTextSelectState.
 */
package com.calnotor.edit;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.activity.MenuBarHideable;
import com.calnotor.model.Stamp;
import com.calnotor.model.TextStamp;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.ToolBarUtil;
import com.calnotor.view.DecorationView;
import com.calnotor.view.RepeatableToast;
import com.calnotor.view.TextDecorationView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Stack;

public class TextEditState implements EditState,EditState.ObjectTappable,ToolStateContext,
        TextDecorationView.OnInputModeListener,RepeatableToast.OnCancelListener,DecorationView.DecorationViewListener{
	/**
	 * Positions in this array are the indices used throughout; mEditMenuButtonRefArray is filled
	 * in the same order, so check and fold must remain the last two entries.
	 */
	private static int[] sButtonResIdArray = {
			R.id.font_btn, R.id.color_btn, R.id.check_btn, R.id.fold_btn
	};
	
	private static final int IDX_FONT = 0;
	private static final int IDX_COLOR = 1;
	/**
	 * Derived from the length: with four ids IDX_CHECK is 2 and IDX_FOLD is 3, while IDX_FONT and
	 * IDX_COLOR are fixed at 0 and 1.
	 */
	private static final int IDX_CHECK = sButtonResIdArray.length - 2;
	private static final int IDX_FOLD = sButtonResIdArray.length - 1;

	/**
	 * Created once and shared, so every field below outlives a single screen; onCreateView resets
	 * the stacks, fold flag and previous tool for each new session.
	 */
	private static TextEditState sSingleton = new TextEditState();
	
	private final boolean USE_GL_STAMP = true;

	private final boolean USE_VIBRATION = true;
	/**
	 * Menu, buttons and container belong to the activity and are held weakly by the shared
	 * instance, so get() returns null once they are collected.
	 */
	private WeakReference<Menu> mToolbarMenuRef;
	private ToolState mToolState;
	/**
	 * One slot per entry of sButtonResIdArray; onCreateView stores a reference in every slot, even
	 * for a button it could not find.
	 */
	private WeakReference<ImageButton>[] mEditMenuButtonRefArray
		= new WeakReference[sButtonResIdArray.length];
	private WeakReference<ViewGroup> mTextToolContainerRef;
	
	/**
	 * Stamps fixed during this session, in order. longTapped takes a stamp out of here instead of
	 * recording a removal when it was added in this session.
	 */
	private Stack<Stamp> mDecorStack = new Stack<Stamp>();
	/**
	 * Stamps from before this session that the user deleted with a long tap; together with
	 * mDecorStack this is what onBackClicked hands to the Editor.
	 */
	private Stack<Stamp> mRemoveDecorStack = new Stack<Stamp>();
	/**
	 * Copied from the activity in onCreateView; an add tap is refused with a toast once
	 * getStampCount() reaches this value, e.g. 10 of 10.
	 */
	private int mStampCountMax;
	
	/**
	 * Toast currently shown, or null. While it is set, an outside tap only dismisses it, and a new
	 * limit toast replaces it with a delay.
	 */
	private RepeatableToast mToast;
	/**
	 * True while the tool panel is collapsed; it decides whether a fold tap opens or closes the
	 * panel and which arrow the fold button shows.
	 */
	private boolean mIsFold = true;
	/**
	 * Class of the tool last opened with the font or color button. Fold-open recreates it through
	 * its static getInstance; BlankToolState means there is nothing to reopen.
	 */
	private Class<? extends ToolState> mPrevToolSateClass = BlankToolState.class;
	/**
	 * Close icon added to the edit toolbar while a new text is being typed; tapping it discards
	 * the object through closeInputMode.
	 */
	ImageView mCloseImageView;

	public static TextEditState getInstance() {
		return sSingleton;
	}

	@Override
	public void init() {
	}

	/**
	 * Protected so the class can be extended; several methods compare getClass() to
	 * TextEditState.class and skip gesture, decor, orientation and state-switch steps for
	 * subclasses.
	 */
	protected TextEditState() {
	}

	/**
	 * Builds the text menu into parent, wires its buttons, sets up the toolbar and close icon,
	 * resets session state and locks the screen to portrait. Returns the result of inflate, or
	 * null when the activity or inflater is missing.
	 */
	@Override
	public View onCreateView(final StateContext stateContext, ViewGroup parent) {
		View ret = null;
		EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
		if (activity != null) {
			mStampCountMax = activity.getStampCountMax();
			activity.setDetectionLongTapResetFilterEnable(false);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				if (parent != null) {
					// Empties the host so only this menu sits in it, and lets its height follow
					// the inflated content.
					parent.removeAllViews();
					parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				// Inflating with a non-null root attaches the layout to parent and returns parent
				// itself, so ret is the host group in that case.
				ret = inflater.inflate(R.layout.edit_effect_menu_text, parent);

				if (ret != null)
				{
					// A single listener routes every button and the add area into onViewClicked,
					// which dispatches on the view id.
					final View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							TextEditState.this.onViewClicked(stateContext, view);
						}
					};

					for (int i = 0; i < sButtonResIdArray.length; i++) {
						View button = ret.findViewById(sButtonResIdArray[i]);
						if (button != null)
							button.setOnClickListener(clickListener);
						// A slot is filled even when findViewById returned null, so later get()
						// calls yield null rather than the slot itself being null.
						mEditMenuButtonRefArray[i] = new WeakReference(button);
					}

					mTextToolContainerRef = new WeakReference<ViewGroup>(
							(ViewGroup) ret.findViewById(R.id.text_tool_container));

					RelativeLayout addArea = (RelativeLayout) ret.findViewById(R.id.add_area);
					if (addArea != null)
						addArea.setOnClickListener(clickListener);

					// setToolState fills the tool container and finds the activity through
					// mTextToolContainerRef, so it must follow the assignment above; it does
					// nothing when the tool state is already blank.
					setToolState(BlankToolState.getInstance());
					if (this.getClass() == TextEditState.class) activity.setDecorEnabled(true);

					LinearLayout menu_layout = (LinearLayout)activity.findViewById(R.id.menu_layout);
					if (menu_layout != null) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(activity.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
						menu_layout.setLayoutParams(lp);
					}
				}
			}
			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
			Toolbar toolbarLight = (Toolbar) activity.findViewById(R.id.edit_tool_bar_light);
			if (toolbar != null) {
				activity.setSupportActionBar(toolbar);
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
				ToolBarUtil.initTitleBar(activity);
			}
			toolbarLight.setVisibility(View.GONE);

			TextView editToolBarTitle = (TextView)activity.findViewById(R.id.edit_tool_bar_title);
			if (editToolBarTitle != null)
			{
				editToolBarTitle.setVisibility(View.VISIBLE);
				editToolBarTitle.setText(LocalizationUtil.getLocalizedResource(R.string.text_enter));
				editToolBarTitle.setTextColor(activity.getResources().getColor(R.color.edit_detail_bar_text));
			}

			// A fresh icon is made on each entry because onBackClicked removes it from the toolbar
			// and clears the field.
			mCloseImageView = new ImageView(activity.getApplicationContext());
			mCloseImageView.setImageResource(R.mipmap.btn_close_white_normal);
			mCloseImageView.setPadding(-50,0,0,0);
			mCloseImageView.setVisibility(View.GONE);

			toolbar.addView(mCloseImageView);
			mCloseImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeInputMode(stateContext,v);
				}
			});

			TextView arrow = (TextView) activity.findViewById(R.id.next_text);
			if (arrow != null)
				arrow.setVisibility(View.INVISIBLE);

			// The shared instance carries state from the last session, so both stacks are emptied
			// here; font becomes the tool that fold-open reopens first, and the panel counts as
			// open.
			mDecorStack.clear();
			mRemoveDecorStack.clear();
			mPrevToolSateClass = FontToolState.class;
			mIsFold = false;
			// With enabled false the font and color buttons are disabled, check stays enabled and
			// the fold button shows the hide arrow.
			changeButtonState(activity, false, false);
			ToolBarUtil.hideTitleBar(activity);
		}

		// The current orientation is saved before locking portrait; onBackClicked restores it with
		// returnRequestedOrientation.
		activity.saveRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		TextDecorationView decorationView = (TextDecorationView)this.getDecorationView();
		if (decorationView != null) decorationView.setOnInputModeListener(this);
		return ret;
	}

	/**
	 * Handles the fix item: leaves input mode, turns the typed text into a TextStamp through
	 * makeDecor and keeps it editable with the font panel open. Returns false in every path.
	 */
	@Override
	public boolean onMenuItemClicked(StateContext stateContext, MenuItem item)
	{
		final int id = item.getItemId();

		if(id == R.id.edit_menu_fix){
			TextDecorationView decorationView = (TextDecorationView) this.getDecorationView();
			decorationView.setInputMode(false);
			decorationView.setObjectVisible(true,true);
			EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
			activity.stopFling();
			OpenGLRenderer renderer = activity.getOpenGLRenderer();
			// makeDecor puts the stamp back on the decoration view as the editable object; nothing
			// is added to the activity or mDecorStack until the object is fixed.
			this.makeDecor(activity,decorationView);
			decorationView.setOpenGLRenderer(renderer);

			activity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.add_area).setVisibility(View.VISIBLE);

			this.setToolState(FontToolState.getInstance());
			mPrevToolSateClass = FontToolState.class;
			mIsFold = false;
			changeButtonState(activity, true, false);
			// Fix is disabled again after use; a new add tap or entering input mode enables it.
			setFixEnabled(false);
			mCloseImageView.setVisibility(View.GONE);
			ToolBarUtil.hideTitleBar(activity);
			if (!activity.isShowMenuBar()) activity.showMenuBar(null);
		}

		return false;
	}

	/**
	 * Commits the editable object, restores gestures and orientation, gives the session's stamps
	 * to the Editor and moves to StampTextSelectState. Returns true.
	 */
	@Override
	public boolean onBackClicked(StateContext stateContext, MenuItem item) {
		EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
		if (activity != null) {
			activity.setDetectionLongTapResetFilterEnable(true);
			TextDecorationView decorationView = (TextDecorationView) this.getDecorationView();
			if (decorationView != null && decorationView.isObjectEditable()) {
				if (decorationView.isInputMode()) {
					decorationView.setInputMode(false);
					decorationView.setObjectVisible(true, false);
					// Empty input skips makeBitmap, so unless the object already has a bitmap it
					// is cancelled below rather than fixed.
					if (!decorationView.getInputString().isEmpty())
						decorationView.makeBitmap();
				}

				// An object with a bitmap becomes a stamp on the activity and is pushed onto
				// mDecorStack; one without is discarded.
				if (decorationView.getBitmap() != null)
					this.fixDecor(activity, decorationView);
				else
					decorationView.cancelObject();
			}

			if (this.getClass() == TextEditState.class) {
				activity.setGestureEnabled(true);
				activity.setDecorEnabled(false);
			}

			Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
			toolbar.removeView(mCloseImageView);
		}
		if (this.getClass() == TextEditState.class){
			activity.returnRequestedOrientation();
			// The Editor is only called when something changed: adding one text gives mDecorStack
			// one entry and triggers setDecor, while adding then deleting the same text leaves
			// both stacks empty.
			if(!mDecorStack.empty() || !mRemoveDecorStack.empty()) {
				Editor.getEditor().setDecor(mDecorStack,mRemoveDecorStack);
			}
			stateContext.setState(StampTextSelectState.getInstance());
		}
		if(mToast != null){
			mToast.cancel();
			mToast = null;
		}

		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.edit_tool_bar);
		toolbar.removeView(mCloseImageView);
		mCloseImageView = null;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
		// Fix is disabled whenever the menu is prepared; the add area and input mode enable it
		// later through mToolbarMenuRef.
		this.setFixEnabled(menu,false);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
		menu.clear();
		MenuInflater menuInflater = stateContext.getActivity().getMenuInflater();
		menuInflater.inflate(R.menu.menu_edit_text, menu);
		// Kept so setFixEnabled and the check button can reach the menu outside menu callbacks.
		mToolbarMenuRef = new WeakReference<Menu>(menu);

		return true;
	}

	/**
	 * Dispatches taps from the menu buttons and add area; each branch updates the tool state,
	 * mIsFold and the button states together.
	 */
	@Override
	public void onViewClicked(final StateContext stateContext, View view) {
		// Disabled views are ignored, so font and color taps do nothing after changeButtonState
		// disabled them; onHeightChanged calls this directly, so the guard applies there too.
		if (!view.isEnabled()) return;

		EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
		TextDecorationView decorationView = (TextDecorationView) this.getDecorationView();
		switch (view.getId()) {
			case R.id.font_btn:
				FAUtil.sendEvent("pic_textfont");
				// Leaving input mode first hides the keyboard-driven typing state before the font
				// panel takes the container.
				if (decorationView != null && decorationView.isObjectEditable()) {
					if (decorationView.isInputMode()) {
						decorationView.setInputMode(false);
						decorationView.setObjectVisible(true,true);
					}

					this.setToolState(FontToolState.getInstance());
					mPrevToolSateClass = FontToolState.class;
					mIsFold = false;
					changeButtonState(activity, true, false);
				}
				break;
			case R.id.color_btn:
				FAUtil.sendEvent("pic_textcolor");
				if (decorationView != null && decorationView.isObjectEditable()) {
					if (decorationView.isInputMode()) {
						decorationView.setInputMode(false);
						decorationView.setObjectVisible(true,true);
					}

					this.setToolState(PickerToolState.getInstance());
					mPrevToolSateClass = PickerToolState.class;
					mIsFold = false;
					changeButtonState(activity, true, false);
				}
				break;
			case R.id.check_btn: {
				// The check button reuses the back path, passing the home item looked up in the
				// stored menu.
				Menu menu = mToolbarMenuRef.get();
				this.onBackClicked(stateContext, menu.findItem(R.id.home));
				break;
			}
			case R.id.fold_btn:
				// Opening reopens the last tool; when it is BlankToolState nothing happens and the
				// panel stays folded.
				if (mIsFold) { // open
					if (decorationView != null && decorationView.isObjectEditable()) {
						if (mPrevToolSateClass != BlankToolState.class) {
							if (decorationView.isInputMode()) {
								decorationView.setInputMode(false);
								decorationView.setObjectVisible(true,true);
							}
							try {
								// A null parameter-type array looks up a public no-argument
								// getInstance, invoked with a null target because it is static; if
								// any step throws, the exception is printed and mIsFold stays
								// true.
								Method method = mPrevToolSateClass.getMethod("getInstance", (Class<?>[]) null);
								ToolState state = (ToolState) method.invoke((java.lang.Object) null, (Object[]) null);
								this.setToolState(state);

								mIsFold = false;
								changeButtonState(activity, true, false);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					} else {
						// With no editable object there is no tool to reopen, so opening only
						// shows the add area.
						activity.findViewById(R.id.add_area).setVisibility(View.VISIBLE);

						mIsFold = false;
						changeButtonState(activity, true, false);
					}
				} else { // close
					if (decorationView.isInputMode()) {
						decorationView.setInputMode(false);
						decorationView.setObjectVisible(true,true);
					}

					// setToolState with the blank tool makes the add area visible, so hiding it
					// has to come afterwards.
					this.setToolState(BlankToolState.getInstance());
					activity.findViewById(R.id.add_area).setVisibility(View.GONE);

					mIsFold = true;
					changeButtonState(activity, true, true);
				}
				break;
			case R.id.add_btn:
			case R.id.add_area:
				if(decorationView != null) {
					// スタンプ数の上限チェック
					if(activity.getStampCount() >= mStampCountMax){
						// len is passed to show: 0 for a first toast, 200 when an existing toast
						// is cancelled and replaced.
						int len = 200;
						if(mToast != null) {
							mToast.cancel();
						}else{
							len = 0;
						}
						// The limit is inserted into the message, e.g. a limit of 10 shows 10.
						mToast = RepeatableToast.makeText(activity,activity.getResources().getString(LocalizationUtil.getLocalizedResource(R.string.edit_stamp_max_exceed),mStampCountMax),Toast.LENGTH_SHORT);
						mToast.setGravity(Gravity.CENTER, 0, 0);
						mToast.setOnCancelListener(this);
						mToast.show(len);
						break;
					}

					// The previous editable object is committed or discarded the same way as in
					// onBackClicked before a new one is created.
					if(decorationView.isObjectEditable()){
						if(decorationView.isInputMode()) {
							decorationView.setInputMode(false);
							decorationView.setObjectVisible(true,false);
							if (!decorationView.getInputString().isEmpty())
								decorationView.makeBitmap();
						}

						if(decorationView.getBitmap() != null)
							this.fixDecor(activity, decorationView);
						else
							decorationView.cancelObject();
					}

					// Adds a new empty TextStamp as the editable object and enables fix; this
					// listener receives its delete tap through onClickEditDelete.
					decorationView.addObject(new TextStamp());
					decorationView.invalidate();
					decorationView.setDecorationViewListener(this);
					setFixEnabled(true);
					if(this.getClass() == TextEditState.class) activity.setGestureEnabled(false);

					// Blank tool makes the add area visible, so it is hidden on the following
					// lines; the close icon then offers a way to discard the new text.
					this.setToolState(BlankToolState.getInstance());
					activity.findViewById(R.id.toolbar).setVisibility(View.GONE);
					activity.findViewById(R.id.add_area).setVisibility(View.GONE);

					mIsFold = false;
					changeButtonState(activity, true, false);
					mCloseImageView.setVisibility(View.VISIBLE);
					if (!ToolBarUtil.isShowing(activity)) {
						ToolBarUtil.showTitleBar(activity);
					}
					updateCheckButtonState();
				}
				break;
		}
	}

	/**
	 * Only acts while the blank tool is shown: the container takes the negated height, so a height
	 * of -300 gives it 300, and a return to 0 with a positive delta acts like a check tap.
	 */
	@Override
	public void onHeightChanged(StateContext stateContext, int height, int delta) {
		if (this.getToolState() == BlankToolState.getInstance()) {
			if (delta != 0) {
				WeakReference<ViewGroup> containerRef = mTextToolContainerRef;
				if (containerRef != null) {
					ViewGroup container = containerRef.get();
					if (container != null) {
						ViewGroup.LayoutParams lp = container.getLayoutParams();
						lp.height = -height;
						container.setLayoutParams(lp);
					}
				}
			}
			// When the height comes back to 0 and the panel is open, the check button is clicked
			// through onViewClicked, which runs onBackClicked.
			if (height == 0 && delta > 0) {
				if (!mIsFold) {
					View check = mEditMenuButtonRefArray[IDX_CHECK].get();
					if (check != null)
						onViewClicked(stateContext, check);
				}
			}
		}
	}

	/**
	 * These three overloads step from the stored menu to the fix item, stopping quietly at any
	 * null.
	 */
	private void setFixEnabled(boolean enabled) {
		WeakReference<Menu> menuRef = mToolbarMenuRef;
		if (menuRef != null) {
			Menu menu = menuRef.get();
			this.setFixEnabled(menu, enabled);
		}
	}

	private void setFixEnabled(Menu menu,boolean enabled){
		if(menu != null) {
			MenuItem item = menu.findItem(R.id.edit_menu_fix);
			if(item !=null) this.setFixEnabled(item,enabled);
		}
	}

	private void setFixEnabled(MenuItem item, boolean enabled) {
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	/**
	 * Discards the new object instead of fixing it, re-enables gestures and restores the toolbar,
	 * add area and menu bar; the state itself is not left.
	 */
	private void closeInputMode(StateContext stateContext, View view) {
		EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
		mCloseImageView.setVisibility(View.GONE);
		TextDecorationView decorationView = (TextDecorationView) this.getDecorationView();
		if (decorationView != null){
			decorationView.cancelObject();
			decorationView.setInputMode(false);
		}
		setFixEnabled(false);
		activity.setGestureEnabled(true);
		// Blank tool shows the add area and hides the tool panel contents; button states are reset
		// with font and color disabled.
		this.setToolState(BlankToolState.getInstance());
		mIsFold = false;
		changeButtonState(activity, false, false);
		activity.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
		activity.findViewById(R.id.add_area).setVisibility(View.VISIBLE);
		ToolBarUtil.hideTitleBar(activity);
		if (!activity.isShowMenuBar()) activity.showMenuBar(null);
		return;
	}

	public void onExit(StateContext stateContext) {
	}

	@Override
	public GestureDetector.OnGestureListener getOnGestureListener(StateContext stateContext) {
		return null;
	}

	@Override
	public ToolState getToolState() {
		return mToolState;
	}

	/**
	 * Acts only when the tool actually changes: marks the font or color button as selected, lets
	 * the new tool build its view into the container, and shows the add area only for the blank
	 * tool.
	 */
	@Override
	public void setToolState(ToolState toolState) {
		if (mToolState != toolState) {
			mToolState = toolState;

			ImageButton fontButton = mEditMenuButtonRefArray[IDX_FONT].get();
			ImageButton colorButton = mEditMenuButtonRefArray[IDX_COLOR].get();

			boolean fontSelected = false;
			boolean colorSelected = false;

			if (mToolState instanceof FontToolState)
				fontSelected = true;
			else if(mToolState instanceof PickerToolState)
				colorSelected = true;

			if (fontButton != null)
				fontButton.setSelected(fontSelected);
			if (colorButton != null)
				colorButton.setSelected(colorSelected);

			WeakReference<ViewGroup> containerRef = mTextToolContainerRef;
			if (containerRef != null) {
				ViewGroup container = containerRef.get();
				// This instance is passed as the ToolStateContext the tool works with.
				this.getToolState().onCreateView(this, container);
			}
			EditMainActivity2 activity = (EditMainActivity2)this.getActivity();
			if(mToolState == BlankToolState.getInstance())
				activity.findViewById(R.id.add_area).setVisibility(View.VISIBLE);
			else
				activity.findViewById(R.id.add_area).setVisibility(View.GONE);
		}
	}

	/**
	 * Derives the activity from the tool container's context; returns null when the container
	 * reference is unset or collected, or when the context is not an Activity. getDecorationView
	 * depends on this.
	 */
	public Activity getActivity() {
		WeakReference<ViewGroup> containerRef = mTextToolContainerRef;
		if (containerRef != null) {
			ViewGroup container = containerRef.get();
			if (container != null) {
				Context context = container.getContext();
				if (context instanceof Activity)
					return (Activity) context;
				else
					return null;
			} else
				return null;
		} else
			return null;
	}

	@Override
	public DecorationView getDecorationView() {
		// Looked up on each call, so it follows whatever view the current activity holds.
		return (DecorationView)getActivity().findViewById(R.id.sphere_main_text);
	}

	/**
	 * Entering input mode switches to the blank tool with the panel open and buttons enabled;
	 * leaving it while the blank tool is shown marks the panel folded and shows the open arrow.
	 */
	@Override
	public void onInputModeChanged(TextDecorationView view, boolean inputMode) {
		if(view.getContext() instanceof EditMainActivity2) {
			if(inputMode) {
				setToolState(BlankToolState.getInstance());
				EditMainActivity2 activity = (EditMainActivity2) getActivity();
				mIsFold = false;
				changeButtonState(activity, true, false);
			} else if(getToolState() == BlankToolState.getInstance()){
				EditMainActivity2 activity = (EditMainActivity2) getActivity();
				mIsFold = true;
				changeButtonState(activity, true, true);
			}
		}
		return;
	}

	/**
	 * A tap with a toast showing only dismisses the toast. Otherwise an editable object with a
	 * bitmap and text, not in input mode, is fixed as a stamp, returning early; a tap on a Stamp
	 * shows a hint toast. Returns true in every path.
	 */
	@Override
	public boolean onOutsideSingleTapped(MotionEvent me, Object object) {
		EditMainActivity2 activity = (EditMainActivity2)getActivity();
		if(activity != null){
			if(mToast != null){
				mToast.cancel();
				mToast = null;
			}else {
				TextDecorationView decorationView = (TextDecorationView) this.getDecorationView();
				if (decorationView != null && decorationView.isObjectEditable()) {
					if (decorationView.getBitmap() != null) {
						if (!decorationView.isInputMode() && decorationView.isInputText()) {
							this.fixDecor(activity, decorationView);
							setFixEnabled(false);
							if (this.getClass() == TextEditState.class)
								activity.setGestureEnabled(true);
							this.setToolState(BlankToolState.getInstance());
							mIsFold = false;
							changeButtonState(activity, false, false);
							return true;
						}
					}
				}
				if (object instanceof Stamp) {
					mToast = RepeatableToast.makeText(activity, LocalizationUtil.getLocalizedResource(R.string.str_251_delete_stamp_text_longtap), Toast.LENGTH_SHORT);
					mToast.setOnCancelListener(this);
					mToast.show();
				}
			}
		}
		return true;
	}

	/**
	 * Before input mode starts, hides the menu bar, shows the close icon and title bar and enables
	 * fix, then disables gestures. Returns true in every case.
	 */
	@Override
	public boolean onPreInputModeChanged(TextDecorationView view, boolean inputMode) {
		if(inputMode){
			EditMainActivity2 activity = (EditMainActivity2)getActivity();
			if(activity instanceof MenuBarHideable){
				if(activity.isShowMenuBar()) activity.hideMenuBar(null);
				mCloseImageView.setVisibility(View.VISIBLE);
				setFixEnabled(true);
				if (!ToolBarUtil.isShowing(activity)) ToolBarUtil.showTitleBar(activity);
			}
			activity.setGestureEnabled(false);
		}
		return true;
	}

	@Override
	public void onInputTextChanged(TextDecorationView view, String text) {
		return;
	}

	/**
	 * Fixes the editable object as a TextStamp placed at the centre of its rect relative to the
	 * view size at scale 1.0, e.g. rect (100,200)-(300,260) gives (200,230). Adds it to the
	 * activity and mDecorStack; the Editor is marked edited even when fixObject returns null.
	 */
	private void fixDecor(EditMainActivity2 activity,DecorationView decorationView) {
		double angle = decorationView.getAngle();
		Rect rect = decorationView.getRect();
		TextStamp textStamp = (TextStamp)decorationView.fixObject();
		Editor editor = Editor.getEditor();
		editor.setEdited(true);
		if(textStamp != null){
			textStamp.setRect(rect);
			textStamp.setWidthPerScale(decorationView.getObjectWidth());
			textStamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
			textStamp.setRotateAngleInEditView(angle);
			textStamp.setScaleInEditView(1.0);

			activity.addStamp(textStamp);
			mDecorStack.add(textStamp);

			FAUtil.sendEvent("pic_text_attach");
		}
		updateCheckButtonState();
	}

	/**
	 * Unlike fixDecor, nothing goes to the activity or mDecorStack; the stamp is configured, given
	 * a base angle from getStampScaleRad using its rect and the window size, and added back as the
	 * editable object.
	 */
	private void makeDecor(EditMainActivity2 activity, DecorationView decorationView) {
		double angle = decorationView.getAngle();
		Rect rect = decorationView.getRect();
		TextStamp textStamp = (TextStamp)decorationView.setObject();
		FAUtil.sendEvent("pic_text_add");
		if(textStamp!=null){
			double stampScaleRad = activity.getStampScaleRad(rect.width(),rect.height(),activity.getWindow().getDecorView().getWidth(),activity.getWindow().getDecorView().getHeight());
			textStamp.setRect(rect);
			textStamp.setWidthPerScale(decorationView.getObjectWidth());
			textStamp.setPositionInEditView(rect.centerX(), rect.centerY(), decorationView.getWidth(), decorationView.getHeight());
			textStamp.setRotateAngleInEditView(angle);
			textStamp.setScaleInEditView(1.0);
			textStamp.setBaseAngleRad(stampScaleRad);
		}
		decorationView.addObject(textStamp);
	}
	/**
	 * Sets each menu button's enabled state, gives the fold button the arrow for
	 * incrementDirection, and finally lets updateCheckButtonState decide the check button.
	 */
	private void changeButtonState(EditMainActivity2 activity, boolean enabled, boolean incrementDirection) {
		for (int i = 0; i < mEditMenuButtonRefArray.length; i++) {
			View view = mEditMenuButtonRefArray[i].get();
			if (view != null) {
				if (i == IDX_CHECK) { // 操作状態に応じて次へは常時押せる
					boolean nextEnabled = true;
					view.setEnabled(nextEnabled);
					// enabled is overwritten to true here; since check is index 2 and only fold
					// follows, which ignores enabled, font and color still get the caller's value.
					enabled = nextEnabled;
					view.setEnabled(enabled);
				} else if(i == IDX_FOLD){
					// true shows the open arrow for a folded panel and false the hide arrow; fold
					// stays enabled in either case.
					int idx = incrementDirection ? R.drawable.selector_btn_text_arrow_show : R.drawable.selector_btn_text_arrow_hide;
					((ImageView)view).setImageResource(idx);
					((ImageView)view).setEnabled(true);
				} else {
					view.setEnabled(enabled);
				}
			}
		}
		updateCheckButtonState();
	}

	/**
	 * Confirms, then removes the stamp from the activity. A stamp fixed in this session is dropped
	 * from mDecorStack so the Editor never sees it; an older one is recorded in mRemoveDecorStack.
	 */
	@Override public void longTapped(StateContext stateContext, final Object object) {
		if (object instanceof Stamp) {
			final Activity activity = stateContext.getActivity(); 
			if (activity instanceof EditMainActivity2) {
				final EditMainActivity2 activity2 = (EditMainActivity2) activity; 
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
				dialog.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item));
				dialog.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity2.removeStamp((Stamp)object);
						String process = object instanceof TextStamp ? "pic_text_delete" : "stamp_remove";
						FAUtil.sendEvent(process);
						if(mDecorStack.contains(object))mDecorStack.remove(object);
						else mRemoveDecorStack.add((Stamp)object);
					}
				});
				dialog.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			}
		}
	}

	/**
	 * Clearing the reference means the next limit toast shows with no delay and outside taps no
	 * longer just dismiss a toast.
	 */
	@Override
	public void onCancelToast(Toast toast) {
		if(mToast !=  null) mToast = null;
	}

	/**
	 * After confirmation, vibrates for 50 ms when the device has a vibrator and cancels the
	 * editable object. It was never fixed, so neither stack changes; font and color are disabled
	 * and the fold arrow follows the current mIsFold.
	 */
	@Override
	public void onClickEditDelete(View view,Object object) {

		final Activity activity = getActivity();
		if(activity instanceof EditMainActivity2){
			final TextDecorationView decorationView = (TextDecorationView) getDecorationView();
			if(decorationView.isObjectEditable()) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
				dialog.setMessage(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog__delete_item));
				dialog.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(USE_VIBRATION) {
							Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
							if (vibrator.hasVibrator())
								vibrator.vibrate(50);
						}
						FAUtil.sendEvent("pic_text_delete");
						decorationView.cancelObject();
						setFixEnabled(false);
						((EditMainActivity2) activity).setGestureEnabled(true);
						setToolState(BlankToolState.getInstance());
						changeButtonState((EditMainActivity2) activity, false,mIsFold);
					}
				});
				dialog.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
				AlertDialog alertDialog = dialog.create();
				alertDialog.show();
			}
		}
	}

	/**
	 * テキスト編集中は「次へボタン」を押せないようにする
	 */
	private void updateCheckButtonState() {
		EditMainActivity2 activity = (EditMainActivity2)getActivity();
		if (activity == null) return;
		TextView next_text = (TextView)activity.findViewById(R.id.check_btn_text);
		if (next_text == null) return;
		View next_btn = (View)activity.findViewById(R.id.check_btn);
		if (next_btn == null) return;

		DecorationView decorationView = this.getDecorationView();
		// A missing decoration view counts as not editing, so the check button and its label are
		// enabled.
		boolean isNotEditing = decorationView == null || !decorationView.isObjectEditable();
		if(isNotEditing) {
			next_text.setTextColor(activity.getResources().getColor(R.color.navi_next));
			next_btn.setEnabled(true);
		} else {
			next_text.setTextColor(activity.getResources().getColor(R.color.edit_disable_text));
			next_btn.setEnabled(false);
		}
	}
}
