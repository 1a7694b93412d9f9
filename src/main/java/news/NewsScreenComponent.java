/*
 * Holds two package-private fields, a news dependency and data store.
 */
package news;

import dependency.NewsDependency;
import storage.DataStore;

/**
 * Filled by NewsScreenInjector.
 */
public class NewsScreenComponent {
    NewsDependency newsDependency;
    DataStore dataStore;
}
