package ru.ralvodex.myugra.base;

import ru.ralvodex.myugra.entities.Category;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.entities.SubCategory;

/**
 * Interface that describes methods that must be implemented
 * by each entity catalog fragments to handle click events of it's containing items
 */
public interface CatalogItemClickListener {

    /**
     * Each callback passes the fragment that raised the click, so one host can serve several
     * catalog fragments.
     */
    void onEntityClick(BaseFragment sender, IFavoriteType favoriteEntity);

    void onCategoryClick(BaseFragment sender, Category clickedCategory);

    void onSubCategoryClick(BaseFragment sender, SubCategory clickedSubCategory);
}
