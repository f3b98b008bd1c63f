package de.brilaro.plantiety.service;

import de.brilaro.plantiety.ui.HandlerException.PlantietyException;
import de.brilaro.plantiety.ui.UIController;
import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantGroups;
import de.fenlerel.webservice.model.PlantProfileGeneral;

/**
 * The offline package as backend: the import hands each item to a setter, which keeps it in the
 * "session_json" session; the getters read it back, also after a restart.
 */
public class OfflineService implements IService {

	private static final String SESSION = "session_json";

	private final UIController mController;

	public OfflineService(UIController controller) {
		mController = controller;
	}

	public void setPlantGroup(PlantGroups plantGroups) {
		mController.getCacheController().persistObject(SESSION, "plantGroups", plantGroups);
	}

	public void setPlantProfileGeneral(long idPlant, PlantProfileGeneral profile) {
		mController.getCacheController().persistObject(SESSION, "plantProfileGeneral" + idPlant, profile);
	}

	public void setPlantProfileFiles(long idPlant, Pictures pictures) {
		mController.getCacheController().persistObject(SESSION, "plantProfileFiles" + idPlant, pictures);
	}

	public void setPlantProfileInfosFields(long idPlant, Infos infos) {
		mController.getCacheController().persistObject(SESSION, "plantProfileInfosFields" + idPlant, infos);
	}

	/**
	 * @throws PlantietyException ERROR_NO_OFFLINE_CACHE when the item is not stored
	 */
	private <T> T load(String key, Class<T> type) throws PlantietyException {
		T object = mController.getCacheController().loadObject(SESSION, key, type);
		if (object == null) {
			throw new PlantietyException(PlantietyException.ERROR_NO_OFFLINE_CACHE);
		}
		return object;
	}

	/**
	 * The package holds all groups in one piece, so the paging arguments are not used.
	 */
	@Override
	public PlantGroups getPlantGroups(int pageIndex, int pageSize) throws PlantietyException {
		return load("plantGroups", PlantGroups.class);
	}

	@Override
	public PlantProfileGeneral getPlantProfileGeneral(long idPlant) throws PlantietyException {
		return load("plantProfileGeneral" + idPlant, PlantProfileGeneral.class);
	}

	@Override
	public Infos getPlantProfileInfosFields(long idPlant) throws PlantietyException {
		return load("plantProfileInfosFields" + idPlant, Infos.class);
	}

	@Override
	public Pictures getPlantProfileFiles(long idPlant) throws PlantietyException {
		return load("plantProfileFiles" + idPlant, Pictures.class);
	}
}
