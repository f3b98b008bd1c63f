package de.brilaro.android.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import de.brilaro.android.core.ui.UIProperties;

/**
 * 
 * Very simple widget, displaying the frames per second as a text overlay,
 * measured over the last second and averaged over 5 and 10 seconds. Call
 * {@link #tick()} once per drawn frame.
 * <p>
 * Use sample code:
 * <p>
 * <code>
 * ViewFPSCounter.AddAndShow(activity);
 * </code>
 */
public class ViewFPSCounter extends ViewGroup
{
	private TextView			mInfo;
	/**
	 * Interval in milliseconds between text updates.
	 */
	private final static int	UPDATE_DELAY = 1000; 
	private int					mTickCounter;
	private long				mMeasureTime;
	private StringBuilder		mSb;
	
	private final static int PADDING_TEXT_TEXT_DIP = 20;
	private final int PADDING_TEXT_TEXT = UIProperties.dipToPix(PADDING_TEXT_TEXT_DIP);
	
	private final static int PADDING_TOP_DIP = 50;
	private final int PADDING_TOP = UIProperties.dipToPix(PADDING_TOP_DIP);
	
	private final static int PADDING_LEFT_DIP = 20;
	private final int PADDING_LEFT = UIProperties.dipToPix(PADDING_LEFT_DIP);
	
	private int secondsCounter5;
	private int secondsCounter10;
	private float counter5;
	private float counter10;
	private float elapsedTicks5;
	private float elapsedTicks10;
	
	/**
	 * Simple constructor to use when creating a view from code.
	 * 
	 * @param context
	 *            The Context the view is running in, through which it can
	 *            access the current theme, resources, etc.
	 * 
	 */
	public ViewFPSCounter(Context context)
	{
		super(context);

		mInfo = new TextView(context);
		mInfo.setTextColor(0xff00ff00);
		addView(mInfo);
		mSb = new StringBuilder();

		// Time base for the first one-second sample.
		mMeasureTime = AnimationUtils.currentAnimationTimeMillis();
		// The update loop starts here. It keeps reposting itself while isOn is true.
		postDelayed(m_runUpdateText, UPDATE_DELAY);
	}
	
	public void tick()
	{
		mTickCounter++;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Stops the update loop after its next run.
		isOn = false;
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		isOn = true;
		super.onAttachedToWindow();
	}
	
	boolean isOn = true;
	private Runnable m_runUpdateText = new Runnable()
	{
		public void run()
		{
			long now = AnimationUtils.currentAnimationTimeMillis();
			long elapsedTime = now - mMeasureTime;
			// Scales the tick count to one second. For example, 58 ticks over 1016 ms gives about
			// 57.1.
			float elapsedTicks = mTickCounter * (1000f / elapsedTime);
			
			mTickCounter = 0;
			mMeasureTime = now;
		
			counter5 += elapsedTicks;
			// The 5-second average only changes after 5 samples, every fifth run, and reads 0
			// until the first window completes.
			if(++secondsCounter5 > 4)
			{
				secondsCounter5 = 0;
				elapsedTicks5 = counter5/5f;
				counter5 = 0;
			}
			
			counter10 += elapsedTicks;
			// Same scheme as above with a window of 10 samples.
			if(++secondsCounter10 > 9)
			{
				secondsCounter10 = 0;
				elapsedTicks10 = counter10/10f;
				counter10 = 0;
			}
			
			
			mSb.setLength(0);
			mSb.append("FPS: ").append(elapsedTicks);
			
			// The bracketed number counts down the samples left until the next average, 5 to 1 (10
			// to 1 for the second line).
			mSb.append("\nFP5S: ").append(elapsedTicks5).append("   (" + (5-secondsCounter5) + ")");
			mSb.append("\nFP10S: ").append(elapsedTicks10).append("   (" + (10-secondsCounter10) + ")");
			// The builder is reused on every run to avoid a new string per update.
			mInfo.setText(mSb);
			
			if(isOn)
				postDelayed(m_runUpdateText, UPDATE_DELAY);
		}
	}; 
	
	/**
	 * The children are placed from the upper left padding downwards, each
	 * {@link #PADDING_TEXT_TEXT} below the one before.
	 * <p>
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = PADDING_LEFT;
		int top = PADDING_TOP;

		int childCount = getChildCount();

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			// Each child starts a fixed step below the previous one, independent of its own
			// height.
			top += PADDING_TEXT_TEXT;
		}
	}

	/**
	 * Add and show the FPS infos over all Content in the Activity.
	 * @param activity
	 */
	public static void AddAndShow(Activity activity)
	{
		ViewFPSCounter muv = new ViewFPSCounter(activity);
		// Fills the whole content area so the text overlays everything.
		activity.addContentView(muv, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	/**
	 * Skip the View-Borders and use all of Space, this alse means be carefull
	 * when using this in a LinearLayout!
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View ch = getChildAt(i);
			ch.measure(widthMeasureSpec, heightMeasureSpec);
		}
		// The default View sizing takes whatever space the parent offers.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
