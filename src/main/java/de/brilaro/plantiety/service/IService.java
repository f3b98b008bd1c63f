package de.brilaro.plantiety.service;

import de.fenlerel.webservice.model.Infos;
import de.fenlerel.webservice.model.Pictures;
import de.fenlerel.webservice.model.PlantGroups;
import de.fenlerel.webservice.model.PlantProfileGeneral;

/**
 * Backend for the plant groups and a plant's profile, pictures and infos. ControllerService
 * picks the online or the offline one per call.
 */
public interface IService {

	PlantGroups getPlantGroups(int pageIndex, int pageSize) throws Exception;

	PlantProfileGeneral getPlantProfileGeneral(long idPlant) throws Exception;

	Infos getPlantProfileInfosFields(long idPlant) throws Exception;

	Pictures getPlantProfileFiles(long idPlant) throws Exception;
}
