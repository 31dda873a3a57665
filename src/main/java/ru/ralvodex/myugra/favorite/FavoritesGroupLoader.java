/*
 * Builds, on a background thread, the grouped favorites list that FavoritesListFragment shows. It
 * reads each category from IFavoritesManager, turns the saved realty ids into full records by
 * matching them against the cached realty catalog from IRealtyManager, and splits publications by
 * their type. Each non-empty category is then wrapped in a FavoritesGroup, in a fixed order. The
 * city pack is read from cache first if the catalog manager has none in memory.
 */
package ru.ralvodex.myugra.favorite;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.ArrayList;
import java.util.List;

import ru.ralvodex.myugra.catalog.ICatalogManager;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.FavoritesGroup;
import ru.ralvodex.myugra.entities.IFavoriteType;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.entities.RealtyFilter;
import ru.ralvodex.myugra.realty.IRealtyManager;

public final class FavoritesGroupLoader extends AsyncTaskLoader<List<FavoritesGroup>> {
    private final IFavoritesManager mFavoritesManager;
    private final ICatalogManager mCatalogManager;
    private final IRealtyManager mRealtyManager;

    public FavoritesGroupLoader(Context context, ICatalogManager catalogManager, IFavoritesManager favoritesManager,
                                IRealtyManager realtyManager) {
        super(context);
        mCatalogManager = catalogManager;
        mFavoritesManager = favoritesManager;
        mRealtyManager = realtyManager;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Calls forceLoad on every start instead of delivering an earlier result, so each start of
        // the loader runs a new load.
        forceLoad();
    }

    @Override
    public List<FavoritesGroup> loadInBackground() {
        // Reads the city pack from cache only when none is in memory, leaving an existing one
        // untouched.
        if(mCatalogManager.getCityPack() == null) {
            mCatalogManager.loadCityPackFromCache();
        }
        List<FavoritesGroup> groups = new ArrayList<>();
        List<Card> cards = mFavoritesManager.getCards();
        List<String> realtyIds = mFavoritesManager.getRealtyIds();
        List<RealEstateInfo> realtys = new ArrayList<>();
        // A newly built RealtyFilter is passed, so the cached catalog is queried with the filter's
        // default settings.
        RealtyFilter filter = new RealtyFilter();
        List<RealEstateInfo> allRealtys = mRealtyManager.getRealtyCatalogFromCache(filter);
        // The outer loop runs over the saved ids, so the result keeps their order: ids [a, b]
        // against catalog [b, a] give [a, b]. An id with no cached record is silently left out. A
        // catalog holding the same id twice adds that record twice.
        for(String realtyId: realtyIds) {
            for(RealEstateInfo real: allRealtys) {
                if(real.id.equals(realtyId)) {
                    realtys.add(real);
                }
            }
        }
        List<Publication> publications = mFavoritesManager.getPublications();
        List<PhotoReport> reports = mFavoritesManager.getPhotoReports();
        List<MagazineIssue> magazines = mFavoritesManager.getMagazineIssues();
        List<Publication> news = new ArrayList<>();
        List<Publication> actions = new ArrayList<>();
        List<Publication> events = new ArrayList<>();
        List<Publication> tours = new ArrayList<>();
        List<Publication> ethnics = new ArrayList<>();
        // разбиение новостей по типам для отображения блоков
        for(Publication publication: publications) {
            if(publication.type == Publication.Type.NEWS) {
                news.add(publication);
            } else if(publication.type == Publication.Type.ACTION) {
                actions.add(publication);
            } else if(publication.type == Publication.Type.EVENT) {
                events.add(publication);
            } else if(publication.type == Publication.Type.TOUR) {
                tours.add(publication);
            } else if(publication.type == Publication.Type.ETHNIC) {
                ethnics.add(publication);
            }
        }
        // The order of these adds fixes the order of the returned groups: realty, actions, events,
        // cards, photo reports, magazines, tours, ethnic, news.
        List<List<? extends IFavoriteType>> rawGroups = new ArrayList<>();
        rawGroups.add(realtys);
        rawGroups.add(actions);
        rawGroups.add(events);
        rawGroups.add(cards);
        rawGroups.add(reports);
        rawGroups.add(magazines);
        rawGroups.add(tours);
        rawGroups.add(ethnics);
        rawGroups.add(news);
        for(List<? extends IFavoriteType> rawGroup: rawGroups) {
            // Empty categories get no group, so with no favorites at all the result is an empty
            // list, not null.
            if(!rawGroup.isEmpty()) {
                groups.add(new FavoritesGroup(rawGroup));
            }
        }
        return groups;
    }
}
