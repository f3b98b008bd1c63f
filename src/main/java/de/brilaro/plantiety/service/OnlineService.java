/*
 * Puts the web service behind IService and IServiceSearch for the online case. Each data call runs
 * login first, and login signs in only when the Webservice reports no session, so all calls made
 * through one instance share that session. The locale for signing in comes from the cache
 * controller's session settings, with ActivityPlantiety.getAvailableLocale as the fallback.
 * reconnect renews the session in that same locale. Service failures reach callers as plain
 * Exceptions, except in reconnect, which turns them into a PlantietyException.
 */
package de.brilaro.plantiety.service;

import android.content.Context;

import de.brilaro.plantiety.ActivityPlantiety;
import de.brilaro.plantiety.R;
import de.brilaro.plantiety.ui.HandlerException.PlantietyException;
import de.brilaro.plantiety.ui.UIController;
import de.fenlerel.webservice.Webservice;
import de.fenlerel.webservice.config.Config;
import de.fenlerel.webservice.model.ArticleSearchCondidtion;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantGroups;
import de.fenlerel.webservice.model.PlantProfileGeneral;
import de.fenlerel.webservice.model.ResultPlant;

import java.util.Locale;

/**
 * The web service as backend. Every call first logs in (LoginEx in the language and country of
 * the locale the app keeps) unless the stored session is still valid.
 */
public class OnlineService implements IService, IServiceSearch {

	private final UIController mController;
	private final Webservice mWebservice;

	public OnlineService(UIController controller) {
		mController = controller;
		Context context = controller.getContext();
		// The Webservice gets the app's private SharedPreferences named by Config.PREFERENCES and
		// a CustomerConfig, both built from the controller's context.
		mWebservice = new Webservice(context.getSharedPreferences(Config.PREFERENCES, Context.MODE_PRIVATE), new CustomerConfig(context), context);
	}

	/**
	 * The locale the app keeps; before the activity has stored one, the one it will store.
	 */
	private Locale getLocale() {
		// Read on every sign-in rather than kept in a field, so a locale stored later takes effect
		// at the next login without recreating this service.
		Locale locale = mController.getCacheController().loadObject("session_settings", "locale", Locale.class);
		return locale == null ? ActivityPlantiety.getAvailableLocale() : locale;
	}

	private String getAppName() {
		return mController.getContext().getString(R.string.app_name);
	}

	/**
	 * Every data method here calls this first. When isLoggedIn is already true it does nothing.
	 */
	private void login() throws Exception {
		if (!mWebservice.isLoggedIn()) {
			Locale locale = getLocale();
			// Language and country go separately; a German locale for Germany, for example, gives
			// "de" and "DE".
			mWebservice.loginEx(getAppName(), locale.getLanguage(), locale.getCountry());
		}
	}

	/**
	 * Logs out and in again in the language of the kept locale.
	 *
	 * @throws PlantietyException ERROR_CANNOT_RECONNECT when that fails
	 */
	public void reconnect() throws PlantietyException {
		try {
			Locale locale = getLocale();
			mWebservice.renewLogin(getAppName(), locale.getLanguage(), locale.getCountry());
		} catch (Exception e) {
			e.printStackTrace();
			// The cause is only printed, not chained, so callers see just the error code.
			throw new PlantietyException(PlantietyException.ERROR_CANNOT_RECONNECT);
		}
	}

	/**
	 * @return the URL of the offline package for the session's language
	 */
	public String getPackageDownload() throws Exception {
		login();
		return mWebservice.getPackageDownload();
	}

	/**
	 * The argument order here is pageIndex, pageSize, the reverse of searchPlants and
	 * getListPlants.
	 */
	@Override
	public PlantGroups getPlantGroups(int pageIndex, int pageSize) throws Exception {
		login();
		return mWebservice.getPlantGroups(pageIndex, pageSize);
	}

	@Override
	public PlantProfileGeneral getPlantProfileGeneral(long idPlant) throws Exception {
		login();
		return mWebservice.getPlantProfileGeneral(idPlant);
	}

	@Override
	public Infos getPlantProfileInfosFields(long idPlant) throws Exception {
		login();
		return mWebservice.getPlantProfileInfosFields(idPlant);
	}

	@Override
	public Pictures getPlantProfileFiles(long idPlant) throws Exception {
		login();
		return mWebservice.getPlantProfileFiles(idPlant);
	}

	/**
	 * The web service has no list per group: this is a search for all plants with the group as
	 * condition.
	 */
	@Override
	public ResultPlant getListPlants(short idGroup, int pageSize, int pageIndex) throws Exception {
		// The group becomes the condition's plant group type. Null text means no name filter, and
		// searchPlants does the login.
		ArticleSearchCondidtion condition = new ArticleSearchCondidtion();
		condition.setPlantGroupType(idGroup);
		return searchPlants(null, pageSize, pageIndex, condition);
	}

	@Override
	public ResultPlant searchPlants(String text, int pageSize, int pageIndex, ArticleSearchCondidtion condition) throws Exception {
		login();
		return mWebservice.searchPlants(text, pageSize, pageIndex, condition);
	}
}
