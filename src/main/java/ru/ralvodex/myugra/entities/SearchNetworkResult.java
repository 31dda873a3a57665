/*
 * Gathers search hits of four kinds, magazine issues, photo reports, publications and cards, each
 * in its own private list. Setters copy their argument into a new ArrayList, and the copy methods
 * return a new ArrayList. So outside code can change a returned list without touching this object,
 * while the add methods and clear change the held lists directly. Equality and hashing compare all
 * four lists in order.
 */
package ru.ralvodex.myugra.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Структура, объединяющая в себе результаты поиска в журналах, публикациях и др.
 *
 */
public final class SearchNetworkResult {
	private List<MagazineIssue> mMagazinesList;
	private List<PhotoReport> mReportsList;
	private List<Publication> mPublicationsList;
	private List<Card> mCardList;

	/**
	 * Each list starts empty through its setter, so all four fields are non-null from construction
	 * on. A setter given null throws before it replaces its field.
	 */
	public SearchNetworkResult() {
		setMagazines(new ArrayList<MagazineIssue>());
		setPhotoReports(new ArrayList<PhotoReport>());
		setPublications(new ArrayList<Publication>());
		setCardList(new ArrayList<Card>());
	}

	public void setMagazines(List<MagazineIssue> magazines) {
		mMagazinesList = new ArrayList<MagazineIssue>(magazines);
	}

	public List<MagazineIssue> copyMagazines() {
		return new ArrayList<MagazineIssue>(mMagazinesList);
	}

	public void addMagazine(MagazineIssue magazine) {
		mMagazinesList.add(magazine);
	}

	public void setPhotoReports(List<PhotoReport> photoreport) {
		mReportsList = new ArrayList<PhotoReport>(photoreport);
	}

	public List<PhotoReport> copyPhotoReports() {
		return new ArrayList<PhotoReport>(mReportsList);
	}

	public void addPhotoReport(PhotoReport photoreport) {
		mReportsList.add(photoreport);
	}

	public void setPublications(List<Publication> publications) {
		mPublicationsList = new ArrayList<Publication>(publications);
	}

	public void setCardList(List<Card> cardList) {
		mCardList = new ArrayList<Card>(cardList);
	}

	public List<Publication> copyPublications() {
		return new ArrayList<Publication>(mPublicationsList);
	}

	public List<Card> copyCards() {
		return new ArrayList<Card>(mCardList);
	}

	public void addCard(Card card) {
		mCardList.add(card);
	}

	public void addPublication(Publication publication) {
		mPublicationsList.add(publication);
	}

	/**
	 * True only when all four lists are empty; one hit of any kind makes the result non-empty.
	 */
	public boolean isEmpty() {
		return (mMagazinesList.isEmpty() && mReportsList.isEmpty()
				&& mPublicationsList.isEmpty() && mCardList.isEmpty());
	}

	public void clear() {
		mMagazinesList.clear();
		mReportsList.clear();
		mPublicationsList.clear();
		mCardList.clear();
	}

	/**
	 * Folds the four lists that equals compares, in the same order, using multiplier 31, so equal
	 * results hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mMagazinesList.hashCode();
		result = prime * result + mReportsList.hashCode();
		result = prime * result + mPublicationsList.hashCode();
		result = prime * result + mCardList.hashCode();
		return result;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;

		if (this == o) {
			return true;
		}

		if (o == null || !(o instanceof SearchNetworkResult)) {
			return false;
		}

		// Two results are equal only when each list matches element by element in the same order.
		final SearchNetworkResult other = (SearchNetworkResult) o;
		result = result && mMagazinesList.equals(other.mMagazinesList);
		result = result && mReportsList.equals(other.mReportsList);
		result = result && mPublicationsList.equals(other.mPublicationsList);
		result = result && mCardList.equals(other.mCardList);
		return result;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append(" [mMagazinesList=")
				.append(mMagazinesList)
				.append("; mReportsList=")
				.append(mReportsList)
				.append("; mPublicationsList=")
				.append(mPublicationsList)
				.append("; mCardList=")
				.append(mCardList)
				.append("]");
		return sb.toString();
	}
}
