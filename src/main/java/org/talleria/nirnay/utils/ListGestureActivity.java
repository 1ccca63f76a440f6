/*
 * Turns a horizontal fling across a list row into a call to the subclass's onSwipe. onCreate
 * converts the gesture thresholds from dp to pixels, so it must run before any fling. onResume
 * attaches a GestureDetector to the list the subclass returns, so getListView must return a view
 * by then. The inner listener records the row under the finger on down and checks it again when a
 * fling ends.
 */
package org.talleria.nirnay.utils;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public abstract class ListGestureActivity extends android.support.v4.app.Fragment {
	private ListView listView = null;

	/**
	 * Pixel thresholds set in onCreate; the fling must move further than horizontalThreshold and
	 * less than verticalThreshold, and be faster than velocityThreshold.
	 */
	private int horizontalThreshold;
	private int velocityThreshold;
	private int verticalThreshold;

	public abstract void onSwipe();

	public abstract ListView getListView();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();

		// convert dp to px
		horizontalThreshold = (int) ((metrics.densityDpi * 120.0F / 160.0F) + 0.5);
		// At densityDpi 320, 120 dp gives 120 × 320 / 160 + 0.5 = 240.5, cast to 240 px; adding
		// 0.5 makes the cast round to the nearest pixel.
		verticalThreshold = (int) ((metrics.densityDpi * 250.0F / 160.0F) + 0.5);
		velocityThreshold = (int) ((metrics.densityDpi * 200.0F / 160.0F) + 0.5);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume fetches the list again and sets a new touch listener on it, replacing the
		// earlier one.
		listView = getListView();
		if (listView == null) {
			Throwable throwable = new Throwable("Listview not set exception");
		}

		final GestureDetector gestureDetector = new GestureDetector(new ListGestureListener());
		View.OnTouchListener listener = new View.OnTouchListener() {

			@Override
			public final boolean onTouch(View view, MotionEvent e) {
				return gestureDetector.onTouchEvent(e);
			}
		};
		listView.setOnTouchListener(listener);
	}

	final class ListGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * -1 means no row, which is also what pointToPosition returns when no item lies under the
		 * point.
		 */
		private int lastDownPosition = -1;

		@Override
		public final boolean onDown(final MotionEvent event) {
			final int x = (int) event.getX();
			final int y = (int) event.getY();
			lastDownPosition = listView.pointToPosition(x, y);
			return super.onDown(event);
		}

		@Override
		public final boolean onFling(final MotionEvent event1, final MotionEvent event2, final float velocityX, final float velocityY) {

			// Belongs to same item as down
			int position = -1;

			// Ignore swipes that move too far vertically
			if (Math.abs(event1.getY() - event2.getY()) > verticalThreshold) {
				return false;
			}

			// right to left swipe
			if (event1.getX() - event2.getX() > horizontalThreshold && Math.abs(velocityX) > velocityThreshold) {

				// Both directions fire the same onSwipe, and only when this row is a real item
				// equal to the one recorded in onDown.
				position = listView.pointToPosition((int) event1.getX(), (int) event2.getY());
				if (position >= 0) {
					if (lastDownPosition == position) {
						onSwipe();
						return false;
					}
				}

				// Left - Right swipe
			} else if (event2.getX() - event1.getX() > horizontalThreshold && Math.abs(velocityX) > velocityThreshold) {

				position = listView.pointToPosition((int) event1.getX(), (int) event2.getY());
				if (position >= 0) {
					if (lastDownPosition == position) {
						onSwipe();
						return false;
					}
				}
			}
			// The fling is never reported as consumed, even when onSwipe ran.
			return false;
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent ev) {

			int position = listView.pointToPosition((int) ev.getX(), (int) ev.getY());

			// IF ITEM along ROW was tapped
			if (position >= 0) {
				listView.getAdapter();
			}

			return true;
		}
	}

}
