/*
 * Calls that catalog screens and widgets make to report what the user views and does, so that an
 * analytics plugin can record them. Screen methods receive the entity being shown and its
 * CatalogHierarchy, so a report can be placed within the catalog tree. Entity actions take a
 * BaseEntity, so one method serves cards, publications, photo reports and magazine issues alike.
 */
package ru.ralvodex.myugra.catalog;

import java.util.Date;

import ru.ralvodex.myugra.R;
import ru.ralvodex.myugra.analytics.IAnalyticsPlugin;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.search.ISearchManager;

/**
 * Интерфейс трэкер-плагина для каталога: экраны города, категорий, карточек, публикаций,
 * фотоотчётов, журнала, избранного, действия на карточке, поиск и календарь событий.
 */
public interface ICatalogAnalyticsPlugin extends IAnalyticsPlugin {

    /**
     * Lookup key for getPluginById.
     */
    int ID = R.id.catalog_analytics_plugin;

    // Screens; call from onResume()

    void onCityScreenResume();

    /**
     * The hierarchy locates the category within the catalog tree for the report.
     */
    void onCategoryScreenResume(CatalogHierarchy hierarchy);

    void onSubCategoryScreenResume(CatalogHierarchy hierarchy);

    /**
     * hasLongDescription tells whether the card has a description long enough to be expandable,
     * which onEntityExpandButtonClick then reports.
     */
    void onCardScreenResume(Card card, CatalogHierarchy hierarchy, boolean hasLongDescription);

    void onPublicationListScreenResume(Publication.Type publicationType);

    /**
     * The hierarchy and hasLongDescription have the same meaning here as for cards, applied to a
     * single publication.
     */
    void onPublicationScreenResume(Publication publication, CatalogHierarchy hierarchy,
                                   boolean hasLongDescription);

    void onPhotoReportListScreenResume();

    void onPhotoReportScreenResume(PhotoReport photoReport, CatalogHierarchy hierarchy,
                                   boolean hasLongDescription);

    void onMagazineIssueListScreenResume();

    void onMagazineIssueScreenResume(MagazineIssue magazineIssue, CatalogHierarchy hierarchy,
                                     boolean hasLongDescription);

    void onFavoritesScreenResume();

    // Entity actions

    void onEntityAddedToFavorites(BaseEntity entity, CatalogHierarchy hierarchy);

    /**
     * This is the counterpart of onEntityAddedToFavorites and takes the same arguments, so adds
     * and removals can be matched in reports.
     */
    void onEntityRemovedFromFavorites(BaseEntity entity, CatalogHierarchy hierarchy);

    /**
     * This reports the user expanding the long description of an entity.
     */
    void onEntityExpandButtonClick(BaseEntity entity, CatalogHierarchy hierarchy);

    /**
     * @param serviceName social service name, e.g. "Facebook", "Vkontakte", "WWW"
     */
    void onEntitySocialButtonClick(BaseEntity entity, CatalogHierarchy hierarchy, String serviceName);

    void onEntityPhoneClick(BaseEntity entity, CatalogHierarchy hierarchy);

    void onEntityEmailClick(BaseEntity entity, CatalogHierarchy hierarchy);

    void onEntitySimilarCardsClick(BaseEntity entity, CatalogHierarchy hierarchy);

    void onEntityWorkTimeClick(BaseEntity entity, CatalogHierarchy hierarchy);

    void onEntityImageListClick(BaseEntity entity, CatalogHierarchy hierarchy);

    void onEntityAudioListClick(BaseEntity entity, CatalogHierarchy hierarchy);

    /**
     * audioDescriptor identifies which track of the entity was played, and duration is that
     * track's length as the caller passes it.
     */
    void onEntityAudioPlayClick(BaseEntity entity, CatalogHierarchy hierarchy,
                                AudioDescriptor audioDescriptor, int duration);

    // Search and events calendar

    void onSearchTextSubmit(ISearchManager.SearchSource searchSource, CatalogHierarchy hierarchy,
                            String searchString);

    /**
     * @param empty true when the chosen date has no events
     */
    void onCalendarDateClick(Date date, boolean empty);

    /**
     * prevMonth and nextMonth are the month numbers the calendar moves to, as passed by the
     * calendar view.
     */
    void onCalendarPrevMonthClick(int prevMonth);

    void onCalendarNextMonthClick(int nextMonth);
}
