package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Realty: the catalog with its revisions (full answer and history since a revision), one realty,
 * the cities, the users' applications with photos and states, and a place look-up answered like
 * Google Maps' place autocomplete and place details from a small address table. Sample data:
 * realty.json. Added by {@link UserRoutes}, whose users, tokens and lock it uses.
 *
 * <p>An application reaches the catalog when accepted, which a real server's staff would do:
 * {@link #setRealtyApplicationState}. Each catalog change takes a new revision.
 */
public final class RealtyRoutes implements StubServer.Routes {

    private static final String API = UserRoutes.API;

    private static final List<String> ESTATE_TYPES = Arrays.asList("flat", "cottage", "stead", "garage", "commerce");
    private static final List<String> STATES = Arrays.asList("new", "accepted", "review", "remove", "changed");
    /** The enumerated fields and their values (those JsonCatalogParser maps). */
    private static final Map<String, List<String>> ENUM_FIELDS = new LinkedHashMap<>();
    static {
        ENUM_FIELDS.put("leasePeriod", Arrays.asList("daily", "longTime"));
        ENUM_FIELDS.put("flatType", Arrays.asList("newBuilding", "oldBuilding"));
        ENUM_FIELDS.put("flatMaterial", Arrays.asList("brick", "panel", "block", "monolite", "wood"));
        ENUM_FIELDS.put("cottageType", Arrays.asList("house", "dacha", "cottage", "townHouse"));
        ENUM_FIELDS.put("cottageMaterial", Arrays.asList("brick", "timber", "beam", "ceramsitBlock", "porevit",
                "gasBlock", "foamBlock", "sandwichPanel", "ferroconcrete", "experimental"));
        ENUM_FIELDS.put("steadType", Arrays.asList("locality", "dacha", "agriculture", "industry"));
        ENUM_FIELDS.put("garageType", Arrays.asList("garage", "carPlace"));
        ENUM_FIELDS.put("garageMaterial", Arrays.asList("brick", "panel", "block", "monolite", "wood", "clinker"));
        ENUM_FIELDS.put("carPlaceType", Arrays.asList("multistore", "underground", "covered", "openAir"));
        ENUM_FIELDS.put("commerceType", Arrays.asList("hotel", "office", "freeAssignment", "production",
                "warehouse", "commercial"));
    }
    private static final String[] INT_FIELDS = {"estateArea", "roomCount", "floor", "floorCount",
            "distanceFromCity", "landArea", "steadArea"};
    private static final String[] TEXT_FIELDS = {"phone", "commerceTitle"};

    private final UserRoutes mUsers;
    private List<Map<String, Object>> mCities;
    private List<Map<String, Object>> mPlaces;
    private final Map<String, Map<String, Object>> mCatalog = new LinkedHashMap<>();
    /** Catalog realty id to the revision of its last change, deletions included. */
    private final Map<String, Long> mChangeRevisions = new HashMap<>();
    private final List<String> mDeleted = new ArrayList<>();
    private long mRevision;
    private final List<Map<String, Object>> mApplications = new ArrayList<>();
    /** Application id to the id of the user who made it. */
    private final Map<String, String> mOwners = new HashMap<>();

    RealtyRoutes(UserRoutes users) {
        mUsers = users;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(StubServer server) {
        Map<String, Object> data = (Map<String, Object>) server.readData("realty.json");
        mRevision = ((Number) data.get("revision")).longValue();
        mCities = (List<Map<String, Object>>) data.get("cities");
        mPlaces = (List<Map<String, Object>>) data.get("places");
        for (Map<String, Object> realty : (List<Map<String, Object>>) data.get("estateCards")) {
            mCatalog.put((String) realty.get("_id"), realty);
            mChangeRevisions.put((String) realty.get("_id"), mRevision);
        }

        mUsers.get(API + "/estate", request -> {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("revision", mRevision);
            body.put("data", Json.copy(new ArrayList<>(mCatalog.values())));
            return StubServer.Response.json(body);
        });
        mUsers.get(API + "/estate/cities", request -> StubServer.Response.json(mCities));
        mUsers.get(API + "/estate/history/{revision}", this::history);
        mUsers.get(API + "/estate/{id}", request -> {
            String id = request.pathParam("id");
            Map<String, Object> realty = mCatalog.get(id);
            if (realty == null && mOwners.containsKey(id) && mOwners.get(id).equals(mUsers.userId(request))) {
                realty = application(id);
            }
            return realty == null ? UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND)
                    : StubServer.Response.json(realty);
        });

        mUsers.get(API + "/user/estate", request -> {
            String userId = mUsers.userId(request);
            if (userId == null) {
                return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
            }
            List<Object> mine = new ArrayList<>();
            for (Map<String, Object> application : mApplications) {
                if (userId.equals(mOwners.get(application.get("_id")))) {
                    mine.add(application);
                }
            }
            return StubServer.Response.json(mine);
        });
        mUsers.post(API + "/user/estate/add", request -> saveApplication(request, null));
        mUsers.post(API + "/user/estate/edit/{id}", request -> saveApplication(request, request.pathParam("id")));
        mUsers.get(API + "/user/estate/remove/{id}", this::removeApplication);

        mUsers.get("/maps/api/place/autocomplete/json", this::placeAutocomplete);
        mUsers.get("/maps/api/place/details/json", this::placeDetails);
    }

    /**
     * What a real server's staff does with an application: "accepted" publishes it into the
     * catalog (a new revision), "remove" takes it out of the catalog, "review" and the others only
     * set the state. The comment (null for none) is shown to the user. False for an unknown id or
     * state.
     */
    public boolean setRealtyApplicationState(String id, String state, String comment) {
        synchronized (mUsers.lock()) {
            Map<String, Object> application = application(id);
            if (application == null || !STATES.contains(state)) {
                return false;
            }
            application.put("applicationState", state);
            if (comment != null) {
                application.put("administratorComment", comment);
            } else {
                application.remove("administratorComment");
            }
            if (state.equals("accepted")) {
                Map<String, Object> realty = Json.copy(application);
                realty.remove("applicationState");
                realty.remove("administratorComment");
                putInCatalog(id, realty);
            } else if (state.equals("remove")) {
                removeFromCatalog(id);
            }
            return true;
        }
    }

    boolean hasRealty(String id) {
        return mCatalog.containsKey(id);
    }

    /**
     * {"revision", "updated", "deleted"}: the changes after the revision asked. A revision this
     * server never gave gets "updateDB": true, so the app loads the whole catalog.
     */
    private StubServer.Response history(StubServer.Request request) {
        long since;
        try {
            since = Long.parseLong(request.pathParam("revision"));
        } catch (NumberFormatException e) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("revision", mRevision);
        if (since > mRevision || since < 0) {
            body.put("updateDB", true);
            return StubServer.Response.json(body);
        }
        List<Object> updated = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : mCatalog.entrySet()) {
            if (mChangeRevisions.get(e.getKey()) > since) {
                updated.add(e.getValue());
            }
        }
        List<Object> deleted = new ArrayList<>();
        for (String id : mDeleted) {
            if (mChangeRevisions.get(id) > since) {
                deleted.add(id);
            }
        }
        body.put("updateDB", false);
        body.put("updated", updated);
        body.put("deleted", deleted);
        return StubServer.Response.json(body);
    }

    /** Adds (id null) or edits an application from the multipart fields and photos. */
    private StubServer.Response saveApplication(StubServer.Request request, String id) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        Map<String, Object> old = null;
        if (id != null) {
            old = application(id);
            if (old == null) {
                return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
            }
            if (!userId.equals(mOwners.get(id))) {
                return UserRoutes.code(UserRoutes.CODE_ACCESS_DENIED);
            }
        }
        Map<String, Object> realty = readRealty(request);
        if (realty == null) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        List<StubServer.Upload> uploads = request.files().get("imageList_upload");
        uploads = uploads == null ? new ArrayList<StubServer.Upload>() : uploads;
        for (StubServer.Upload upload : uploads) {
            if (UserRoutes.checkImage(upload) != UserRoutes.CODE_OK) {
                return UserRoutes.code(UserRoutes.checkImage(upload));
            }
        }

        List<Object> images = new ArrayList<>();
        if (old != null) {
            List<String> removed = request.params("imageList_remove");
            for (Object image : (List<?>) old.get("imageList")) {
                if (!removed.contains(((Map<?, ?>) image).get("_id"))) {
                    images.add(image);
                }
            }
        }
        for (StubServer.Upload upload : uploads) {
            images.add(mUsers.storeImage(upload));
        }
        Map<String, Object> application = new LinkedHashMap<>();
        application.put("_id", old != null ? old.get("_id") : mUsers.newId("estate"));
        application.put("title", title(realty));
        application.putAll(realty);
        if (!images.isEmpty()) {
            application.put("image", images.get(0));
            application.put("smallImage", images.get(0));
        }
        application.put("imageList", images);
        application.put("applicationState", old != null ? "changed" : "new");
        application.put("__v", old != null ? ((Number) old.get("__v")).intValue() + 1 : 0);
        application.put("isArchived", false);
        application.put("createdAt", old != null ? old.get("createdAt") : UserRoutes.now());
        if (old != null) {
            mApplications.set(mApplications.indexOf(old), application);
        } else {
            mApplications.add(application);
            mOwners.put((String) application.get("_id"), userId);
        }
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    /**
     * The realty fields of the request, or null when a required one (estateType, dealType, city,
     * address, description, the price of the deal) is missing or a value is not of its kind.
     */
    private Map<String, Object> readRealty(StubServer.Request request) {
        Map<String, Object> realty = new LinkedHashMap<>();
        String estateType = request.param("estateType");
        String dealType = request.param("dealType");
        String city = request.param("city");
        if (!ESTATE_TYPES.contains(estateType) || !("sale".equals(dealType) || "lease".equals(dealType))
                || city == null || findCity(city) == null || UserRoutes.isEmpty(request.param("address"))
                || UserRoutes.isEmpty(request.param("description"))) {
            return null;
        }
        realty.put("estateType", estateType);
        realty.put("dealType", dealType);
        realty.put("city", city);
        realty.put("address", request.param("address").trim());
        realty.put("description", request.param("description").trim());
        String priceKey = dealType.equals("sale") ? "saleSum" : "leaseSum";
        Integer price = intValue(request.param(priceKey));
        if (price == null || price < 0) {
            return null;
        }
        realty.put(priceKey, price);
        for (String key : INT_FIELDS) {
            String value = request.param(key);
            if (value != null) {
                if (intValue(value) == null) {
                    return null;
                }
                realty.put(key, intValue(value));
            }
        }
        for (Map.Entry<String, List<String>> e : ENUM_FIELDS.entrySet()) {
            String value = request.param(e.getKey());
            if (value != null) {
                if (!e.getValue().contains(value)) {
                    return null;
                }
                realty.put(e.getKey(), value);
            }
        }
        for (String key : TEXT_FIELDS) {
            if (!UserRoutes.isEmpty(request.param(key))) {
                realty.put(key, request.param(key).trim());
            }
        }
        String secured = request.param("secured");
        if (secured != null) {
            if (!secured.equals("true") && !secured.equals("false")) {
                return null;
            }
            realty.put("secured", Boolean.valueOf(secured));
        }
        String latitude = request.param("geo.latitude");
        String longitude = request.param("geo.longitude");
        if (latitude != null && longitude != null) {
            Map<String, Object> geo = new LinkedHashMap<>();
            geo.put("latitude", latitude);
            geo.put("longitude", longitude);
            realty.put("geo", geo);
        }
        return realty;
    }

    private StubServer.Response removeApplication(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        String id = request.pathParam("id");
        Map<String, Object> application = application(id);
        if (application == null) {
            return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
        }
        if (!userId.equals(mOwners.get(id))) {
            return UserRoutes.code(UserRoutes.CODE_ACCESS_DENIED);
        }
        mApplications.remove(application);
        mOwners.remove(id);
        removeFromCatalog(id);
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    private void putInCatalog(String id, Map<String, Object> realty) {
        mRevision++;
        mCatalog.put(id, realty);
        mDeleted.remove(id);
        mChangeRevisions.put(id, mRevision);
    }

    private void removeFromCatalog(String id) {
        if (mCatalog.remove(id) != null) {
            mRevision++;
            mDeleted.add(id);
            mChangeRevisions.put(id, mRevision);
        }
    }

    /** A title as the catalog shows it, from the kind of realty. */
    private static String title(Map<String, Object> realty) {
        switch ((String) realty.get("estateType")) {
            case "flat":
                return realty.get("roomCount") != null ? realty.get("roomCount") + "-комн. квартира" : "Квартира";
            case "cottage":
                return "Дом";
            case "stead":
                return "Земельный участок";
            case "garage":
                return "carPlace".equals(realty.get("garageType")) ? "Машиноместо" : "Гараж";
            default:
                return realty.get("commerceTitle") != null ? (String) realty.get("commerceTitle")
                        : "Коммерческая недвижимость";
        }
    }

    // <editor-fold desc="place look-up">

    /** {"predictions": [...], "status"} for the table's places whose city and address the input names. */
    private StubServer.Response placeAutocomplete(StubServer.Request request) {
        // Google's place autocomplete requires a key parameter and answers REQUEST_DENIED without
        // one. This stub never reads a key.
        String input = request.param("input");
        List<Object> predictions = new ArrayList<>();
        if (UserRoutes.isEmpty(input)) {
            return mapsAnswer("predictions", predictions, "INVALID_REQUEST");
        }
        String text = " " + normalize(input) + " ";
        boolean namesCity = false;
        for (Map<String, Object> place : mPlaces) {
            namesCity |= text.contains(" " + normalize((String) place.get("city")) + " ");
        }
        for (Map<String, Object> place : mPlaces) {
            boolean cityMatches = !namesCity || text.contains(" " + normalize((String) place.get("city")) + " ");
            // A place is offered only when its whole normalized address appears as separate words
            // in the input. For example, "ленина 5 москва" finds "Ленина 5" in "Москва" but "лени"
            // finds nothing. Google, in contrast, predicts from partial text as it is typed.
            if (cityMatches && text.contains(" " + normalize((String) place.get("address")) + " ")) {
                Map<String, Object> prediction = new LinkedHashMap<>();
                prediction.put("description", place.get("address") + ", " + place.get("city"));
                prediction.put("place_id", place.get("place_id"));
                prediction.put("reference", place.get("reference"));
                // Every prediction here carries only description, place_id, reference and a fixed
                // "street_address" type. Google gives types that depend on the place and adds
                // fields such as terms, matched_substrings and structured_formatting.
                prediction.put("types", Arrays.asList("street_address"));
                predictions.add(prediction);
            }
        }
        return mapsAnswer("predictions", predictions, predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    /** {"result": {..., "geometry": {"location": {"lat", "lng"}}}, "status"} by placeid or reference. */
    private StubServer.Response placeDetails(StubServer.Request request) {
        // Only "placeid" and "reference" are read. A request that names the place with Google's
        // current "place_id" parameter gets INVALID_REQUEST from this stub.
        String placeId = request.param("placeid");
        String reference = request.param("reference");
        if (placeId == null && reference == null) {
            return mapsAnswer(null, null, "INVALID_REQUEST");
        }
        for (Map<String, Object> place : mPlaces) {
            if ((placeId != null && placeId.equals(place.get("place_id")))
                    || (placeId == null && reference.equals(place.get("reference")))) {
                Map<String, Object> location = new LinkedHashMap<>();
                location.put("lat", place.get("lat"));
                location.put("lng", place.get("lng"));
                Map<String, Object> result = new LinkedHashMap<>();
                // The result carries just place_id, formatted_address and geometry.location.
                // Google's place details also return fields such as name and address_components.
                result.put("place_id", place.get("place_id"));
                result.put("formatted_address", place.get("address") + ", " + place.get("city"));
                result.put("geometry", UserRoutes.object("location", location));
                return mapsAnswer("result", result, "OK");
            }
        }
        return mapsAnswer(null, null, "NOT_FOUND");
    }

    private static StubServer.Response mapsAnswer(String key, Object value, String status) {
        Map<String, Object> body = new LinkedHashMap<>();
        if (key != null) {
            body.put(key, value);
        }
        body.put("status", status);
        return StubServer.Response.json(body);
    }

    /** Lower case, ё as е, words of letters and digits separated by single spaces. */
    private static String normalize(String text) {
        return text.toLowerCase(Locale.ROOT).replace('ё', 'е').replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    // </editor-fold>

    private Map<String, Object> application(String id) {
        for (Map<String, Object> application : mApplications) {
            if (application.get("_id").equals(id)) {
                return application;
            }
        }
        return null;
    }

    private Map<String, Object> findCity(String id) {
        for (Map<String, Object> city : mCities) {
            if (city.get("_id").equals(id)) {
                return city;
            }
        }
        return null;
    }

    private static Integer intValue(String value) {
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
