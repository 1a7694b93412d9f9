/*
 * Lists the road event type names the company server offers, loading them once and keeping them. A
 * non-empty list is what enables road events.
 */
package roadeventtypes;

import java.util.ArrayList;
import java.util.List;

import server.CompanyServer;

/**
 * The kinds of road event the company lets clients report.
 */
public class RoadEventTypesManager {
    private static RoadEventTypesManager instance;

    /**
     * Null until the first successful load, then kept; an empty answer is kept too.
     */
    private List<String> eventTypes;

    public static synchronized RoadEventTypesManager getInstance() {
        if (instance == null) {
            instance = new RoadEventTypesManager();
        }
        return instance;
    }

    /**
     * The names of the event types, as the server lists them.
     */
    public synchronized List<String> getEventTypes() {
        if (eventTypes == null) {
            List<String> names = new ArrayList<>();
            // The server call runs under the lock, so concurrent first callers wait instead of
            // loading twice. If the call throws, the field stays null and the next call retries.
            for (CompanyServer.RoadEventType type : CompanyServer.getInstance().roadEventTypes()) {
                names.add(type.name);
            }
            eventTypes = names;
        }
        return eventTypes;
    }

    /**
     * The name of the event type with the id, or null for an id the server does not list.
     */
    public String getTypeName(int typeId) {
        // Asks the server on every call instead of using the cached list.
        for (CompanyServer.RoadEventType type : CompanyServer.getInstance().roadEventTypes()) {
            if (type.id == typeId) {
                return type.name;
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return !getEventTypes().isEmpty();
    }
}
