/*
 * Card-typed list adapter that hands construction straight to the base adapter, with or without a
 * background resource for list items.
 */
package ru.ralvodex.myugra.catalog.cards;

import ru.ralvodex.myugra.base.list.BaseEntityListAdapter;
import ru.ralvodex.myugra.entities.Card;

public class CardsListAdapter extends BaseEntityListAdapter<Card> {

    public CardsListAdapter() {
        super();
    }

    public CardsListAdapter(int itemBgResource) {
        super(itemBgResource);
    }

}
