/*
 * Bus mode has no state of its own; it is read live from the crew-type selection in
 * CrewTypesProvider on every call.
 */
package bus;

import crewtypes.CrewTypesProvider;

/**
 * Bus mode: on while a bus crew type is selected.
 */
public class BusProvider {
    private static BusProvider instance;

    public static synchronized BusProvider getInstance() {
        if (instance == null) {
            instance = new BusProvider();
        }
        return instance;
    }

    public boolean isBusMode() {
        return CrewTypesProvider.getInstance().isBusSelected();
    }
}
