/*
 * Turns catalog UI activity (screen resumes, taps on entity details, search submissions and
 * calendar navigation) into analytics screen views and events, sent through the inherited
 * trackScreen and trackEvent methods. Static maps, filled once in static initializers, translate
 * entity type strings, publication types, social service names and search sources into Russian
 * labels or custom dimension indices. Entity screens and entity events share helpers that build
 * the category and subcategory dimensions from a CatalogHierarchy, falling back to the entity's
 * own type when the hierarchy has no category. The class declares no instance fields and each call
 * creates its own hit builder, so calls can come in any order.
 */
package ru.ralvodex.myugra.catalog;

import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.ralvodex.myugra.analytics.GoogleAnalyticsPlugin;
import ru.ralvodex.myugra.analytics.GoogleTrackerWrapper;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Card;
import ru.ralvodex.myugra.entities.CatalogHierarchy;
import ru.ralvodex.myugra.entities.MagazineIssue;
import ru.ralvodex.myugra.entities.PhotoReport;
import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.search.ISearchManager;
import ru.ralvodex.myugra.utils.CalendarHelper;

/**
 * Final plugin that only formats names and dimensions; the tracker wrapper passed to the
 * constructor is handed straight to the superclass, which does the sending.
 */
public final class CatalogGoogleAnalyticsPlugin
        extends GoogleAnalyticsPlugin
        implements ICatalogAnalyticsPlugin {

    private static final String CATALOG = "Каталог";
    private static final String PUBLICATIONS = "Публикации";
    private static final String PHOTOREPORTS = "Фотоотчеты";
    private static final String MAGAZINES = "Журнал";
    private static final String NEWS = "Новости";
    private static final String ACTIONS = "Акции";
    private static final String CALENDAR = "Календарь";
    private static final String TOURS = "Туры";
    private static final String ETHNICS = "Этнотуры";
    private static final String FAVORITES = "Избранное";
    /**
     * Indexed by a one-based month number minus one in onMonthClick, so only values 1 to 12 are
     * valid there.
     */
    private static final String[] MONTHES = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    /**
     * Keys are the strings returned by BaseEntity.getEntityType(); a type missing here makes get
     * return null, which StringBuilder.append writes as the text "null".
     */
    private static final Map<String, String> sEntityTypesToNames = new HashMap<>();

    static {
        sEntityTypesToNames.put("card", CATALOG);
        sEntityTypesToNames.put("publication", PUBLICATIONS);
        sEntityTypesToNames.put("photoreport", PHOTOREPORTS);
        sEntityTypesToNames.put("magazine", MAGAZINES);
    }

    /**
     * Used for publication list screen names and as the category fallback for publications; a type
     * not listed here yields a null screen name or a "null" category.
     */
    private static final Map<Publication.Type, String> sPublicationTypeToNames = new HashMap<>();

    static {
        sPublicationTypeToNames.put(Publication.Type.ACTION, ACTIONS);
        sPublicationTypeToNames.put(Publication.Type.NEWS, NEWS);
        sPublicationTypeToNames.put(Publication.Type.EVENT, CALENDAR);
        sPublicationTypeToNames.put(Publication.Type.TOUR, TOURS);
        sPublicationTypeToNames.put(Publication.Type.ETHNIC, ETHNICS);
    }

    /**
     * The same service names are passed to entity.getSocialLink in onEntityScreenResume, so each
     * key must match the name that method expects as well as map to its custom dimension index.
     */
    private static final Map<String, Integer> sSocialServicesToIndices = new HashMap<>();

    static {
        sSocialServicesToIndices.put("Facebook", INDEX_HAS_FACEBOOK);
        sSocialServicesToIndices.put("Vkontakte", INDEX_HAS_VKONTAKTE);
        sSocialServicesToIndices.put("Instagram", INDEX_HAS_INSTAGRAM);
        sSocialServicesToIndices.put("Twitter", INDEX_HAS_TWITTER);
        sSocialServicesToIndices.put("WWW", INDEX_HAS_WWW);
        sSocialServicesToIndices.put("YouTube", INDEX_HAS_YOUTUBE);
    }

    /**
     * Shares its keys with sSocialServicesToIndices; a service name not listed here gives a null
     * event action.
     */
    private static final Map<String, String> sSocialServicesToActions = new HashMap<>();

    static {
        sSocialServicesToActions.put("Facebook", "Ссылка на Facebook");
        sSocialServicesToActions.put("Vkontakte", "Ссылка на VKontakte");
        sSocialServicesToActions.put("Instagram", "Ссылка на Instagram");
        sSocialServicesToActions.put("Twitter", "Ссылка на Twitter");
        sSocialServicesToActions.put("WWW", "Посмотреть сайт");
        sSocialServicesToActions.put("YouTube", "Видеозаписи");
    }

    /**
     * CATALOG is not a key because onSearchTextSubmit builds that action from the hierarchy
     * instead.
     */
    private static final Map<ISearchManager.SearchSource, String> sSearchSourcesToActions = new HashMap<>();

    static {
        sSearchSourcesToActions.put(ISearchManager.SearchSource.NEWS, NEWS);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.ACTIONS, ACTIONS);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.EVENTS, CALENDAR);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.TOURS, TOURS);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.ETHNICS, ETHNICS);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.PHOTOREPORTS, PHOTOREPORTS);
        sSearchSourcesToActions.put(ISearchManager.SearchSource.MAGAZINES, MAGAZINES);
    }

    public CatalogGoogleAnalyticsPlugin(GoogleTrackerWrapper trackerWrapper) {
        super(trackerWrapper);
    }

    // region ICatalogAnalyticsPlugin methods

    @Override
    public void onCityScreenResume() {
        // A null hierarchy makes the screen name just the catalog label with no " - " suffixes.
        String screenName = buildScreenName(null);
        trackScreen(screenName);
    }

    @Override
    public void onCategoryScreenResume(CatalogHierarchy hierarchy) {
        // Category and subcategory screens use the same builder; they differ only in which
        // hierarchy fields are set, for example category A alone gives "Каталог - A".
        String screenName = buildScreenName(hierarchy);
        trackScreen(screenName);
    }

    @Override
    public void onSubCategoryScreenResume(CatalogHierarchy hierarchy) {
        String screenName = buildScreenName(hierarchy);
        trackScreen(screenName);
    }

    @Override
    public void onCardScreenResume(Card card, CatalogHierarchy hierarchy, boolean hasLongDescription) {
        onEntityScreenResume(card, hierarchy, hasLongDescription);
    }

    @Override
    public void onPublicationListScreenResume(Publication.Type publicationType) {
        // An unmapped type yields null here, and that null is passed on as the screen name.
        String screenName = sPublicationTypeToNames.get(publicationType);
        trackScreen(screenName);
    }

    @Override
    public void onPublicationScreenResume(Publication publication, CatalogHierarchy hierarchy, boolean hasLongDescription) {
        onEntityScreenResume(publication, hierarchy, hasLongDescription);
    }

    @Override
    public void onPhotoReportListScreenResume() {
        trackScreen(PHOTOREPORTS);
    }

    @Override
    public void onPhotoReportScreenResume(PhotoReport photoReport, CatalogHierarchy hierarchy, boolean hasLongDescription) {
        onEntityScreenResume(photoReport, hierarchy, hasLongDescription);
    }

    @Override
    public void onMagazineIssueListScreenResume() {
        trackScreen(MAGAZINES);
    }

    @Override
    public void onMagazineIssueScreenResume(MagazineIssue magazineIssue, CatalogHierarchy hierarchy, boolean hasLongDescription) {
        onEntityScreenResume(magazineIssue, hierarchy, hasLongDescription);
    }

    @Override
    public void onFavoritesScreenResume() {
        trackScreen(FAVORITES);
    }

    @Override
    public void onEntityAddedToFavorites(BaseEntity entity, CatalogHierarchy hierarchy) {
        // The favorites, expand, phone, email, schedule, photo and audio list handlers all go
        // through onEntityEvent and differ only in this action text.
        String action = "Добавлено в избранное";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityRemovedFromFavorites(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Удалено из избранного";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityExpandButtonClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Развернуто описание";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntitySocialButtonClick(BaseEntity entity, CatalogHierarchy hierarchy, String serviceName) {
        // The service name must match a key of sSocialServicesToActions, otherwise the event has a
        // null action.
        String action = sSocialServicesToActions.get(serviceName);
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityPhoneClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Телефон";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityEmailClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Email";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntitySimilarCardsClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Список похожих мест";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityWorkTimeClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Расписание";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityImageListClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Фотографии";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityAudioListClick(BaseEntity entity, CatalogHierarchy hierarchy) {
        String action = "Аудиозаписи";
        onEntityEvent(entity, hierarchy, action);
    }

    @Override
    public void onEntityAudioPlayClick(BaseEntity entity, CatalogHierarchy hierarchy,
                                       AudioDescriptor audioDescriptor, int duration) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        // category
        builder.setCustomDimension(INDEX_CATEGORY, buildCategoriesValue(entity, hierarchy));
        // The subcategory dimension is omitted, not set to an empty string, when there is no
        // hierarchy.
        if (hierarchy != null) {
            builder.setCustomDimension(INDEX_SUBCATEGORY, buildSubCategoriesValue(hierarchy));
        }

        String category = buildEntityTypeName(entity);
        String action = "Проигрывание аудиозаписи";
        String label = audioDescriptor.getFileNameWithoutDate();
        // The int duration is widened to long to become the numeric event value.
        long value = duration;

        trackEvent(category, action, label, value, builder);
    }

    @Override
    public void onSearchTextSubmit(ISearchManager.SearchSource searchSource,
                                   CatalogHierarchy hierarchy, String searchString) {
        String category = "Поиск";
        String action;
        // Catalog searches use the catalog screen name as the action, so a search in category A,
        // subcategory B is reported with action "Каталог - A - B".
        if (searchSource == ISearchManager.SearchSource.CATALOG) {
            action = buildScreenName(hierarchy);
        } else {
            action = sSearchSourcesToActions.get(searchSource);
        }
        String label = searchString;
        trackEvent(category, action, label);
    }

    @Override
    public void onCalendarDateClick(Date date, boolean empty) {
        String category = "Календарь";
        String action = "Выбор даты";
        // Label is the day, month and four-digit year joined by dashes, zero-padded by the
        // "dd-MM-yyyy" pattern.
        String label = CalendarHelper.getStringFromDate(date, "dd-MM-yyyy");

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        // Records whether the chosen date had nothing on it, as "True" or "False".
        builder.setCustomDimension(INDEX_EMPTY_DATE, booleanToString(empty));

        trackEvent(category, action, label, builder);
    }

    @Override
    public void onCalendarPrevMonthClick(int prevMonth) {
        String action = "Предыдущий месяц";
        onMonthClick(action, prevMonth);
    }

    @Override
    public void onCalendarNextMonthClick(int nextMonth) {
        String action = "Следующий месяц";
        onMonthClick(action, nextMonth);
    }

    // endregion

    private static String buildScreenName(CatalogHierarchy hierarchy) {
        // Builds "Каталог", then appends " - category" and " - subcategory" for whichever are
        // present; category A with subcategory B gives "Каталог - A - B", and only subcategory B
        // gives "Каталог - B".
        StringBuilder sb = new StringBuilder();
        sb.append(CATALOG);
        if (hierarchy != null) {
            if (hierarchy.category != null) {
                sb.append(" - ").append(hierarchy.category.name);
            }
            if (hierarchy.subCategory != null) {
                sb.append(" - ").append(buildSubCategoriesValue(hierarchy));
            }
        }
        return sb.toString();
    }

    /**
     * Picks the category dimension in order of precedence: the hierarchy category name, else the
     * label of the publication's type, else the label of the entity type.
     */
    private static String buildCategoriesValue(BaseEntity entity, CatalogHierarchy hierarchy) {
        StringBuilder sb = new StringBuilder();
        if (hierarchy != null && hierarchy.category != null) {
            sb.append(hierarchy.category.name);
        } else {
            if (entity.getEntityType().equals("publication")) {
                // The cast relies on only Publication instances reporting the "publication" entity
                // type; any other class would throw ClassCastException.
                Publication publication = (Publication) entity;
                sb.append(sPublicationTypeToNames.get(publication.type));
            } else {
                sb.append(sEntityTypesToNames.get(entity.getEntityType()));
            }
        }

        return sb.toString();
    }

    /**
     * Returns an empty string when the hierarchy or its subcategory is null, so callers never get
     * null from here.
     */
    private static String buildSubCategoriesValue(CatalogHierarchy hierarchy) {
        StringBuilder sb = new StringBuilder();
        if (hierarchy != null && hierarchy.subCategory != null) {
            sb.append(hierarchy.subCategory.getName());
        }
        return sb.toString();
    }

    /**
     * Screen name for an entity detail screen, "Карточка - " followed by the entity title; a null
     * title becomes "null".
     */
    private static String buildEntityScreenName(BaseEntity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Карточка").append(" - ")
                .append(entity.title);
        return sb.toString();
    }

    /**
     * Event category by entity type, for example a "photoreport" entity gives "Карточка -
     * Фотоотчеты"; an unmapped type ends in "null".
     */
    private static String buildEntityTypeName(BaseEntity entity) {
        StringBuilder sb = new StringBuilder();
        sb.append("Карточка").append(" - ")
                .append(sEntityTypesToNames.get(entity.getEntityType()));
        return sb.toString();
    }

    /**
     * Shared by the card, publication, photo report and magazine issue screens; it sends one
     * screen view carrying "True"/"False" dimensions that describe which detail sections the
     * entity has.
     */
    private void onEntityScreenResume(BaseEntity entity, CatalogHierarchy hierarchy, boolean hasLongDescription) {
        String screenName = buildEntityScreenName(entity);

        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();

        // long description
        builder.setCustomDimension(INDEX_HAS_LONG_DESCRIPTION, booleanToString(hasLongDescription));

        // category
        builder.setCustomDimension(INDEX_CATEGORY, buildCategoriesValue(entity, hierarchy));
        if (hierarchy != null) {
            builder.setCustomDimension(INDEX_SUBCATEGORY, buildSubCategoriesValue(hierarchy));
        }

        // images
        builder.setCustomDimension(INDEX_HAS_IMAGE_LIST, booleanToString(entity.getImagesCount() > 0));

        // social
        for (String name : sSocialServicesToIndices.keySet()) {
            // For each of the six services the dimension is "True" only when the link is
            // non-empty; HashMap iteration order is unspecified, but each index is set once, so
            // the order has no effect.
            String value = entity.getSocialLink(name);
            boolean hasValue = !TextUtils.isEmpty(value);
            // Unboxing cannot see a null here because the name comes from the same map's key set.
            int index = sSocialServicesToIndices.get(name);
            builder.setCustomDimension(index, booleanToString(hasValue));
        }

        // audio
        builder.setCustomDimension(INDEX_HAS_AUDIO, booleanToString(entity.hasAudio()));

        // work time
        builder.setCustomDimension(INDEX_HAS_WORK_TIME, booleanToString(entity.hasWorkTime()));

        // email
        builder.setCustomDimension(INDEX_HAS_EMAIL, booleanToString(entity.hasEmail()));

        // phones
        builder.setCustomDimension(INDEX_HAS_PHONES, booleanToString(entity.hasPhones()));

        trackScreen(screenName, builder);
    }

    /**
     * Event category is the entity type name, not the catalog category, and the label is the
     * entity title; the catalog category and subcategory travel as custom dimensions instead.
     */
    private void onEntityEvent(BaseEntity entity, CatalogHierarchy hierarchy, String action) {
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();

        // category
        builder.setCustomDimension(INDEX_CATEGORY, buildCategoriesValue(entity, hierarchy));
        if (hierarchy != null) {
            builder.setCustomDimension(INDEX_SUBCATEGORY, buildSubCategoriesValue(hierarchy));
        }

        String category = buildEntityTypeName(entity);
        String label = entity.title;

        trackEvent(category, action, label, builder);
    }

    private void onMonthClick(String action, int monthIndex) {
        String category = "Календарь";
        // Month numbers are one-based, so 1 gives "Январь" and 12 gives "Декабрь"; 0 or 13 throws
        // ArrayIndexOutOfBoundsException.
        String label = MONTHES[monthIndex - 1];
        trackEvent(category, action, label);
    }

    private static String booleanToString(boolean value) {
        // Every boolean custom dimension in this class is sent as one of these two strings.
        return value ? "True" : "False";
    }
}
