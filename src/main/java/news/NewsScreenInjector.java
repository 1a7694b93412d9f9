package news;

import dependency.NewsDependency;

import storage.DataStore;

/**
 * Setters for NewsScreenComponent. setDataStore writes the dataStore field, and null is
 * stored as given.
 */
public abstract class NewsScreenInjector {
    public static void setNewsDependency(NewsScreenComponent newsScreenComponent, NewsDependency newsDependency) {
        newsScreenComponent.newsDependency = newsDependency;
    }

    public static void setDataStore(NewsScreenComponent newsScreenComponent, DataStore dataStore) {
        newsScreenComponent.dataStore = dataStore;
    }
}
