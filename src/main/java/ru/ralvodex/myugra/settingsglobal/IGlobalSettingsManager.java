/*
 * Abstraction for fetching global settings, returning either the list or an error code wrapped in
 * OperationResult.
 */
package ru.ralvodex.myugra.settingsglobal;

import java.util.List;

import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.OperationResult;

public interface IGlobalSettingsManager {
    OperationResult<List<GlobalSetting>> getGlobalSettingsFromNetwork();
}
