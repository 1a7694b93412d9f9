/*
 * Hands out, through one lazily created instance, the options CrewTypeStorage saved for a crew
 * type, so requirements are whatever saveOptions last stored for that type's id.
 */
package jf;

import java.util.List;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The requirements an order of a crew type carries: the options saved for that type.
 */
public class RequirementsProvider {
    private static RequirementsProvider instance;

    public static synchronized RequirementsProvider getInstance() {
        if (instance == null) {
            instance = new RequirementsProvider();
        }
        return instance;
    }

    public List<Object> getRequirements(CrewType crewType) {
        // The list is a fresh copy, so callers may change it without touching the saved options.
        return CrewTypeStorage.getInstance().getOptions(crewType);
    }
}
