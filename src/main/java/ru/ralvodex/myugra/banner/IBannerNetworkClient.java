/*
 * Contract that returns the raw response text for each banner type, given an id and access token,
 * and signals connectivity problems through checked exceptions.
 */
package ru.ralvodex.myugra.banner;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IBannerNetworkClient {

	String getCityBanner(String cityId, String accessToken) throws NetworkUnavailableException, LowConnectionException;
	String getCategoryBanner(String categoryId, String accessToken) throws NetworkUnavailableException, LowConnectionException;
	String getSubCategoryBanner(String subcategoryId, String accessToken) throws NetworkUnavailableException, LowConnectionException;
	
}
