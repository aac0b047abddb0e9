/*
 * A ScrollView that lets the user pull past the top by a bounded distance, shows a status header
 * while pulling, and calls a refresh listener when a touch pull reaches that bound. Each
 * overScrollBy call damps downward pulls, classifies the position into scrollStatus, and then lets
 * refreshHeader and refresh act on it. refresh may freeze scrolling until the next ACTION_DOWN.
 * Setting the refresh listener wraps this view and a header TextView in a new FrameLayout. After a
 * finger lift, a polling Runnable waits for the position to settle, then snaps any over-scroll
 * back into range using the measured heights.
 */
package com.jalnevo.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnevo.eventlistener.OnOverScrollRefreshListener;
import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;

public class OverScrollableScrollView extends ScrollView {

	public OverScrollableScrollView(Context context) {
		super(context);
		init(context);
	}

	public OverScrollableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public OverScrollableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public interface AlbumThumbTouchEventListener {
	    boolean albumThumbOnTouch(MotionEvent event);
	}

	public interface OnScrollStoppedListener{
		public void onScrollStopped();
	}

	/**
	 * Values for scrollStatus, chosen by refreshScrollStatus. A negative scrollY means the content
	 * is pulled down past the top edge.
	 */
	private static final int SCROLL_STATUS_NORMALY_SCROLLED                    = 0;
	private static final int SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN           = 1;
	private static final int SCROLL_STATUS_OVER_SCROLLED                       = 2;
	private static final int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN = 3;
	private static final int SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT              = 4;
	private static final int SCROLL_SLOW_DOWN_RATIO                            = 2; //over-scroll slow down ratio.
	private static final int ID_SCROLLABLE_HEADER                              = 1; //id of scrollable-header TextView;

	private int                  scrollStatus									   = SCROLL_STATUS_NORMALY_SCROLLED;
	/**
	 * One sixth of the screen height: on a 1920-pixel-tall display this is 320. It is both the
	 * over-scroll clamp and the position that triggers a refresh.
	 */
	private final int            OVER_SCROLLABLE_DISTANCE                      = getResources().getDisplayMetrics().heightPixels / 3 / 2;
	private OnOverScrollRefreshListener
								 onOverScrollRefreshListener                   = null;
	private TextView             header;
	private FrameLayout          parent;
	private boolean              overScrollHeaderIsAvailable                   = false;
	private boolean              alreadyRefreshing                             = false; //stop refresh while refreshing.
	/**
	 * Set to false by refresh and back to true on each ACTION_DOWN.
	 */
	private boolean              scrollable                                    = true;  //enable to scroll.
	private Context              context; 
	private Runnable 			 scrollerTask;
	private int 				 initialPosition;
	private static final int 	 CHECK_INTERVAL  = 50;
	/**
	 * These heights come from the layout listeners, onWindowFocusChanged or the setters, and
	 * getScrollableHeight derives the bottom limit from them.
	 */
	private int 				 viewHeight;
	private int 				 childViewHeight;
	private OnScrollStoppedListener onScrollStoppedListener;
	AlbumThumbTouchEventListener albumThumbTouchEventListener;
	public void setAlbumThumbTouchEventListener(AlbumThumbTouchEventListener albumThumbTouchEventListener) {
	    this.albumThumbTouchEventListener = albumThumbTouchEventListener;
	}

	private boolean              isRefreshEnable                               = true;

	/**
	 * The header is created only if this view already has a parent; without one, refresh still
	 * fires but no header exists.
	 */
	public void setOnOverScrollRefreshListener(OnOverScrollRefreshListener listener){
		this.onOverScrollRefreshListener = listener;
		enableHeader(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The header is hidden after every layout, so it shows again only when refreshHeader sees
		// an over-scrolled status.
		if (header != null) {
			header.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY,
			int scrollX, int scrollY,
			int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean isTouchEvent) {


		// Halves the delta when pulling down while already above the top, or when the delta would
		// carry the position from below the top to above it. Example: deltaY -30 at scrollY -40
		// becomes -15. Integer division truncates, so -1 becomes 0.
		if ((deltaY < 0 && scrollY < 0) || (deltaY < 0 && scrollY > 0 && scrollY + deltaY < 0)){
			deltaY = deltaY / SCROLL_SLOW_DOWN_RATIO;
		}

		refreshScrollStatus(deltaY, scrollY);


		if (header != null){
			refreshHeader(isTouchEvent);
		}
		if (onOverScrollRefreshListener != null){
			refresh(isTouchEvent);
		}
		// While refresh has frozen the view, both deltas are zeroed, so the view holds where the
		// pull stopped.
		if (! scrollable) {
			deltaX = 0;
			deltaY = 0;
		}
		// Replacing the caller's maxOverScrollY makes the base class clamp the pull at
		// OVER_SCROLLABLE_DISTANCE, so scrollY can equal exactly -OVER_SCROLLABLE_DISTANCE.
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, 
				scrollRangeX, scrollRangeY, maxOverScrollX, OVER_SCROLLABLE_DISTANCE, isTouchEvent);
	}

	/**
	 * Branches are tested in order. With a distance of 320: scrollY -320 gives LIMIT; -300 with
	 * deltaY -30 sums to -330, giving LIMIT_ON_NEXT_TURN; -100 with -10 gives OVER_SCROLLED; -10
	 * with +10 sums to 0, giving NOT_SCROLLED_ON_NEXT_TURN; a positive, non-zero sum gives
	 * NORMALY_SCROLLED.
	 */
	private void refreshScrollStatus(int deltaY, int scrollY){
		if (scrollY == -OVER_SCROLLABLE_DISTANCE){
			scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT;
		}else if ((deltaY + scrollY) <= -OVER_SCROLLABLE_DISTANCE){
			scrollStatus = SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN;
		}else if (scrollY < 0 && scrollY != -OVER_SCROLLABLE_DISTANCE && (deltaY + scrollY) != 0){
			scrollStatus = SCROLL_STATUS_OVER_SCROLLED;
		}else if ((deltaY + scrollY) == 0){
			scrollStatus = SCROLL_STATUS_NOT_SCROLLED_ON_NEXT_TURN;
		}else {
			scrollStatus = SCROLL_STATUS_NORMALY_SCROLLED;
		}
	}

	/**
	 * The text changes only during touch events. A non-touch over-scroll keeps the header visible
	 * with its last text. With refresh disabled, the header stays hidden.
	 */
	private void refreshHeader(boolean isTouchEvent){
		if(isRefreshEnable()) {
			if (isTouchEvent && (scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
					|| scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT)) {
				header.setVisibility(View.VISIBLE);
				header.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.over_scrolled_refreshing)));
			} else if (isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED) {
				header.setText(getResources().getString(LocalizationUtil.getLocalizedResource(R.string.over_scrolled)));
				header.setVisibility(View.VISIBLE);
			} else if (scrollStatus == SCROLL_STATUS_OVER_SCROLLED
					   || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT_ON_NEXT_TURN
					   || scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT) {
				header.setVisibility(View.VISIBLE);
			} else {
				header.setVisibility(View.INVISIBLE);
			}
		} else {
			header.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * onRefresh fires once per pull. alreadyRefreshing stays true while touch events keep
	 * reporting the limit, and clears on any other status or non-touch call, so a later pull can
	 * fire again.
	 */
	private void refresh(boolean isTouchEvent){
		if(isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT && ! alreadyRefreshing){
			Log.d("OverScrollableScroll...", "start refresh.");
			alreadyRefreshing = true;
			// Only the freeze depends on isRefreshEnable; onRefresh is called in both cases.
			if(isRefreshEnable()) {
				scrollable = false;
			} else {
				scrollable = true;
			}
			onOverScrollRefreshListener.onRefresh();
		}else if(isTouchEvent && scrollStatus == SCROLL_STATUS_OVER_SCROLLED_TO_LIMIT && alreadyRefreshing){
			alreadyRefreshing = true;
		}else{
			alreadyRefreshing = false;
		}
	}

	/**
	 * With no parent, nothing changes and the flag stays false, so a later call can retry. Once
	 * the wrap succeeds, the flag blocks a second wrap.
	 */
	private void enableHeader(Context context){
		if (overScrollHeaderIsAvailable)
			return;
		Log.d("OverScrollableScroll...", "enabling over scrollable view.");
		ViewGroup parentViewGroup = (ViewGroup)this.getParent();
		if (parentViewGroup != null){
			// The wrapper goes back in at this view's old index, which keeps the sibling order of
			// the original parent.
			int index = parentViewGroup.indexOfChild(this);
			parentViewGroup.removeView(this);

			//make original header
			header = new TextView(context);
			header.setVisibility(View.GONE);
			header.setId(ID_SCROLLABLE_HEADER);
			// Converts 40 dp to pixels, rounded: at density 3.0 this is 120.5, truncated to 120.
			int header_height = (int)(40*getResources().getDisplayMetrics().density + 0.5f);
			header.setGravity(Gravity.CENTER);
			header.setTextColor(this.getResources().getColor(R.color.status_text));

			//set header layout.
			FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			headerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
			headerParams.height = header_height;
			header.setLayoutParams(headerParams);

			//make layout that includes original header and this scroll view.
			parent = new FrameLayout(context);
			parent.setLayoutParams(this.getLayoutParams());
			parent.addView(header);
			// Added after the header, so this view is drawn above it inside the FrameLayout.
			parent.addView(this);

			//set above layout under original parent view.
			parentViewGroup.addView(parent, index);
			overScrollHeaderIsAvailable = true;
			Log.d("OverScrollableScroll...", "over scrollable view was enabled.");
		}
	}

	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A registered album-thumb listener can claim any event; that event is then intercepted
        // and the scroll logic is skipped.
        if (albumThumbTouchEventListener != null && albumThumbTouchEventListener.albumThumbOnTouch(ev)) {
            return true;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            scrollable = true;
        }
        // Every event that reaches here also goes to onTouchEvent, so scrolling tracks the gesture
        // even while a child receives it.
        onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

	protected void init(Context context){
		this.context = context;
		// ALWAYS lets the base overScrollBy apply the passed limit even when the content is
		// shorter than the view.
		this.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		// Polls every CHECK_INTERVAL, which is 50 ms. When two readings of scrollY match, the stop
		// listener runs; otherwise the new reading becomes the baseline and another check is
		// posted.
		scrollerTask = new Runnable() {
			public void run() {
				int newPosition = OverScrollableScrollView.this.getScrollY();
				if (initialPosition == newPosition) {
					if (onScrollStoppedListener != null) {
						onScrollStoppedListener.onScrollStopped();
					}
				} else {
					initialPosition = OverScrollableScrollView.this.getScrollY();
					OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
				}
			}
		};

		setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (albumThumbTouchEventListener != null && albumThumbTouchEventListener.albumThumbOnTouch(event)) {
			        return true;
			    }
				// Polling starts on finger lift. Returning false leaves the event to the
				// ScrollView's own handling.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					startScrollerTask();
				}

				return false;
			}
		});

		// Snaps back once the view rests out of range: above the top it goes to the top, and past
		// getScrollableHeight it goes to the bottom.
		onScrollStoppedListener = new OnScrollStoppedListener() {
			public void onScrollStopped() {
					if (OverScrollableScrollView.this.getScrollY() < 0) {
						fullScroll(View.FOCUS_UP);
					} else if (getScrollableHeight() < OverScrollableScrollView.this.getScrollY()) {
						fullScroll(View.FOCUS_DOWN);
					}
			}
		};
		setGlobalLayoutListener();
	}

	public boolean isRefreshEnable() {
		return isRefreshEnable;
	}

	public void setRefreshEnable(boolean isRefreshEnable) {
		this.isRefreshEnable = isRefreshEnable;
	}

	protected void startScrollerTask(){
		initialPosition = getScrollY();
		OverScrollableScrollView.this.postDelayed(scrollerTask, CHECK_INTERVAL);
	}

	public void setChildViewHeight(int childViewHeight) {
		this.childViewHeight = childViewHeight;
	}

	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}

	/**
	 * Largest in-range scrollY is child height minus view height, floored at 0. Example: child
	 * 2000 and view 1500 give 500; a child shorter than the view gives 0.
	 */
	public int getScrollableHeight(){
		return Math.max(0, childViewHeight - viewHeight);
	}

	/**
	 * One-shot listener: on the first layout it removes itself, records both heights, then
	 * registers a listener on the child. It expects a child at index 0 by then.
	 */
	public void setGlobalLayoutListener(){
		ViewTreeObserver vto = OverScrollableScrollView.this.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = OverScrollableScrollView.this.getViewTreeObserver();
					// removeGlobalOnLayoutListener is the only name available below API 16.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeGlobalOnLayoutListener(this);
					} else {
						obs.removeOnGlobalLayoutListener(this);
					}
					setViewHeight(OverScrollableScrollView.this.getHeight());
					setChildViewHeight(OverScrollableScrollView.this.getChildAt(0).getHeight());
					OverScrollableScrollView.this.setChildGlobalLayoutListener();
				}
			});
		}
	}

	/**
	 * Also one-shot; it refreshes the child height after the child's next layout pass.
	 */
	public void setChildGlobalLayoutListener(){
		final View child = OverScrollableScrollView.this.getChildAt(0);
		ViewTreeObserver vto = child.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = child.getViewTreeObserver();
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						obs.removeGlobalOnLayoutListener(this);
					} else {
						obs.removeOnGlobalLayoutListener(this);
					}
					setChildViewHeight(child.getHeight());
				}
			});
		}
	}


	@Override
	public void onWindowFocusChanged(boolean focused) {
		super.onWindowFocusChanged(focused);
		// Heights are re-read each time the window gains focus, which also needs a child at index
		// 0.
		if (focused) {
			setViewHeight(OverScrollableScrollView.this.getHeight());
			setChildViewHeight(OverScrollableScrollView.this.getChildAt(0).getHeight());
		}
	}

}
