/*
 * Screen state for one plant: it sets the action bar title to the botanic name with an up action
 * that goes back, and shows a tab strip over a ViewPager fed by PlantTabsAdapter. Each time it
 * appears or is reloaded, it loads the plant's infos, pictures and general profile. Each of the
 * three comes from the session_plant cache when fresh enough, otherwise from the service, whose
 * result is cached with a timestamp and pushed into the adapter. Picking an image in the details
 * tab moves forward to the gallery once pictures are known, and release passes on to the adapter.
 */
package de.brilaro.plantiety.ui.states.plant;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import de.fenlerel.webservice.model.CachedTime;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.PlantSearchItem;
import de.brilaro.android.core.ui.lifecycle.AbsUserInterfaceState;
import de.brilaro.android.core.ui.lifecycle.StandardActionbarConfigurator;
import de.brilaro.android.core.ui.lifecycle.SwitchingException;
import de.brilaro.core.concurrent.ListenableFuture;
import de.brilaro.core.concurrent.PostFutureCallback;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.UIController;
import de.brilaro.plantiety.ui.states.AbsUIS;
import de.brilaro.plantiety.ui.states.gallery.UIS_Gallery;
import de.brilaro.plantiety.ui.views.PagerSlidingTabStrip;

public class UIS_Plant extends AbsUIS {

	/**
	 * Cache key templates filled with the plant id, so each plant gets its own entries; id 42
	 * gives infos_42, pictures_42 and general_profile_42.
	 */
	private static final String ID_GENERAL_PROFILE = "general_profile_%s";
	private static final String ID_PICTURES = "pictures_%s";
	private static final String ID_INFOS = "infos_%s";

	private PlantTabsAdapter mTabsAdapter;
	private ViewPager mViewPager;
	/**
	 * Set when pictures arrive from cache or service; the gallery is only opened while it is
	 * non-null.
	 */
	private Pictures mPictures;

	private PlantSearchItem mPlant;

	public UIS_Plant(UIController controller, String actionName, PlantSearchItem plantSearchItem, View... viewsToExclude)
    throws SwitchingException {
		super(controller, actionName, viewsToExclude);

		mPlant = plantSearchItem;

		UIController.ActionbarConfigurator ac = getActionbarConfigurator();
		ac.setHierarchyUpAction(mPlant.getNameBotanic(), new StandardActionbarConfigurator.OnMenuItemClicked() {

            @Override
            public void onMenuItemClicked(MenuItem menuItem) {
                goBackUIState();
            }
        });

		ac.apply();

		// initUI builds the views only; loading starts in onAppear.
		initUI();
	}

	@Override
	protected void onAppear() {
		super.onAppear();
		loadContent();
	}

	private void initUI() {
		RelativeLayout tabsView = (RelativeLayout) mController.getActivity().getLayoutInflater().inflate(R.layout.tabs_view, null);
		setContentView(tabsView);

		// tabs_view must already be the content view, because these ids are looked up through the
		// activity.
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) mController.getActivity().findViewById(R.id.tabs);
		mViewPager = (ViewPager) mController.getActivity().findViewById(R.id.pager);
		mTabsAdapter = new PlantTabsAdapter(mController, mPlant);
		mTabsAdapter.setListener(new PlantTabsAdapter.IPlantTabsAdapter() {
			@Override
			public void goToImages(PlantSearchItem plant, int posSelectedImage) {
				goToGallery(posSelectedImage);
			}
		});
		mViewPager.setAdapter(mTabsAdapter);
		tabs.setViewPager(mViewPager);
		tabs.setIndicatorColor(mContext.getResources().getColor(R.color.background_actionbar));
	}

	private void goToGallery(final int posSelectedImage) {
		// Taps made before pictures have loaded are ignored.
		if (mPictures != null) {
            setGoingForward(new AbsUserInterfaceState.OnSwitchState() {

                @Override
                public void switchState() throws SwitchingException {
                    new UIS_Gallery(mController, "go to gallery", mPlant, mPictures, posSelectedImage);
                }
            });
		}
	}

	@Override
	public boolean dispatchBackButtonClick() {
		// Back always consumes the event and returns to the previous state.
		goBackUIState();
		return true;
	}

	@Override
	public String getName() {
		return "UIS_Plant";
	}

	@Override
	public void reloadContent() {
		loadContent();
	}

	public void loadContent() {
		// Offline mode only affects refreshing: a stale cache entry is still used offline, but a
		// missing one is fetched either way.
		boolean isOnline = !mController.getService().usesOfflineMode();

		// Load Infos
		CachedTime<Infos> cachedInfos = mController.getCacheController().loadObject("session_plant", String.format(ID_INFOS,
				mPlant.getId()), CachedTime.class);
		// Infos are refetched when isDateMinutesOld reports the entry as old; pictures below use
		// isDateOneDayOld instead, and the general profile uses the minutes check again.
		if (cachedInfos == null || (isOnline && mController.isDateMinutesOld(cachedInfos.getDate()))) {
			ListenableFuture<Infos> futureInfos = mController.getService().getPlantProfileInfos(mPlant.getId());
			futureInfos.addCallback(new PostFutureCallback<Infos>() {
				@Override
				protected void onCompleted(Infos result) {
					Log.e(getClass().getSimpleName(), "## onCompleted Infos. id:" + mPlant.getId());
					mController.getCacheController().persistObject("session_plant",
							String.format(ID_INFOS, mPlant.getId()), new CachedTime<Infos>(result, System.currentTimeMillis()));
					mTabsAdapter.setInfos(result);
				}

				@Override
				protected void onFailed(Throwable t) {
					// Failures go to the controller's exception handler; the adapter is not
					// called, so the tab keeps whatever it showed.
					mController.getHandlerException().handleException(t);
				}
			});
		} else {
			mTabsAdapter.setInfos(cachedInfos.getObjCached());
		}

		// Load Pictures
		CachedTime<Pictures> cachedPictures = mController.getCacheController().loadObject("session_plant", String.format(ID_PICTURES,
				mPlant.getId()), CachedTime.class);
		if (cachedPictures == null || (isOnline && mController.isDateOneDayOld(cachedPictures.getDate()))) {
			ListenableFuture<Pictures> futurePictures = mController.getService().getPlantImages(mPlant.getId());
			futurePictures.addCallback(new PostFutureCallback<Pictures>() {
				@Override
				protected void onCompleted(Pictures result) {
					Log.e(getClass().getSimpleName(), "## onCompleted Pictures. id:" + mPlant.getId());
					// Kept in a field as well as cached, since goToGallery needs the pictures
					// object.
					mPictures = result;
					mController.getCacheController().persistObject("session_plant",
							String.format(ID_PICTURES, mPlant.getId()), new CachedTime<Pictures>(result, System.currentTimeMillis()));
					mTabsAdapter.setPictures(result);
				}

				@Override
				protected void onFailed(Throwable t) {
					mController.getHandlerException().handleException(t);
				}
			});
		} else {
			mPictures = cachedPictures.getObjCached();
			mTabsAdapter.setPictures(cachedPictures.getObjCached());
		}

		// Load PlantProfileGeneral
		CachedTime<PlantProfileGeneral> cachedProfileGeneral = mController.getCacheController().loadObject("session_plant", String
				.format(ID_GENERAL_PROFILE, mPlant.getId()), CachedTime.class);
		if (cachedProfileGeneral == null || (isOnline && mController.isDateMinutesOld(cachedProfileGeneral.getDate()))) {
			ListenableFuture<PlantProfileGeneral> futureGeneral = mController.getService().getPlantProfileGeneral(mPlant.getId());
			futureGeneral.addCallback(new PostFutureCallback<PlantProfileGeneral>() {
				@Override
				protected void onCompleted(PlantProfileGeneral result) {
					Log.e(getClass().getSimpleName(), "## onCompleted PlantProfileGeneral. id:" + mPlant.getId());
					mController.getCacheController().persistObject("session_plant",
							String.format(ID_GENERAL_PROFILE, mPlant.getId()), new CachedTime<PlantProfileGeneral>(result, System.currentTimeMillis()));
					mTabsAdapter.setProfileGeneral(result);
				}

				@Override
				protected void onFailed(Throwable t) {
					mController.getHandlerException().handleException(t);
				}
			});
		} else {
			mTabsAdapter.setProfileGeneral(cachedProfileGeneral.getObjCached());
		}
	}

	@Override
	protected void release() {
		super.release();
		if (mTabsAdapter != null) {
			mTabsAdapter.release();
		}
	}
}
