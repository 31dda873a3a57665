/*
 * Holds one subcategory of a city's catalogue, with its identifiers, display texts and an ordered
 * list of cards. Cards are added one by one and can be looked up by index or id, or sampled at
 * random while skipping one card. The subcategory can be sent through a Parcel or deep-copied with
 * clone(), and both keep every field, sortOrder included. equals and hashCode compare all fields
 * except sortOrder, so two subcategories that differ only in order are equal.
 */
package ru.ralvodex.myugra.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import ru.ralvodex.myugra.utils.AppUtils;

public final class SubCategory implements Parcelable, Cloneable {
	
	public String id;
	public String parentId;
	public String cityId;
	public String key;
	/**
	 * Parcelled and cloned, but left out of equals, hashCode and toString.
	 */
	public int sortOrder;
	
	public String name;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}

	// текстовое описание, отображается под названием подкатегории
	public String info;
	
	// используется для выбора типа карт на главной странице выбора гостиниц, ресторанов и тд.
	// Это название заменяет стандартное название подкатегории в заголовке полученной таблицы
	private String cardTypeName;
	
	public void setCardTypeName(String cardTypeName) {
		this.cardTypeName = cardTypeName;
	}
	
	public String getTitle() {
		// An empty or null card type name falls back to the plain name, e.g. name "Hotels" with
		// cardTypeName "" gives "Hotels".
		return cardTypeName != null && !cardTypeName.equals("")? cardTypeName : name;
	}

	/** список карт */
	private List<Card> mCards = new ArrayList<Card>();
	
	public List<Card> getCards() {
		return mCards;
	}
	
	public void addCard(Card card) {
		mCards.add(card);
	}
	
	public int getCardsCount() {
		return mCards.size();
	}
	
	public Card getCardAt(int index) {
		return mCards.get(index);
	}
	
	/**
	 * Linear scan that returns the first card whose id matches, or null when none does.
	 */
	public Card getCardById(String id) {
		Card result = null;
		for (Card card : mCards) {
			if (card.id.equals(id)) {
				result = card;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Picks distinct cards at random from this subcategory, leaving out the card whose id equals
	 * exceptionCardId, and returns them in the order they were drawn.
	 */
	public List<Card> getRandomCards(int resultCardsCountMax, String exceptionCardId) {
		List<Card> result = new ArrayList<Card>();
		Set<String> cardIds = new HashSet<String>();
		// One card is held back for the excluded one, so with 5 cards and a maximum of 3 the
		// target is 3, and with a single card it is 0 and the list comes back empty.
		int resultCardsCount = Math.min(getCardsCount() - 1, resultCardsCountMax);
		if (resultCardsCount > 0) {
			int randomSize = getCardsCount();
			Random random = new Random();
			// Draws indices with repetition and keeps only unseen ids that are not excluded, until
			// the target count of distinct ids is reached.
			while (cardIds.size() < resultCardsCount) {
				int randomIndex = random.nextInt(randomSize);
				Card card = getCardAt(randomIndex);
				String cardId = card.id;
				if (!cardId.equals(exceptionCardId) && !cardIds.contains(cardId)) {
					cardIds.add(cardId);
					result.add(card);
				}
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((parentId == null) ? 0 : parentId.hashCode());
		result = prime * result + ((cityId == null) ? 0 : cityId.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		result = prime * result + ((info == null) ? 0 : info.hashCode());
		result = prime * result + ((cardTypeName == null) ? 0 : cardTypeName.hashCode());
		result = prime * result + mCards.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (obj == null || !(obj instanceof SubCategory)) {
			return false;
		}
		
		SubCategory other = (SubCategory) obj;
		
		return AppUtils.fieldEqualsCompat(id, other.id) &&
				AppUtils.fieldEqualsCompat(parentId, other.parentId) &&
				AppUtils.fieldEqualsCompat(cityId, other.cityId) &&
				AppUtils.fieldEqualsCompat(name, other.name) &&
				AppUtils.fieldEqualsCompat(key, other.key) &&
				AppUtils.fieldEqualsCompat(info, other.info) &&
				AppUtils.fieldEqualsCompat(cardTypeName, other.cardTypeName) &&
				mCards.equals(other.mCards);
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName() +
			" [id=" + id +
			", parentId=" + parentId +
			", cityId=" + cityId +
			", name=" + name +
			", key=" + key +
			", info=" + info +
			", cardTypeName=" + cardTypeName +
			", mCards=" + mCards +
			"]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel exactly; sortOrder sits
		// between info and cardTypeName.
		dest.writeString(id);
		dest.writeString(parentId);
		dest.writeString(cityId);
		dest.writeString(name);
		dest.writeString(key);
		dest.writeString(info);
		dest.writeInt(sortOrder);
		dest.writeString(cardTypeName);
		dest.writeList(mCards);
	}

	private static class SubCategoryParcelableCreator implements Parcelable.Creator<SubCategory> {
		
		@Override
		public SubCategory createFromParcel(Parcel source) {
			SubCategory result = new SubCategory();
			// The creator's class loader is passed to readArrayList so the parcelled Card elements
			// can be rebuilt.
			ClassLoader classLoader = getClass().getClassLoader();
			
			result.id = source.readString();
			result.parentId = source.readString();
			result.cityId = source.readString();
			result.name = source.readString();
			result.key = source.readString();
			result.info = source.readString();
			result.sortOrder = source.readInt();
			result.cardTypeName = source.readString();
			// Appends to the list created by the field initialiser, so the result holds only the
			// cards read from the parcel.
			result.mCards.addAll( source.readArrayList(classLoader) );
			return result;
		}

		@Override
		public SubCategory[] newArray(int size) {
			return new SubCategory[size];
		}
	}
	
	public static final Parcelable.Creator<SubCategory> CREATOR = new SubCategoryParcelableCreator();

	@Override
	public SubCategory clone() {
		// Builds a new instance instead of calling super.clone(), so the copy gets its own cards
		// list rather than sharing the original's.
		SubCategory result = new SubCategory();
		
		result.id = id;
		result.parentId = parentId;
		result.cityId = cityId;
		result.name = name;
        result.key = key;
        result.info = info;
        result.sortOrder = sortOrder;
        result.cardTypeName = cardTypeName;
		
		for (Card cardToClone : mCards) { 
			// Each card is replaced by its own clone(), so changes to the copy's list do not touch
			// this subcategory's list.
			result.mCards.add(cardToClone.clone());
		}
		
		return result;
	}

}
