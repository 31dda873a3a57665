/*
 * Fetches banner lists from the network and reports failures inside the returned OperationResult
 * instead of throwing. The three methods follow the same steps: get the access token, ask the
 * network client for the response text for the id, and parse it into banners. A ParserException
 * goes to AppUtils.handleParserException along with the raw response. A missing network or a poor
 * connection sets the matching client code. Other exceptions are not caught.
 */
package ru.ralvodex.myugra.banner;

import java.util.List;

import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.ClientCodes;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.parser.ICatalogParser;
import ru.ralvodex.myugra.entities.parser.ParserException;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.profile.IAccessTokenSource;
import ru.ralvodex.myugra.utils.AppUtils;

public class DefaultBannerManager implements IBannerManager {

	private final IBannerNetworkClient mNetworkClient;
	private final IAccessTokenSource mAccessTokenSource;
	private final ICatalogParser mCatalogParser;

	public DefaultBannerManager(ICatalogParser catalogParser, IBannerNetworkClient networkClient,
			IAccessTokenSource accessTokenSource) {
		mNetworkClient = networkClient;
		mAccessTokenSource = accessTokenSource;
		mCatalogParser = catalogParser;
	}

	@Override
	public OperationResult<List<Banner>> getCityBannerFromNetwork(String cityId) {
		final OperationResult<List<Banner>> result = new OperationResult<List<Banner>>();
		// Declared outside the try so that the parser-exception handler can receive the raw
		// response text.
		String responseString = null;
		try {
			final String accessToken = mAccessTokenSource.getAccessToken();
			responseString = mNetworkClient.getCityBanner(cityId, accessToken);
			// resultObject is set only on success. Failure paths set only clientCode or defer to
			// the parser handler.
			result.resultObject = mCatalogParser.parseBanner(responseString);
		} catch (ParserException e) {
			AppUtils.handleParserException(result, mCatalogParser, responseString);
		} catch (NetworkUnavailableException e) {
			result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
		} catch (LowConnectionException e) {
			result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
		}
		return result;
	}

	@Override
	public OperationResult<List<Banner>> getCategoryBannerFromNetwork(String categoryId) {
		final OperationResult<List<Banner>> result = new OperationResult<List<Banner>>();
		String responseString = null;
		try {
			final String accessToken = mAccessTokenSource.getAccessToken();
			responseString = mNetworkClient.getCategoryBanner(categoryId, accessToken);
			result.resultObject = mCatalogParser.parseBanner(responseString);
		} catch (ParserException e) {
			AppUtils.handleParserException(result, mCatalogParser, responseString);
		} catch (NetworkUnavailableException e) {
			result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
		} catch (LowConnectionException e) {
			result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
		}
		return result;
	}

	@Override
	public OperationResult<List<Banner>> getSubCategoryBannerFromNetwork(String subcategoryId) {
		final OperationResult<List<Banner>> result = new OperationResult<List<Banner>>();
		String responseString = null;
		try {
			final String accessToken = mAccessTokenSource.getAccessToken();
			responseString = mNetworkClient.getSubCategoryBanner(subcategoryId, accessToken);
			result.resultObject = mCatalogParser.parseBanner(responseString);
		} catch (ParserException e) {
			AppUtils.handleParserException(result, mCatalogParser, responseString);
		} catch (NetworkUnavailableException e) {
			result.clientCode = ClientCodes.CODE_NETWORK_UNAVAILABLE;
		} catch (LowConnectionException e) {
			result.clientCode = ClientCodes.CODE_LOW_CONNECTION;
		}
		return result;
	}

}
