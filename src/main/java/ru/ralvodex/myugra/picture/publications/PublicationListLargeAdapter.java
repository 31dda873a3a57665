/*
 * Binds publications to PublicationListLargeItem rows. Each row gets a type icon from a static
 * type-to-drawable map, a firm name and the content text, and getImageForPosition gives the base
 * class each publication's image descriptor. The firm name comes from the publication itself. When
 * that is empty, it comes from the Card returned by the adapter listener, so setAdapterListener
 * must be called before any row is bound.
 */
package ru.ralvodex.myugra.picture.publications;

import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.base.list.BaseEntityListItem;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.utils.AppUtils;

public class PublicationListLargeAdapter extends BaseEntityListAdapter<Publication> {

    public static interface IPublicationListLargeAdapterListener {
        public Card getRelatedCardForPublication(PublicationListLargeAdapter sender,
                                                 Publication publication);
    }

    private IPublicationListLargeAdapterListener mAdapterListener;

    /**
     * Covers five publication types; getImageResource unboxes the looked-up value, so every type
     * that gets bound needs an entry here.
     */
    private static final Map<Publication.Type, Integer> sTypeToImageResource =
            new HashMap<Publication.Type, Integer>();
    static {
        sTypeToImageResource.put(Publication.Type.NEWS,   R.drawable.menu_news);
        sTypeToImageResource.put(Publication.Type.ACTION, R.drawable.menu_action);
        sTypeToImageResource.put(Publication.Type.EVENT,  R.drawable.picture_publication_event);
        sTypeToImageResource.put(Publication.Type.TOUR,   R.drawable.menu_tours);
        sTypeToImageResource.put(Publication.Type.ETHNIC, R.drawable.menu_ethnotours);
    }

    public PublicationListLargeAdapter() {
        super(android.R.color.transparent);
    }

    @Override
    protected BaseEntityListItem newView(ViewGroup parent) {
        return new PublicationListLargeItem(parent.getContext());
    }

    @Override
    protected void bindView(int position, BaseEntityListItem view) {
        super.bindView(position, view);
        // The cast holds because newView only ever creates PublicationListLargeItem rows.
        PublicationListLargeItem item = (PublicationListLargeItem) view;
        Publication publication = getItem(position);
        item.setPublicationTypeImage(getImageResource(publication.type));
        item.setRelatedCardName(getFirmName(publication));
        item.setContentText(publication.content);
    }

    public void setAdapterListener(IPublicationListLargeAdapterListener listener) {
        mAdapterListener = listener;
    }

    private int getImageResource(Publication.Type type) {
        return sTypeToImageResource.get(type);
    }

    /**
     * If the publication has firm info, the listener is not asked. If it is empty and the listener
     * returns a card, the card's firm info is used. If the listener returns null, the
     * publication's own empty value is returned and shown.
     */
    private String getFirmName(Publication publication) {
        String result = publication.getFirmNameInfo();
        if (AppUtils.isStringEmpty(result)) {
            Card relatedCard = mAdapterListener.getRelatedCardForPublication(this, publication);
            if (relatedCard != null) {
                result = relatedCard.getFirmNameInfo();
            }
        }
        return result;
    }

    @Override
    protected ImageDescriptor getImageForPosition(int position) {
        return getItem(position).image;
    }
}
