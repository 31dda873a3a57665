package ru.ralvodex.myugra.analytics;

/**
 * interface which is implemented by all plugins
 */
public interface IAnalyticsPlugin {
}
