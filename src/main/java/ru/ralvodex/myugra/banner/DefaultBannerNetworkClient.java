/*
 * Builds one GET URL for each banner type by putting the id into a path template and adding the
 * access token as the "token" query parameter. It fetches the response body as a string with the
 * inherited getStringResponseFromUrl, which may throw NetworkUnavailableException or
 * LowConnectionException.
 */
package ru.ralvodex.myugra.banner;

import android.content.Context;

import java.net.URL;
import java.util.Locale;

import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.URLBuilder;

public class DefaultBannerNetworkClient extends AbsNetworkClient implements IBannerNetworkClient {
	
	public DefaultBannerNetworkClient(Context context) {
		super(context);
	}
	
	/**
	 * %s is replaced with the id as given. Locale.US keeps the formatting the same whatever the
	 * device locale.
	 */
	private static final String GET_BANNER_CITY     = "http://203.0.113.10/api/v1/city_banners/%s";
	private static final String GET_BANNER_CATEGORY = "http://203.0.113.10/api/v1/category_banners/%s";
	private static final String GET_BANNER_SUBCATEGORY = "http://203.0.113.10/api/v1/subcategory_banners/%s";

	@Override
	public String getCityBanner(String cityId, String accessToken) throws NetworkUnavailableException, LowConnectionException {
		final URLBuilder urlBuilder = new URLBuilder();
		final String page = String.format(Locale.US, GET_BANNER_CITY, cityId);
		urlBuilder.setPage(page);
		// The access token travels as a query parameter, not a header.
		urlBuilder.appendGetKeyValuePair("token", accessToken);
		final URL url = urlBuilder.createURL();
		return getStringResponseFromUrl(url);
	}
	
	@Override
	public String getCategoryBanner(String categoryId, String accessToken) throws NetworkUnavailableException, LowConnectionException {
		final URLBuilder urlBuilder = new URLBuilder();
		final String page = String.format(Locale.US, GET_BANNER_CATEGORY, categoryId);
		urlBuilder.setPage(page);
		urlBuilder.appendGetKeyValuePair("token", accessToken);
		final URL url = urlBuilder.createURL();
		return getStringResponseFromUrl(url);
	}
	
	@Override
	public String getSubCategoryBanner(String subcategoryId, String accessToken) throws NetworkUnavailableException, LowConnectionException {
		final URLBuilder urlBuilder = new URLBuilder();
		final String page = String.format(Locale.US, GET_BANNER_SUBCATEGORY, subcategoryId);
		urlBuilder.setPage(page);
		urlBuilder.appendGetKeyValuePair("token", accessToken);
		final URL url = urlBuilder.createURL();
		return getStringResponseFromUrl(url);
	}
	
}
