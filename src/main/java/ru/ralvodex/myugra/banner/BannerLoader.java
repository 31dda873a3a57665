/*
 * Loads the banner list for one city, category or subcategory id on a background thread. Each load
 * builds its own network client, JSON parser and access-token source, hands them to
 * DefaultBannerManager, and calls the fetch method that matches the banner type given to the
 * constructor.
 */
package ru.ralvodex.myugra.banner;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.List;

import ru.ralvodex.myugra.IManagerFactory;
import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.parser.JsonCatalogParser;
import ru.ralvodex.myugra.profile.IAccessTokenSource;

public final class BannerLoader extends AsyncTaskLoader<OperationResult<List<Banner>>> {

	private Context context;
	private IManagerFactory managerFactory;
	private String categoryId;
	private BannerView.TypeBanner mTypeBanner;

	public BannerLoader(Activity context, String categoryId, BannerView.TypeBanner typeBanner) {
		super(context);
		this.context = context;
		// The activity's Application must implement IManagerFactory, or this cast throws
		// ClassCastException.
		managerFactory = (IManagerFactory) context.getApplication();
		this.categoryId = categoryId;
		this.mTypeBanner = typeBanner;
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Forces a fresh load on every start, so each start makes a new network request.
		forceLoad();
	}

	@Override
	public OperationResult<List<Banner>> loadInBackground() {
		// New collaborators on every load, so nothing is shared between loads.
		final DefaultBannerNetworkClient networkClient = new DefaultBannerNetworkClient(context);
		final JsonCatalogParser catalogParser = new JsonCatalogParser();
		final IAccessTokenSource accessTokenSource = managerFactory.getUserInfoManager();
		final DefaultBannerManager bannerManager = new DefaultBannerManager(catalogParser, networkClient,
				accessTokenSource);
		// Stays null when the type matches none of the three values, for example a null type.
		OperationResult<List<Banner>> result = null;
		if (mTypeBanner == BannerView.TypeBanner.CITY) {
			result = bannerManager.getCityBannerFromNetwork(categoryId);
		} else if (mTypeBanner == BannerView.TypeBanner.CATEGORY) {
			result = bannerManager.getCategoryBannerFromNetwork(categoryId);
		} else if (mTypeBanner == BannerView.TypeBanner.SUBCATEGORY) {
			result = bannerManager.getSubCategoryBannerFromNetwork(categoryId);
		}
		return result;
	}
}
