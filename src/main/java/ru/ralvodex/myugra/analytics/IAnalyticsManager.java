/*
 * Registers analytics plugins by integer id and returns them typed.
 */
package ru.ralvodex.myugra.analytics;

public interface IAnalyticsManager {

    void addPlugin(int id, IAnalyticsPlugin plugin);

    <T extends IAnalyticsPlugin> T getPluginById(int id);

}
