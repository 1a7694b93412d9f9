/*
 * Gives the company's crew groups for the current city by calling CrewTypesProvider's load and
 * taking the list out of its ListCrewTypes answer. It keeps no state and adds only that map step.
 */
package company;

import java.util.List;

import crewtypes.CrewTypesProvider;
import io.reactivex.Single;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;

/**
 * What the taxi company offers in the current city.
 */
public class CompanyProvider {
    private static CompanyProvider instance;

    public static synchronized CompanyProvider getInstance() {
        if (instance == null) {
            instance = new CompanyProvider();
        }
        return instance;
    }

    /**
     * The crew groups (crew types) the company serves in the current city, loaded from the server.
     */
    public Single<List<CrewType>> loadCrewGroups() {
        return CrewTypesProvider.getInstance().loadCrewTypes().map(ListCrewTypes::getCrewTypes);
    }
}
