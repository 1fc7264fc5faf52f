/*
 * Decides for each touch stream whether a row is being swiped. A down on a row that canDismiss
 * accepts records that row and the start point. A move past the touch slop that is more sideways
 * than vertical turns swiping on, and the up decides whether the row is dismissed. The scroll
 * listener from makeScrollListener shares the paused flag with onTouch, so swipes are refused
 * while scrolling only if that listener is attached to the same list. Gesture state lives in
 * fields between calls and is reset on up or cancel.
 */
package com.rallefen.instantphotocopy;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user swipe a row of a ListView sideways to dismiss it. A row dragged farther than half the
 * list's width, or flung sideways, is dismissed when canDismiss allows it, and onDismiss gets its
 * position; a shorter drag puts the row back. No swipe is taken while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	/**
	 * minFlingVelocity is ten times the platform's minimum fling speed, so only a fast flick
	 * counts as a fling.
	 */
	private final int slop, minFlingVelocity;
	private boolean paused, swiping;
	private float downX, downY;
	private int downPosition;
	private View downView;
	private VelocityTracker velocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
		slop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 10;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swipes; going idle, or a fling after the
				// finger lifts, sets paused back to false.
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downView = null;
			if (paused) {
				return false;
			}
			downPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (downPosition != ListView.INVALID_POSITION && callbacks.canDismiss(downPosition)) {
				// Child indices count from the first visible row: with row 5 first on screen,
				// position 7 is child 2.
				downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				downX = event.getRawX();
				downY = event.getRawY();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			// Returning false leaves the down to the list, so taps and scrolling still work until
			// a swipe begins.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (downView == null || paused) {
				return false;
			}
			velocityTracker.addMovement(event);
			float deltaX = event.getRawX() - downX;
			if (!swiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
				// From here on the row follows the finger and the list stops scrolling.
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				// The copied event, sent as a cancel, ends the list's own press and scroll
				// handling for this gesture.
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(deltaX);
			}
			return swiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (downView == null) {
				return false;
			}
			boolean dismiss = false;
			if (swiping && event.getActionMasked() == MotionEvent.ACTION_UP) {
				float distance = event.getRawX() - downX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				// A fling must be fast enough, more sideways than vertical, and in the direction
				// of the drag: a drag of -80 px with velocityX +2000 px/s is no fling.
				boolean flung = Math.abs(velocityX) >= minFlingVelocity
						&& Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())
						&& (velocityX < 0) == (distance < 0);
				// Example: in a 1000 px wide list a 600 px drag dismisses with no fling needed; a
				// cancel never dismisses, since dismiss stays false.
				dismiss = Math.abs(distance) > listView.getWidth() / 2 || flung;
			}
			// The row is put back in every case, and the fields are reset before onDismiss, so the
			// callback finds the listener ready for the next gesture.
			downView.setTranslationX(0);
			boolean swiped = swiping;
			velocityTracker.recycle();
			downView = null;
			swiping = false;
			if (dismiss) {
				callbacks.onDismiss(listView, new int[] { downPosition });
			}
			return swiped;
		}
		return false;
	}
}
