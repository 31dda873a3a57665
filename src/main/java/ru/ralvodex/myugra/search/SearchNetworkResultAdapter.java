/*
 * Flattens a SearchNetworkResult into the base adapter's single item list, in fixed order:
 * publications, then photo reports, magazines and cards. Each item's type is stored in mItemTypes
 * under the index it takes in mItems, so position and type stay aligned. Example: two publications
 * and one card give types 0 and 0 at indices 0 and 1, and type 3 at index 2. A new result replaces
 * the old contents and notifies the list. Every row is drawn through the base class's card view.
 */
package ru.ralvodex.myugra.search;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.SearchNetworkResult;

public final class SearchNetworkResultAdapter extends AbsSearchResultAdapter {


    /**
     * Type ids are 0 to 3, which fits Android's rule that view types lie between 0 and
     * getViewTypeCount() - 1.
     */
    public static final int ITEM_TYPE_PUBLICATION = 0;
    public static final int ITEM_TYPE_PHOTOREPORT = 1;
    public static final int ITEM_TYPE_MAGAZINE = 2;
    public static final int ITEM_TYPE_CARD = 3;
    private static final int[] ITEM_TYPES = {ITEM_TYPE_PUBLICATION, ITEM_TYPE_PHOTOREPORT, ITEM_TYPE_MAGAZINE, ITEM_TYPE_CARD};

    public SearchNetworkResultAdapter(ISearchResultAdapterListener listener) {
        super(listener);
    }


    @Override
    public void setSearchResult(Object searchResult) {
        // The cast runs before the null check, which is fine because casting null does not throw.
        SearchNetworkResult networkResult = (SearchNetworkResult) searchResult;
        mItems.clear();
        mItemTypes.clear();
        // A null result leaves both collections cleared, so the list shows as empty after the
        // notify.
        if (searchResult != null) {
            final List<Publication> publications = networkResult.copyPublications();
            final int publicationCount = publications.size();
            for (int i = 0; i < publicationCount; i++) {
                Publication item = publications.get(i);
                // The key is mItems.size() before the add, which is the index this item is about
                // to take.
                mItemTypes.put(mItems.size(), ITEM_TYPE_PUBLICATION);
                mItems.add(item);
            }
            final List<PhotoReport> photoReports = networkResult.copyPhotoReports();
            final int photoReportCount = photoReports.size();
            for (int i = 0; i < photoReportCount; i++) {
                PhotoReport item = photoReports.get(i);
                mItemTypes.put(mItems.size(), ITEM_TYPE_PHOTOREPORT);
                mItems.add(item);
            }

            final List<MagazineIssue> magazines = networkResult.copyMagazines();
            final int magazineCount = magazines.size();
            for (int i = 0; i < magazineCount; i++) {
                MagazineIssue item = magazines.get(i);
                mItemTypes.put(mItems.size(), ITEM_TYPE_MAGAZINE);
                mItems.add(item);
            }

            final List<Card> cards = networkResult.copyCards();
            final int cardsCount = cards.size();
            for (int i = 0; i < cardsCount; i++) {
                Card item = cards.get(i);
                mItemTypes.put(mItems.size(), ITEM_TYPE_CARD);
                mItems.add(item);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Reports all four types, so each type gets its own pool of recycled views.
        return ITEM_TYPES.length;
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView;
        // todo other types
        rootView = getCardView(position, convertView, parent);
        return rootView;
    }
}
