// Stand-in for the app's own API server (which can't be had here), for local runs and tests.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Catalog side of the stand-in server: city pack, cards, featured cards, publications, magazines,
 * photo reports, picture of the day, weather, search, banners, splash image and global settings,
 * answered from the JSON files in the data directory in the shapes JsonCatalogParser reads.
 *
 * <p>Cards come whole from cards.json; the server adds their publications (from
 * publications.json, by "card") both as "publics" (grouped by type, read by the streaming card
 * reader) and as "publications" (one array, read by the object parser of search and favourites).
 * The city pack gets each subcategory's cards under "cards", after its "key". A card asked by id
 * also carries its review stats (see UserContentRoutes#withReviewStats).
 */
public final class CatalogRoutes implements StubServer.Routes {

    private static final String API = "/api/v1";
    private static final int CARDS_PAGE_SIZE = 50;
    private static final int PUBLICATIONS_PAGE_SIZE = 20;

    /** Server code of an unknown id (entities/ServerCodes.CODE_OBJECT_NOT_FOUND). */
    private static final int CODE_OBJECT_NOT_FOUND = 4;
    /** Server code of a malformed request (entities/ServerCodes.CODE_INPUT_FORMAT_ERROR). */
    private static final int CODE_INPUT_FORMAT_ERROR = 5;

    private static final Pattern ENCODED = Pattern.compile("%[0-9A-Fa-f]{2}");

    /** URL segment of a publications list (AbsNetworkClient constants) to "publicationType". */
    private static final Map<String, String> sPublicationTypes = new LinkedHashMap<>();
    static {
        sPublicationTypes.put("news", "news");
        sPublicationTypes.put("actions", "action");
        sPublicationTypes.put("events", "event");
        sPublicationTypes.put("tours", "tour");
        sPublicationTypes.put("ethnics", "ethnic");
    }

    private Map<String, Object> mCityPackSource;
    private List<Map<String, Object>> mCards;
    private List<Map<String, Object>> mPublications;
    private List<Map<String, Object>> mMagazines;
    private List<Map<String, Object>> mPhotoReports;
    private Map<String, Object> mPicture;
    private List<Map<String, Object>> mForecasts;
    private List<Map<String, Object>> mBanners;
    private Object mSplash;
    private Object mGlobalSettings;

    /** Subcategory id to its city id, and category id to its subcategory ids. */
    private final Map<String, String> mSubCategoryCities = new HashMap<>();
    private final Map<String, List<String>> mCategorySubCategories = new HashMap<>();

    private String mCityPackJson;

    @Override
    public void register(StubServer server) {
        load(server);

        server.get(API + "/citypack/version", request -> {
            String current = cityPackVersion();
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("update", !current.equals(request.param("version")));
            body.put("version", current);
            return StubServer.Response.json(body);
        });
        server.get(API + "/citypack", request -> StubServer.Response.bytes(
                "application/json; charset=utf-8", mCityPackJson.getBytes(StandardCharsets.UTF_8)));

        server.get(API + "/cards/{id}", request -> orNotFound(server.routes(UserContentRoutes.class)
                .withReviewStats(card(request.pathParam("id")))));
        server.get(API + "/categories/{id}/cards", request -> {
            List<String> subCategories = mCategorySubCategories.get(request.pathParam("id"));
            if (subCategories == null) {
                return StubServer.Response.code(CODE_OBJECT_NOT_FOUND);
            }
            List<Object> cards = new ArrayList<>();
            for (String subCategoryId : subCategories) {
                cards.addAll(cardsOfSubCategory(subCategoryId));
            }
            return StubServer.Response.json(object("cards", cards));
        });
        server.get(API + "/subcategories/{id}/cards", request -> {
            String subCategoryId = request.pathParam("id");
            if (!mSubCategoryCities.containsKey(subCategoryId)) {
                return StubServer.Response.code(CODE_OBJECT_NOT_FOUND);
            }
            List<Object> cards = page(cardsOfSubCategory(subCategoryId), intParam(request, "skip"),
                    CARDS_PAGE_SIZE);
            return StubServer.Response.json(object("cards", cards));
        });
        server.get(API + "/featured/{cityId}", request -> {
            String cityId = request.pathParam("cityId");
            if (!mSubCategoryCities.containsValue(cityId)) {
                return StubServer.Response.code(CODE_OBJECT_NOT_FOUND);
            }
            return StubServer.Response.json(featuredCards(cityId));
        });

        server.get(API + "/picture_of_the_day", request -> {
            Map<String, Object> picture = Json.copy(mPicture);
            picture.put("publications", expandPublications(picture.get("publications")));
            return StubServer.Response.json(picture);
        });
        server.get(API + "/weather", request -> weather(request));

        server.get(API + "/publications/{typeOrId}", request -> {
            String type = sPublicationTypes.get(request.pathParam("typeOrId"));
            if (type == null) {
                return orNotFound(publication(request.pathParam("typeOrId")));
            }
            return StubServer.Response.json(publicationList(type, request.param("city"),
                    intParam(request, "year"), intParam(request, "skip")));
        });
        server.get(API + "/magazines", request ->
                StubServer.Response.json(object("magazines", copyAll(mMagazines))));
        server.get(API + "/magazines/{id}", request -> orNotFound(magazine(request.pathParam("id"))));
        server.get(API + "/photoreports", request -> {
            String cityId = request.param("city");
            List<Object> reports = new ArrayList<>();
            for (Map<String, Object> report : mPhotoReports) {
                if (cityId == null || cityId.equals(report.get("city"))) {
                    reports.add(photoReport((String) report.get("_id")));
                }
            }
            return StubServer.Response.json(object("photoreports", reports));
        });
        server.get(API + "/photoreports/{id}", request -> orNotFound(photoReport(request.pathParam("id"))));

        server.get(API + "/search", request -> search(request, null, true, true, true));
        server.get(API + "/search/publications/{type}", request -> {
            String type = sPublicationTypes.get(request.pathParam("type"));
            return type == null ? StubServer.Response.status(404, "Not found")
                    : search(request, type, false, false, false);
        });
        server.get(API + "/search/magazines", request -> search(request, "", false, true, false));
        server.get(API + "/search/photoreports", request -> search(request, "", false, false, true));

        server.get(API + "/banner", request -> StubServer.Response.json(mSplash));
        server.get(API + "/city_banners/{id}", request -> banners("city", request.pathParam("id")));
        server.get(API + "/category_banners/{id}", request -> banners("category", request.pathParam("id")));
        server.get(API + "/subcategory_banners/{id}", request -> banners("subcategory", request.pathParam("id")));
        server.get(API + "/global_settings", request -> StubServer.Response.json(mGlobalSettings));
    }

    // <editor-fold desc="accessors for other routes classes">

    public String cityPackVersion() {
        return (String) mCityPackSource.get("version");
    }

    /** A card as the app reads it, or null for an unknown id. */
    public Map<String, Object> card(String id) {
        Map<String, Object> card = findById(mCards, id);
        return card == null ? null : fullCard(card);
    }

    public Map<String, Object> publication(String id) {
        return Json.copy(findById(mPublications, id));
    }

    public Map<String, Object> magazine(String id) {
        return Json.copy(findById(mMagazines, id));
    }

    /** A photo report with its related event ("publication") expanded, or null. */
    public Map<String, Object> photoReport(String id) {
        Map<String, Object> report = Json.copy(findById(mPhotoReports, id));
        if (report != null && report.get("publication") instanceof String) {
            Map<String, Object> event = publication((String) report.get("publication"));
            if (event != null) {
                report.put("publication", event);
            } else {
                report.remove("publication");
            }
        }
        return report;
    }

    public List<String> cityIds() {
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> city : list(mCityPackSource.get("cities"))) {
            ids.add((String) city.get("_id"));
        }
        return ids;
    }

    // </editor-fold>

    private void load(StubServer server) {
        mCityPackSource = map(server.readData("citypack.json"));
        mCards = list(map(server.readData("cards.json")).get("cards"));
        mPublications = list(map(server.readData("publications.json")).get("publications"));
        mMagazines = list(map(server.readData("magazines.json")).get("magazines"));
        mPhotoReports = list(map(server.readData("photoreports.json")).get("photoreports"));
        mPicture = map(server.readData("picture_of_the_day.json"));
        mForecasts = list(map(server.readData("weather.json")).get("forecasts"));
        mBanners = list(map(server.readData("banners.json")).get("banners"));
        mSplash = server.readData("splash.json");
        mGlobalSettings = server.readData("global_settings.json");

        for (Map<String, Object> city : list(mCityPackSource.get("cities"))) {
            for (Map<String, Object> category : list(city.get("categories"))) {
                List<String> subCategoryIds = new ArrayList<>();
                for (Map<String, Object> subCategory : list(category.get("subcategories"))) {
                    subCategoryIds.add((String) subCategory.get("_id"));
                    mSubCategoryCities.put((String) subCategory.get("_id"), (String) city.get("_id"));
                }
                mCategorySubCategories.put((String) category.get("_id"), subCategoryIds);
            }
        }
        for (Object value : mCityPackSource.values()) {
            // common categories: arrays of subcategories, each naming its city
            if (value instanceof List && value != mCityPackSource.get("cities")) {
                for (Map<String, Object> subCategory : list(value)) {
                    mSubCategoryCities.put((String) subCategory.get("_id"), (String) subCategory.get("city"));
                }
            }
        }
        mCityPackJson = Json.write(buildCityPack());
    }

    /** The pack with each subcategory's cards added after its other members. */
    private Map<String, Object> buildCityPack() {
        Map<String, Object> pack = Json.copy(mCityPackSource);
        for (Map.Entry<String, Object> entry : pack.entrySet()) {
            if (entry.getKey().equals("cities")) {
                for (Map<String, Object> city : list(entry.getValue())) {
                    for (Map<String, Object> category : list(city.get("categories"))) {
                        for (Map<String, Object> subCategory : list(category.get("subcategories"))) {
                            subCategory.put("cards", cardsOfSubCategory((String) subCategory.get("_id")));
                        }
                    }
                }
            } else if (entry.getValue() instanceof List) {
                for (Map<String, Object> subCategory : list(entry.getValue())) {
                    subCategory.put("cards", cardsOfSubCategory((String) subCategory.get("_id")));
                }
            }
        }
        return pack;
    }

    private Map<String, Object> fullCard(Map<String, Object> source) {
        Map<String, Object> card = Json.copy(source);
        Map<String, Object> publics = new LinkedHashMap<>();
        List<Object> publications = new ArrayList<>();
        for (Map<String, Object> publication : mPublications) {
            if (source.get("_id").equals(publication.get("card"))) {
                String type = (String) publication.get("publicationType");
                @SuppressWarnings("unchecked")
                List<Object> ofType = (List<Object>) publics.computeIfAbsent(type, k -> new ArrayList<Object>());
                ofType.add(Json.copy(publication));
                publications.add(Json.copy(publication));
            }
        }
        if (!publications.isEmpty()) {
            card.put("publics", publics);
            card.put("publications", publications);
        }
        return card;
    }

    private List<Object> cardsOfSubCategory(String subCategoryId) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> card : mCards) {
            if (subCategoryId.equals(card.get("subcategory"))) {
                found.add(card);
            }
        }
        found.sort(Comparator.comparingLong(c -> number(c.get("sortOrder"))));
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> card : found) {
            result.add(fullCard(card));
        }
        return result;
    }

    /** {"tag": [{"card": {...}}, ...]} for the tags of the city's cards ("tags" is comma-separated). */
    private Map<String, Object> featuredCards(String cityId) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map<String, Object> card : mCards) {
            Object tags = card.get("tags");
            if (!(tags instanceof String) || !cityId.equals(mSubCategoryCities.get(card.get("subcategory")))) {
                continue;
            }
            for (String tag : ((String) tags).split(",")) {
                tag = tag.trim();
                if (!tag.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    List<Object> tagged = (List<Object>) result.computeIfAbsent(tag, k -> new ArrayList<Object>());
                    tagged.add(object("card", fullCard(card)));
                }
            }
        }
        return result;
    }

    /**
     * {"total": n, "publications": [...]}: one type, newest first; a city keeps that city's
     * publications and those without a city; a year keeps those whose start..end touches it.
     */
    private Map<String, Object> publicationList(String type, String cityId, int year, int skip) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> publication : mPublications) {
            if (!type.equals(publication.get("publicationType"))) {
                continue;
            }
            Object city = publication.get("city");
            if (cityId != null && city != null && !cityId.equals(city)) {
                continue;
            }
            if (year > 0) {
                int startYear = yearOf(publication.get("startDate"));
                int endYear = publication.get("endDate") != null ? yearOf(publication.get("endDate")) : startYear;
                if (year < startYear || year > endYear) {
                    continue;
                }
            }
            found.add(publication);
        }
        found.sort(Comparator.comparing((Map<String, Object> p) -> String.valueOf(p.get("startDate")))
                .reversed());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("total", found.size());
        result.put("publications", page(copyAll(found), skip, PUBLICATIONS_PAGE_SIZE));
        return result;
    }

    private List<Object> expandPublications(Object ids) {
        List<Object> result = new ArrayList<>();
        if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                Map<String, Object> publication = publication(String.valueOf(id));
                if (publication != null) {
                    result.add(publication);
                }
            }
        }
        return result;
    }

    /** The forecast of the city nearest to lat/lon, cut to cnt days: {"list": [...]}. */
    private StubServer.Response weather(StubServer.Request request) {
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(request.param("lat"));
            lon = Double.parseDouble(request.param("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            return StubServer.Response.code(CODE_INPUT_FORMAT_ERROR);
        }
        String nearestCity = null;
        double nearest = Double.MAX_VALUE;
        for (Map<String, Object> city : list(mCityPackSource.get("cities"))) {
            Map<String, Object> geo = map(city.get("geo"));
            double dLat = Double.parseDouble(String.valueOf(geo.get("latitude"))) - lat;
            double dLon = Double.parseDouble(String.valueOf(geo.get("longitude"))) - lon;
            double distance = dLat * dLat + dLon * dLon;
            if (distance < nearest) {
                nearest = distance;
                nearestCity = (String) city.get("_id");
            }
        }
        for (Map<String, Object> forecast : mForecasts) {
            if (forecast.get("city").equals(nearestCity)) {
                List<Object> days = new ArrayList<>(list(forecast.get("list")));
                int count = intParam(request, "cnt");
                if (count > 0 && count < days.size()) {
                    days = days.subList(0, count);
                }
                return StubServer.Response.json(object("list", Json.copy(days)));
            }
        }
        return StubServer.Response.code(CODE_OBJECT_NOT_FOUND);
    }

    /**
     * Entities whose title contains the query "q", ignoring case. publicationType null: every
     * type; "": no publications.
     */
    private StubServer.Response search(StubServer.Request request, String publicationType,
                                       boolean cards, boolean magazines, boolean photoReports) {
        String query = request.param("q");
        // the app encodes the query before the URL is built, so it may arrive encoded twice
        while (query != null && ENCODED.matcher(query).find()) {
            try {
                query = java.net.URLDecoder.decode(query, "UTF-8");
            } catch (Exception e) {
                break;
            }
        }
        if (query == null || query.trim().isEmpty()) {
            return StubServer.Response.code(CODE_INPUT_FORMAT_ERROR);
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        Map<String, Object> result = new LinkedHashMap<>();
        if (publicationType == null || !publicationType.isEmpty()) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> publication : mPublications) {
                if ((publicationType == null || publicationType.equals(publication.get("publicationType")))
                        && matches(publication, needle)) {
                    found.add(Json.copy(publication));
                }
            }
            result.put("publications", found);
        }
        if (photoReports) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> report : mPhotoReports) {
                if (matches(report, needle)) {
                    found.add(photoReport((String) report.get("_id")));
                }
            }
            result.put("photoreports", found);
        }
        if (magazines) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> magazine : mMagazines) {
                if (matches(magazine, needle)) {
                    found.add(Json.copy(magazine));
                }
            }
            result.put("magazines", found);
        }
        if (cards) {
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> card : mCards) {
                if (matches(card, needle)) {
                    found.add(fullCard(card));
                }
            }
            result.put("cards", found);
        }
        return StubServer.Response.json(result);
    }

    private static boolean matches(Map<String, Object> entity, String needle) {
        Object title = entity.get("title");
        return title instanceof String && ((String) title).toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * City banners are those with no category; category banners those with no subcategory. Sorted
     * by "order".
     */
    private StubServer.Response banners(String field, String id) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> banner : mBanners) {
            boolean matches = id.equals(banner.get(field));
            if (field.equals("city")) {
                matches = matches && banner.get("category") == null && banner.get("subcategory") == null;
            } else if (field.equals("category")) {
                matches = matches && banner.get("subcategory") == null;
            }
            if (matches) {
                found.add(banner);
            }
        }
        found.sort(Comparator.comparingLong(b -> number(b.get("order"))));
        return StubServer.Response.json(copyAll(found));
    }

    private static StubServer.Response orNotFound(Object entity) {
        return entity == null ? StubServer.Response.code(CODE_OBJECT_NOT_FOUND) : StubServer.Response.json(entity);
    }

    private static Map<String, Object> findById(List<Map<String, Object>> entities, String id) {
        for (Map<String, Object> entity : entities) {
            if (entity.get("_id").equals(id)) {
                return entity;
            }
        }
        return null;
    }

    private static List<Object> copyAll(List<Map<String, Object>> entities) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> entity : entities) {
            result.add(Json.copy(entity));
        }
        return result;
    }

    private static List<Object> page(List<Object> items, int skip, int size) {
        if (skip >= items.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(items.subList(Math.max(skip, 0), Math.min(items.size(), Math.max(skip, 0) + size)));
    }

    private static Map<String, Object> object(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }

    private static int intParam(StubServer.Request request, String name) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int yearOf(Object date) {
        String s = String.valueOf(date);
        return s.length() >= 4 ? Integer.parseInt(s.substring(0, 4)) : 0;
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object value) {
        return value == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) value;
    }
}
