/*
 * Gathers search hits of three kinds, categories, subcategories and cards, each in its own private
 * list. Every setter stores a new ArrayList built from its argument, and every copy method hands
 * out a new ArrayList. So a caller's list and a held list never alias, though the element objects
 * are shared. The add methods and clear work on the held lists in place, and isEmpty is true only
 * when all three lists are empty.
 */
package ru.ralvodex.myugra.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Структура, объединяющая в себе результаты поиска в категориях и карточках
 *
 */
public final class SearchCatalogResult {
	private List<Category> mCategoriesList;
	private List<SubCategory> mSubcategoriesList;
	private List<BaseEntity> mCardsList;

	/**
	 * Going through the setters with empty lists leaves no field null, so isEmpty, clear, equals
	 * and hashCode can use the lists without null checks.
	 */
	public SearchCatalogResult() {
		setCategories(new ArrayList<Category>());
		setSubCategories(new ArrayList<SubCategory>());
		setCards(new ArrayList<BaseEntity>());
	}

	/**
	 * Passing null throws NullPointerException from the ArrayList copy constructor before the
	 * field is replaced.
	 */
	public void setCategories(List<Category> categories) {
		mCategoriesList = new ArrayList<Category>(categories);
	}

	public List<Category> copyCategories() {
		return new ArrayList<Category>(mCategoriesList);
	}

	public void addCategory(Category category) {
		mCategoriesList.add(category);
	}

	public void setSubCategories(List<SubCategory> subcategories) {
		mSubcategoriesList = new ArrayList<SubCategory>(subcategories);
	}

	public List<SubCategory> copySubCategories() {
		return new ArrayList<SubCategory>(mSubcategoriesList);
	}

	public void addSubCategory(SubCategory subCategory) {
		mSubcategoriesList.add(subCategory);
	}

	public void setCards(List<BaseEntity> cards) {
		mCardsList = new ArrayList<BaseEntity>(cards);
	}

	public List<BaseEntity> copyCards() {
		return new ArrayList<BaseEntity>(mCardsList);
	}

	public void addCard(BaseEntity card) {
		mCardsList.add(card);
	}

	public boolean isEmpty() {
		return (mCategoriesList.isEmpty() && mSubcategoriesList.isEmpty() && mCardsList.isEmpty());
	}

	public void clear() {
		mCategoriesList.clear();
		mSubcategoriesList.clear();
		mCardsList.clear();
	}

	/**
	 * Folds the three lists' hashes with multiplier 31. A list's hash depends on order, so the
	 * same hits in a different order give a different hash, which is consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCategoriesList.hashCode();
		result = prime * result + mSubcategoriesList.hashCode();
		result = prime * result + mCardsList.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;

		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof SearchCatalogResult)) {
			return false;
		}

		final SearchCatalogResult other = (SearchCatalogResult) o;
		result = result && mCategoriesList.equals(other.mCategoriesList);
		result = result && mSubcategoriesList.equals(other.mSubcategoriesList);
		result = result && mCardsList.equals(other.mCardsList);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append(" [mCategoriesList=")
				.append(mCategoriesList)
				.append("; mSubcategoriesList=")
				.append(mSubcategoriesList)
				.append("; mCardsList=")
				.append(mCardsList)
				.append("]");
		return sb.toString();
	}
}
