package de.brilaro.android.views.filepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import de.brilaro.android.core.ui.UIProperties;
import de.brilaro.android.core.ui.model.IAdapterFixedViewSize;
import de.brilaro.android.core.ui.mvw.model.MVAbsAdapter;
import de.brilaro.android.views.ViewIconTextFixedWidth;
import de.brilaro.core.log.Log;

import java.util.ArrayList;

/**
 * Fixed-size adapter that shows one icon with a label for each source class.
 */
public class AdapterSources
		extends MVAbsAdapter
		implements IAdapterFixedViewSize
{

	// ######## Private values ################
	private static int mViewsCreated = 0;
	private Context mContext;
	private ArrayList<SourceViewModel> mSources;
	private int mTextColor = Color.BLACK;
	private int mTextColorPressed = Color.RED;
	/**
	 * Width is 100 dip and label text is capped at 80 dip. Height comes from the caller.
	 */
	private final int mViewHeight, mViewWidth, mMaxTextWidth;

	public class SourceViewModel
	{

		final String mName;
		final Bitmap mIconEnabled;
		final Bitmap mIconPressed;

		public SourceViewModel(String name, Bitmap iconEnabled)
		{
			mName = name;
			mIconEnabled = iconEnabled;
			mIconPressed = iconEnabled;
		}

		public SourceViewModel(String name, Bitmap iconEnabled, Bitmap iconPressed)
		{
			mName = name;
			mIconEnabled = iconEnabled;
			mIconPressed = iconPressed;
		}

		public String getName()
		{
			return mName;
		}

		public Bitmap getIconEnabled()
		{
			return mIconEnabled;
		}

		public Bitmap getIconPressed()
		{
			return mIconPressed;
		}
	}

	/**
	 * Constant values for the SourceTypes used in Sources. ALBUMS stands for
	 * SourceAlbums, CAMERA_ROLL stands for CameraRoll, EXPLORER stands for
	 * Explorer and CAMERA stands for Camera.
	 * 
	 */
	public static final int SOURCE_TYPE_ALBUMS = 0, SOURCE_TYPE_CAMERA_ROLL = 1,
			SOURCE_TYPE_EXPLORER = 2, SOURCE_TYPE_CAMERA = 3;

	/**
	 * Gives back an AdapterSource in which the layout of the Sources is prepared.
	 * If you call this and later on change the parameter values, this Adapter
	 * won't change its view. You can change the TextColor afterwards with
	 * {@link #setTextColor(int)}.
	 * 
	 * @param context - The application context
	 * @param colorPressedState - Color of the text, if the button is pressed
	 * @param viewHeight - Height of the adapter's views
	 * @param sources - stripped down version of ArrayList<Source<?>>
	 */
	public AdapterSources(Context context, int viewHeight, int colorPressedState,
			ArrayList<Class<? extends Source<?>>> sources)
	{

		mContext = context;
		mViewHeight = viewHeight;

		mTextColorPressed = colorPressedState;
		mViewWidth = UIProperties.dipToPix(100);
		mMaxTextWidth = UIProperties.dipToPix(80);
		setSources(sources, colorPressedState);
	}

	/**
	 * Each source class is instantiated through its no-arg constructor only to read its name and
	 * icon resource ids. Classes that fail are logged and skipped, so positions can differ from
	 * the input list.
	 */
	private void setSources(ArrayList<Class<? extends Source<?>>> sources, int colorPressedState)
	{
		if (mSources == null)
		{
			mSources = new ArrayList<AdapterSources.SourceViewModel>();
		}
		mSources.clear();

		Resources res = mContext.getResources();

		int iconSize = UIProperties.dipToPix(50);

		int iCount = sources.size();

		for (int i = 0; i < iCount; i++)
		{
			try
			{
				Source<?> src = sources.get(i).newInstance();

				// Each source gets two 50 dip icons: white for normal and colorPressedState for
				// pressed.
				mSources.add(new SourceViewModel(res.getString(src.getResIdName()),
						IconFactory.createIcon(mContext, iconSize, Color.WHITE,
								src.getResIdIcon()),
						IconFactory.createIcon(mContext, iconSize, colorPressedState,
								src.getResIdIcon())));

			} catch (InstantiationException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}

	}

	@Override
	public View getViewInThread(int pos, View currentView, ViewGroup parent)
	{
		return getView(pos, currentView, parent);
	}

	@Override
	public boolean isItemExpandable(int position)
	{
		return false;
	}

	@Override
	public boolean expandContractItem(int position)
	{
		return false;
	}

	@Override
	public int getCount()
	{
		return mSources.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mSources.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		ViewIconTextFixedWidth view;
		SourceViewModel src = mSources.get(pos);
		if (convertView == null || convertView.getTag() != src)
		{
			// Icons, colors and minimum width are set only on new views. A view is only reused
			// for its own source and then just gets new text.
			Log.t(getClass(), "ooooh noooo II, a new view has been born: " + (++mViewsCreated)
					+ " Position: " + pos);
			view = new ViewIconTextFixedWidth(mContext,
					src.getIconEnabled(), src.getIconPressed(), mMaxTextWidth, 2);
			view.setTag(src);

			view.setTextColor(mTextColor, mTextColorPressed);
			view.setMinimumWidth(mViewWidth);
		} else
		{
			view = (ViewIconTextFixedWidth) convertView;
		}
		view.setText(mSources.get(pos).getName());

		return view;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public int getViewWidth()
	{
		return mViewWidth;
	}

	@Override
	public int getViewHeight()
	{
		return mViewHeight;
	}

	/**
	 * 
	 * @param color - Set the color for the text of the adapter's views
	 */
	public void setTextColor(int color)
	{
		// Views already created keep their old color.
		mTextColor = color;
	}
}
