/*
 * Keeps analytics plugins in a sparse array by integer id; registering a second plugin under the
 * same id replaces the first.
 */
package ru.ralvodex.myugra.analytics;

import android.util.SparseArray;

public final class DefaultAnalyticsManager implements IAnalyticsManager {

    private final SparseArray<IAnalyticsPlugin> mPlugins = new SparseArray<>();

    @Override
    public void addPlugin(int id, IAnalyticsPlugin plugin) {
        mPlugins.put(id, plugin);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends IAnalyticsPlugin> T getPluginById(int id) {
        // Unknown ids return null, and because the cast is unchecked, a wrong type fails only
        // where the caller assigns the result.
        return (T) mPlugins.get(id);
    }
}
