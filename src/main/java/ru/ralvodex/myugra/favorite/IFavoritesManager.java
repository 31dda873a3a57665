/*
 * Defines the store of the user's favorites: cards, publications, photo reports, magazine issues
 * and realty. Each category has blocking and Async add and remove methods, a getter, and has-by-id
 * checks, and three categories also offer lookup by id. Listeners added with
 * registerOnOperationListener are told when operations start and finish. The manager also listens
 * for changes in user info status through IUserInfoManager.
 */
package ru.ralvodex.myugra.favorite;

import java.util.List;

import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.OperationResult;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.profile.IUserInfoManager;

public interface IFavoritesManager extends IUserInfoManager.OnUserInfoStatusChangeListener {
    void addCard(Card card);
    void addCardAsync(Card card);
    void removeCard(Card card);
    void removeCardAsync(Card card);
    void addPublication(Publication publication);
    void addPublicationAsync(Publication publication);
    void removePublication(Publication publication);
    void removePublicationAsync(Publication publication);
    void addPhotoReport(PhotoReport photoReport);
    void addPhotoReportAsync(PhotoReport photoReport);
    void removePhotoReport(PhotoReport photoReport);
    void removePhotoReportAsync(PhotoReport photoReport);
    void addMagazineIssue(MagazineIssue magazineIssue);
    void addMagazineIssueAsync(MagazineIssue magazineIssue);
    void removeMagazineIssue(MagazineIssue magazineIssue);
    void removeMagazineIssueAsync(MagazineIssue magazineIssue);
    void addRealty(RealEstateInfo realty);
    void addRealtyAsync(RealEstateInfo realty);
    void removeRealty(RealEstateInfo realty);
    void removeRealtyAsync(RealEstateInfo realty);

    /**
     * Realty comes back as ids only, unlike the other categories, so callers resolve them against
     * a catalog, as FavoritesGroupLoader does with the cached realty catalog.
     */
    List<String> getRealtyIds();
    List<Card> getCards();
    List<Publication> getPublications();
    List<PhotoReport> getPhotoReports();
    List<MagazineIssue> getMagazineIssues();

    Publication getPublicationById(String id);
    PhotoReport getPhotoReportById(String id);
    MagazineIssue getMagazineIssueById(String id);

    void registerOnOperationListener(OnOperationListener listener);
    void unregisterOnOperationListener(OnOperationListener listener);
    boolean pushOperations();
    void pushOperationsAsync();

    boolean hasPublication(String id);
    boolean hasPhotoReport(String id);
    boolean hasCard(String id);
    boolean hasMagazineIssue(String id);
    boolean hasRealty(String id);

    /**
     * onOperationFinish carries an OperationResult with server and client codes;
     * FavoritesListFragment treats the operation as successful only when both are CODE_OK and then
     * reloads its list.
     */
    interface OnOperationListener {
        void onOperationStart(IFavoritesManager sender);
        void onOperationFinish(IFavoritesManager sender, OperationResult<Boolean> result);
    }
}
