/*
 * Keeps chosen options in a map keyed by crew type id inside one lazily created instance. Saving
 * and reading both copy the list and both lock the instance, so no caller shares a list with the
 * map.
 */
package jf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

/**
 * The crew options (requirements such as a child seat) the user chose, per crew type.
 */
public class CrewTypeStorage {
    private static CrewTypeStorage instance;

    private final Map<Integer, List<Object>> options = new HashMap<>();

    public static synchronized CrewTypeStorage getInstance() {
        if (instance == null) {
            instance = new CrewTypeStorage();
        }
        return instance;
    }

    /**
     * Saves the options chosen for a crew type; a null type saves nothing.
     */
    public synchronized void saveOptions(CrewType crewType, List<?> crewOptions) {
        if (crewType == null) {
            return;
        }
        // A later save for the same id replaces the earlier options; a null options list makes the
        // ArrayList copy throw NullPointerException.
        options.put(crewType.getCrewTypeId(), new ArrayList<>(crewOptions));
    }

    /**
     * The options saved for a crew type, empty when none were saved.
     */
    synchronized List<Object> getOptions(CrewType crewType) {
        // Package-private and read by RequirementsProvider; a null type and an unknown id both
        // give a new empty list.
        List<Object> saved = crewType == null ? null : options.get(crewType.getCrewTypeId());
        return saved == null ? new ArrayList<>() : new ArrayList<>(saved);
    }
}
