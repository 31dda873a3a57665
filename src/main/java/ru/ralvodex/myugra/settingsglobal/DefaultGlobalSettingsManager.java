/*
 * Fetches the global settings list over the network and reports every expected outcome through an
 * OperationResult instead of throwing. It reads the access token, passes it to the network client,
 * and parses the raw response into GlobalSetting objects. A parse failure is handed to AppUtils
 * along with the raw text, and each of the two connectivity failures is mapped to its own client
 * code.
 */
package ru.ralvodex.myugra.settingsglobal;

import java.util.List;

import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.GlobalSetting;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.utils.AppUtils;

public class DefaultGlobalSettingsManager implements IGlobalSettingsManager{
    private final ICatalogParser mCatalogParser;
    private final IGlobalSettingsNetworkClient mNetworkClient;
    private final IAccessTokenSource mAccessTokenSource;

    public DefaultGlobalSettingsManager(ICatalogParser catalogParser,
                                        IGlobalSettingsNetworkClient networkClient,
                                        IAccessTokenSource accessTokenSource) {
        mAccessTokenSource = accessTokenSource;
        mNetworkClient = networkClient;
        mCatalogParser = catalogParser;
    }

    @Override
    public OperationResult<List<GlobalSetting>> getGlobalSettingsFromNetwork() {
        OperationResult<List<GlobalSetting>> result = new OperationResult<List<GlobalSetting>>();
        // Declared outside the try so the parse-error handler can receive the raw text; it stays
        // null if a failure happens before the response arrives.
        String responseString = null;
        try{
            String accessToken = mAccessTokenSource.getAccessToken();
            responseString = mNetworkClient.getGlobalSettings(accessToken);
            // resultObject is assigned only when parsing succeeds; after any caught failure this
            // method leaves it untouched.
            result.resultObject = mCatalogParser.parseGlobalSetting(responseString);
        }catch(ParserException e){
            // Receives the parser and the raw response, which may be null, and fills the result's
            // error state.
            AppUtils.handleParserException(result, mCatalogParser, responseString);
        } catch (NetworkUnavailableException e) {
            // нет подключения к сети
            result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
        } catch (LowConnectionException e) {
            // слабое соединение
            result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
        }
        // Reached on success and after each of the three caught failures, so callers check the
        // result rather than catching these exceptions.
        return result;
    }
}
