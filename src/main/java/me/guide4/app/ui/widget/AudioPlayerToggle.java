/*
 * Adds a floating play/pause handle over the activity content that follows a drawer on the end
 * side. It slides with the drawer, passes drags on to the DrawerLayout so the handle can pull the
 * drawer, and reports short taps to a listener. The constructor adds the handle to
 * android.R.id.content. After the first layout it measures the drawer and calls syncState, which
 * reads the screen width and places the handle. onDrawerSlide moves the handle only if this object
 * is registered as the drawer's listener. onConfigurationChanged repeats the measure-and-sync
 * step.
 */
package me.guide4.app.ui.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import me.guide4.app.R;
import me.guide4.app.util.MiscUtils;

import org.droidparts.util.ui.ViewUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class AudioPlayerToggle implements DrawerLayout.DrawerListener
{
	public interface OnPlayPauseClickListener
	{
		void onButtonClick();
	}

	/**
	 * Screen width in pixels, set only by syncState. It is zero until the first sync, and every
	 * horizontal position below is measured from it.
	 */
	private int    mScreenWidth;
	/**
	 * Start x of the zero-length animation used before Honeycomb. It is updated after each slide.
	 */
	private int    mPreviousX = 0;
	private Point  screenSize;
	/**
	 * Vertical handle position as a percentage of the content height, set through
	 * setVerticalTopOffset. syncState throws if it is outside 0 to 100.
	 */
	private float  mTopPercentage;
	/**
	 * Smallest measured width among the drawer layout's children, found lazily. Zero means it is
	 * not computed yet.
	 */
	private float  mMinusShadow;
	private int    mGravity;
	private Activity     mActivity;
	private DrawerLayout mDrawerLayout;
	private LinearLayout   mHandle;
	private OnPlayPauseClickListener listener;

	/**
	 * @param btnLayout resource id of button's layout
	 *                     */
	public AudioPlayerToggle(Activity activity, DrawerLayout drawerLayout, int btnLayout)
	{
		// The screen size is read here and again by each syncState, so after a configuration
		// change dispatchEvent uses the new one.
		screenSize = MiscUtils.getScreenSize(activity);
		mGravity = Gravity.END;
		mActivity = activity;
		mDrawerLayout = drawerLayout;

		final LayoutInflater inflater = activity.getLayoutInflater();
		// The handle is inflated with a null parent, so the layout params it needs are supplied by
		// addView at the end of the constructor.
		mHandle = (LinearLayout) inflater.inflate(btnLayout, null);

		FrameLayout rootLayout = (FrameLayout) mActivity.findViewById(
			android.R.id.content
		);

		ViewTreeObserver viewTreeObserver = mHandle.getViewTreeObserver();
		if (viewTreeObserver.isAlive())
		{
			// Widths are unknown until the first layout. This one-shot listener measures the
			// drawer, syncs the handle position, then removes itself so that later layouts do not
			// reposition the handle.
			viewTreeObserver.addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						mDrawerLayout.measure(
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)
						);
						syncState();

						removeOnGlobalLayoutListener(mHandle, this);
					}
				}
			);

		}

		// With splitting off, all pointers of a gesture go to the view that received the first
		// one, so a drag that starts on the handle stays with it.
		ViewGroupCompat.setMotionEventSplittingEnabled(rootLayout, false);

		mHandle.setOnTouchListener(mHandleTouchListenerInt);
		mHandle.setSaveEnabled(true);

		rootLayout.addView(mHandle, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				mGravity));
	}

	/**
	 * Tells taps from drags by duration and horizontal travel. A tap calls the listener and is
	 * still forwarded; any other event is forwarded to the drawer through dispatchEvent.
	 */
	private View.OnTouchListener mHandleTouchListenerInt = new View.OnTouchListener()
	{
		private final int MAX_CLICK_DURATION = 200;
		private long startClickTime;
		private float mInitialX;

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{

			final int action = event.getAction();

			switch (action)
			{
				case MotionEvent.ACTION_DOWN:
				{
					final int pointerIndex = MotionEventCompat.getActionIndex(event);
					final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

					// Returning false on ACTION_DOWN means the handle gets no further events of
					// this gesture.
					if (pointerId == -1 ||
							pointerIndex == -1)
					{
						return false;
					}

					startClickTime = System.currentTimeMillis();

					this.mInitialX = event.getX();
					break;
				}

				case MotionEvent.ACTION_UP:
				{
					long clickDuration = System.currentTimeMillis() - startClickTime;
					// For example, a press of 150 ms that moves 4 px is a tap; a press of 250 ms,
					// or one that moves 12 px, is forwarded as a drag.
					if (clickDuration < MAX_CLICK_DURATION &&
							Math.abs(mInitialX - event.getX()) < 10)
					{
						if(listener!=null)
							listener.onButtonClick();

						// While the drawer is open it is locked open around the forwarded up
						// event, so a tap cannot close it. It is unlocked again right after.
						if (isOpen())
						{
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
						}
						boolean eventCatched =  dispatchEvent(event);
						if (isOpen())
						{
							mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
						}

						return eventCatched;
					} else
					{
						boolean eventCatched = dispatchEvent(event);
						// The start x is cleared after a drag.
						mInitialX = 0;
						return eventCatched;
					}
				}
			}

			return dispatchEvent(event);
		}

		// Forwards a copy of the event with all four edge flags (1+2+4+8). When the drawer is
		// closed, x is moved to the right screen edge minus the distance dragged, where a drawer
		// edge drag starts. For example, with a screen 1080 px wide, a touch down at x 40 that now
		// sits at x 10 becomes 1080 - 30 = 1050. When the drawer is open, the handle-local x is
		// passed as is. Exceptions from the drawer are printed, and the event then counts as not
		// consumed.
		private boolean dispatchEvent(MotionEvent event)
		{
			final MotionEvent obtain = MotionEvent.obtain(event);
			obtain.setEdgeFlags(15);
			float flippedX = mDrawerLayout.isDrawerOpen(Gravity.END) ? event.getX() : screenSize.x - (mInitialX - event.getX());

			obtain.setLocation(flippedX, event.getY());
			boolean eventCatched = false;
			try
			{
				eventCatched = mDrawerLayout.onTouchEvent(obtain);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return eventCatched;
		}
	};

	/**
	 * Used before Honeycomb to apply the animated x through the compatibility helper.
	 */
	private ValueAnimator.AnimatorUpdateListener mUpdateListener = new ValueAnimator.AnimatorUpdateListener()
	{
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator)
		{
			Float value = (Float) valueAnimator.getAnimatedValue();
			ViewHelper.setX(mHandle, value);
		}
	};

	/** {@link DrawerLayout.DrawerListener} hooks: */

	@Override
	public void onDrawerOpened(View drawerView) {}

	@Override
	public void onDrawerClosed(View drawerView) {}

	@Override
	public void onDrawerStateChanged(int newState) {}

	/**
	 * The handle's x is the screen width minus the drawer's visible part minus the handle width.
	 * For example, with a screen of 1080, a drawer of 800, an offset of 0.5 and a handle of 100, x
	 * is 1080 - 400 - 100 = 580.
	 */
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
			getDrawerMinusShadow();
			float f = checkForLeftDrawer(mGravity, mMinusShadow * slideOffset);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mHandle.setTranslationX(f);
				mHandle.setX(f);
			} else
			{ //First lower than honeycomb:
				// Before Honeycomb there is no setX, so a zero-length animation from the previous
				// x to the new one moves the handle.
				ObjectAnimator translator = ObjectAnimator.ofFloat(mHandle, "x", new float[]{mPreviousX, f})
					.setDuration(0);
				translator.addUpdateListener(mUpdateListener);
				translator.start();// this snippet is giving new animation Object everytime
				mPreviousX = (int) f;
			}
	}
	private void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else
		{
			v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	/**
	 * For START or END gravity, the offset is turned into an x measured back from the right screen
	 * edge, less the handle width. For any other gravity the offset is returned unchanged. The
	 * parameter hides the field of the same name.
	 */
	private float checkForLeftDrawer(int mGravity, float f)
	{
		if (mGravity == Gravity.END || mGravity == Gravity.START)
		{
			return mScreenWidth - f - mHandle.getWidth();
		}
		return f;
	}

	/**
	 * Runs only while the cached width is zero, so a call made before measuring can be followed by
	 * a later one after measuring. A child with width zero makes the minimum zero, and the next
	 * child then starts it again.
	 */
	private void getDrawerMinusShadow()
	{
		if (mMinusShadow == 0)
			for (int i = 0; i < mDrawerLayout.getChildCount(); i++)
			{
				mMinusShadow = mMinusShadow == 0 ? mDrawerLayout.getChildAt(i).getMeasuredWidth() : mMinusShadow;
				mMinusShadow = Math.min(mMinusShadow, mDrawerLayout.getChildAt(i).getMeasuredWidth());
			}
	}

	/**
	 * The screen width must be refreshed before updateHandle, because checkForLeftDrawer reads
	 * mScreenWidth.
	 */
	public void syncState()
	{
		screenSize = MiscUtils.getScreenSize(mActivity);
		mScreenWidth = screenSize.x;
			updateHandle();
		updateHandleVerticalPosition();
	}

	private void updateHandleVerticalPosition()
	{
		if (mTopPercentage > 100f || mTopPercentage < 0)
		{
			throw new IllegalArgumentException("Invalid percentage.");
		}

		// Both branches put the handle's top at height × (1 − percentage/100). For example, 25
		// with a content height of 1600 gives 1600 - 400 = 1200, and the default of 0 gives 1600.
		float factor = mTopPercentage / 100;
		int originalSize = mActivity.findViewById(android.R.id.content).getHeight();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			int newY = (int) (originalSize - originalSize * factor);
			newY = originalSize - newY;
			mHandle.setY(originalSize - newY);
		} else
		{
			int newY = (int) (originalSize - originalSize * factor);
			ViewHelper.setY(mHandle, newY);
		}
	}

	/**
	 * The handle is moved only when the drawer is open. When the drawer is closed, the handle
	 * keeps the END gravity from its layout params.
	 */
	private void updateHandle()
	{
		getDrawerMinusShadow();
		if (isOpen())
		{
			int size = (int) checkForLeftDrawer(mGravity, mMinusShadow);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				mHandle.setX(size);
			} else
			{
				ViewHelper.setX(mHandle, size);
			}
		}

	}

	private boolean isOpen()
	{
		return mDrawerLayout.isDrawerOpen(mGravity);
	}

	/**
	 * The value takes effect at the next syncState; a value outside 0 to 100 makes that call
	 * throw.
	 */
	public void setVerticalTopOffset(int topInPercentage)
	{
		mTopPercentage = topInPercentage;
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		if (mDrawerLayout != null)
		{
			// Re-measures and repositions the handle using the new screen size.
			mDrawerLayout.measure(
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY)
			);
			syncState();
		}
	}

	public ImageView getPlayButton()
	{
		return (ImageView) mHandle.findViewById(R.id.play_button);
	}

	public void setOnPlayPauseClickListener(OnPlayPauseClickListener listener)
	{
		this.listener = listener;
	}

	public void showPlayButton()
	{		
		ViewUtils.setGone(false, mHandle);
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	/**
	 * Hiding also closes an open drawer and locks it closed, so it cannot be swiped open while the
	 * handle is gone. showPlayButton unlocks it.
	 */
	public void hidePlayButton()
	{
		ViewUtils.setGone(true, mHandle);
		if (isOpen())
		{
			mDrawerLayout.closeDrawer(Gravity.END);
		}
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}
}
