/*
 * Contract for getting banner lists by city, category or subcategory id, each wrapped in an
 * OperationResult. It also declares a listener for the start and end of a per-banner operation
 * that has a Boolean result.
 */
package ru.ralvodex.myugra.banner;

import java.util.List;

import ru.ralvodex.myugra.entities.Banner;
import ru.ralvodex.myugra.entities.OperationResult;

public interface IBannerManager {

    public static interface OnOperationListener {
        void onOperationStart(IBannerManager source, Banner banner);

        void onOperationFinish(IBannerManager source, Banner banner,
                               OperationResult<Boolean> result);
    }
    
    OperationResult<List<Banner>> getCityBannerFromNetwork(String cityId);
    OperationResult<List<Banner>> getCategoryBannerFromNetwork(String categoryId);
    OperationResult<List<Banner>> getSubCategoryBannerFromNetwork(String subcategoryId);

}
