package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What signed-in users post, kept in memory: reviews of catalog entities, fellow-travel proposals
 * ("hosts") and requests, and events proposed through the add-event form; other users' travels
 * start from data/travels.json. Added by {@link UserRoutes}, whose users, tokens and lock it uses.
 */
public final class UserContentRoutes implements StubServer.Routes {

    private static final String API = UserRoutes.API;
    private static final int PAGE_SIZE = 20;
    private static final List<String> REVIEW_TYPES = Arrays.asList("card", "publication", "photoreport", "magazine");
    private static final String[] SOCIAL_LINKS = {"facebook", "vkontakte", "twitter", "instagram", "www", "youtube"};

    private final UserRoutes mUsers;
    private final List<Map<String, Object>> mReviews = new ArrayList<>();
    private final List<Map<String, Object>> mTravels = new ArrayList<>();
    private final List<Map<String, Object>> mEvents = new ArrayList<>();

    UserContentRoutes(UserRoutes users) {
        mUsers = users;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(StubServer server) {
        mUsers.get(API + "/reviews/{entityId}", this::entityReviews);
        mUsers.get(API + "/user/reviews", this::userReviews);
        mUsers.post(API + "/user/reviews/add/{type}/{entityId}", this::addReview);
        mUsers.post(API + "/user/reviews/edit/{id}", this::editReview);
        mUsers.get(API + "/user/reviews/remove/{id}", this::removeReview);

        for (String kind : new String[]{"host", "request"}) {
            final boolean host = kind.equals("host");
            mUsers.get(API + "/companions/" + kind, request -> travels(request, host, false));
            mUsers.get(API + "/companions/" + kind + "/search", request -> travels(request, host, true));
            mUsers.post(API + "/companions/" + kind + "/add", request -> saveTravel(request, host, null));
            mUsers.post(API + "/companions/" + kind + "/edit/{id}",
                    request -> saveTravel(request, host, request.pathParam("id")));
            mUsers.get(API + "/companions/" + kind + "/remove/{id}", request -> removeTravel(request, host));
        }
        mUsers.get(API + "/companions/self", this::myTravels);
        // travels of other users to start with; their createdBy is the user as others see it
        for (Object travel : (List<?>) ((Map<?, ?>) server.readData("travels.json")).get("travels")) {
            mTravels.add((Map<String, Object>) travel);
        }

        mUsers.post(API + "/user/news/add", this::addEvent);
    }

    /** The events proposed through the add-event form (copies), which the app can't read back. */
    public List<Map<String, Object>> events() {
        synchronized (mUsers.lock()) {
            List<Map<String, Object>> copy = new ArrayList<>();
            for (Map<String, Object> event : mEvents) {
                copy.add(Json.copy(event));
            }
            return copy;
        }
    }

    // <editor-fold desc="reviews">

    /**
     * The catalog entity's JSON (null stays null) with its reviews' rating sum ("userRating") and
     * count ("numberOfReviews"), which the card screen shows.
     */
    public Map<String, Object> withReviewStats(Map<String, Object> entity) {
        if (entity == null) {
            return null;
        }
        synchronized (mUsers.lock()) {
            int count = 0;
            int ratingSum = 0;
            for (Map<String, Object> review : mReviews) {
                if (entity.get("_id").equals(review.get("entityId"))) {
                    count++;
                    ratingSum += (Integer) review.get("rating");
                }
            }
            entity.put("userRating", ratingSum);
            entity.put("numberOfReviews", count);
        }
        return entity;
    }

    /** {"total", "skip", "totalRating", "reviewAlreadySent", "parent", "reviews"}, newest first. */
    private StubServer.Response entityReviews(StubServer.Request request) {
        String entityId = request.pathParam("entityId");
        String userId = mUsers.userId(request);
        List<Map<String, Object>> found = new ArrayList<>();
        int totalRating = 0;
        boolean alreadySent = false;
        for (Map<String, Object> review : mReviews) {
            if (entityId.equals(review.get("entityId"))) {
                found.add(review);
                totalRating += (Integer) review.get("rating");
                alreadySent |= review.get("createdBy").equals(userId);
            }
        }
        Map<String, Object> list = reviewList(found, intParam(request, "skip"));
        list.put("totalRating", totalRating);
        list.put("reviewAlreadySent", alreadySent);
        list.put("parent", entityId);
        return StubServer.Response.json(list);
    }

    private StubServer.Response userReviews(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> review : mReviews) {
            if (userId.equals(review.get("createdBy"))) {
                found.add(review);
            }
        }
        return StubServer.Response.json(reviewList(found, intParam(request, "skip")));
    }

    private Map<String, Object> reviewList(List<Map<String, Object>> reviews, int skip) {
        List<Map<String, Object>> sorted = new ArrayList<>(reviews);
        Collections.reverse(sorted);
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> review : page(sorted, skip)) {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("_id", review.get("_id"));
            json.put("createdBy", mUsers.publicUserJson((String) review.get("createdBy")));
            json.put("parent", UserRoutes.object((String) review.get("entityType"), review.get("entityId")));
            json.put("content", review.get("content"));
            json.put("rating", review.get("rating"));
            if (review.get("image") != null) {
                json.put("image", review.get("image"));
            }
            json.put("createdAt", review.get("createdAt"));
            json.put("updatedAt", review.get("updatedAt"));
            page.add(json);
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("total", reviews.size());
        list.put("skip", Math.max(skip, 0));
        list.put("reviews", page);
        return list;
    }

    private StubServer.Response addReview(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        String type = request.pathParam("type");
        String entityId = request.pathParam("entityId");
        Integer rating = rating(request);
        if (!REVIEW_TYPES.contains(type) || rating == null || UserRoutes.isEmpty(request.param("content"))) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        if (mUsers.entity(type, entityId) == null) {
            return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
        }
        for (Map<String, Object> review : mReviews) {
            if (entityId.equals(review.get("entityId")) && userId.equals(review.get("createdBy"))) {
                // one review per user and entity ("reviewAlreadySent")
                return UserRoutes.code(UserRoutes.CODE_BAD_REQUEST);
            }
        }
        StubServer.Upload upload = request.file("image_upload");
        if (upload != null && UserRoutes.checkImage(upload) != UserRoutes.CODE_OK) {
            return UserRoutes.code(UserRoutes.checkImage(upload));
        }
        Map<String, Object> review = new LinkedHashMap<>();
        review.put("_id", mUsers.newId("review"));
        review.put("createdBy", userId);
        review.put("entityType", type);
        review.put("entityId", entityId);
        review.put("content", request.param("content").trim());
        review.put("rating", rating);
        review.put("image", upload == null ? null : mUsers.storeImage(upload));
        review.put("createdAt", UserRoutes.now());
        review.put("updatedAt", review.get("createdAt"));
        mReviews.add(review);
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    private StubServer.Response editReview(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        Map<String, Object> review = findById(mReviews, request.pathParam("id"));
        if (review == null) {
            return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
        }
        if (!userId.equals(review.get("createdBy"))) {
            return UserRoutes.code(UserRoutes.CODE_ACCESS_DENIED);
        }
        Integer rating = rating(request);
        if (rating == null || UserRoutes.isEmpty(request.param("content"))) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        review.put("content", request.param("content").trim());
        review.put("rating", rating);
        review.put("updatedAt", UserRoutes.now());
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    private StubServer.Response removeReview(StubServer.Request request) {
        return remove(request, mReviews, request.pathParam("id"));
    }

    /** A whole rating of 1 to 5, or null. */
    private static Integer rating(StubServer.Request request) {
        try {
            int rating = Integer.parseInt(request.param("rating").trim());
            return rating >= 1 && rating <= 5 ? rating : null;
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    // </editor-fold>

    // <editor-fold desc="fellow travels">

    /**
     * {"total", "skip", "hosts" or "requests"} by travel date. A search keeps travels whose start
     * point and destination contain the ones asked (ignoring case) on the day asked, unpaged.
     */
    private StubServer.Response travels(StubServer.Request request, boolean host, boolean search) {
        String startPoint = lower(request.param("startPoint"));
        String destination = lower(request.param("destination"));
        String travelDate = request.param("travelDate");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> travel : sortedTravels()) {
            if (!travel.get("host").equals(host)) {
                continue;
            }
            if (search && ((startPoint != null && !lower((String) travel.get("startPoint")).contains(startPoint))
                    || (destination != null && !lower((String) travel.get("destination")).contains(destination))
                    || (travelDate != null && !sameDay(travelDate, (String) travel.get("travelDate"))))) {
                continue;
            }
            found.add(travel);
        }
        int skip = search ? 0 : intParam(request, "skip");
        List<Object> jsons = new ArrayList<>();
        for (Map<String, Object> travel : search ? found : page(found, skip)) {
            Map<String, Object> json = travelJson(travel);
            Object createdBy = travel.get("createdBy");
            json.put("createdBy", createdBy instanceof Map ? createdBy : mUsers.publicUserJson((String) createdBy));
            jsons.add(json);
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("total", found.size());
        list.put("skip", Math.max(skip, 0));
        list.put(host ? "hosts" : "requests", jsons);
        return travelsResponse(list);
    }

    private StubServer.Response myTravels(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        List<Object> hosts = new ArrayList<>();
        List<Object> requests = new ArrayList<>();
        for (Map<String, Object> travel : sortedTravels()) {
            if (userId.equals(travel.get("createdBy"))) {
                (Boolean.TRUE.equals(travel.get("host")) ? hosts : requests).add(travelJson(travel));
            }
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("hosts", hosts);
        list.put("requests", requests);
        return travelsResponse(list);
    }

    /** Adds (id null) or edits a travel from the url-encoded fields. */
    private StubServer.Response saveTravel(StubServer.Request request, boolean host, String id) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        Map<String, Object> travel = null;
        if (id != null) {
            travel = findById(mTravels, id);
            if (travel == null || !travel.get("host").equals(host)) {
                return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
            }
            if (!userId.equals(travel.get("createdBy"))) {
                return UserRoutes.code(UserRoutes.CODE_ACCESS_DENIED);
            }
        }
        Integer freePlaceCount;
        try {
            freePlaceCount = Integer.valueOf(request.param("freePlaceCount").trim());
        } catch (NullPointerException | NumberFormatException e) {
            freePlaceCount = null;
        }
        if (UserRoutes.isEmpty(request.param("startPoint")) || UserRoutes.isEmpty(request.param("destination"))
                || !UserRoutes.isDateTime(request.param("travelDate")) || freePlaceCount == null
                || freePlaceCount < 0) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        if (travel == null) {
            travel = new LinkedHashMap<>();
            travel.put("_id", mUsers.newId(host ? "host" : "request"));
            travel.put("host", host);
            travel.put("createdBy", userId);
            travel.put("createdAt", UserRoutes.now());
            mTravels.add(travel);
        }
        travel.put("startPoint", request.param("startPoint").trim());
        travel.put("destination", request.param("destination").trim());
        travel.put("freePlaceCount", freePlaceCount);
        travel.put("travelDate", request.param("travelDate"));
        travel.put("address", request.param("address") != null ? request.param("address") : "");
        travel.put("carInfo", UserRoutes.isEmpty(request.param("carInfo")) ? null : request.param("carInfo"));
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    private StubServer.Response removeTravel(StubServer.Request request, boolean host) {
        Map<String, Object> travel = findById(mTravels, request.pathParam("id"));
        if (travel != null && !travel.get("host").equals(host)) {
            travel = null;
        }
        return remove(request, mTravels, travel == null ? null : (String) travel.get("_id"));
    }

    private List<Map<String, Object>> sortedTravels() {
        List<Map<String, Object>> sorted = new ArrayList<>(mTravels);
        sorted.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("travelDate")));
        return sorted;
    }

    private static Map<String, Object> travelJson(Map<String, Object> travel) {
        Map<String, Object> json = new LinkedHashMap<>();
        for (String key : new String[]{"_id", "startPoint", "destination", "freePlaceCount", "address",
                "carInfo", "createdAt", "travelDate"}) {
            if (travel.get(key) != null) {
                json.put(key, travel.get(key));
            }
        }
        return json;
    }

    /**
     * The fellow-travel client URL-decodes these answers before parsing them, so '%' and '+' go as
     * JSON escapes (only strings can hold them), which decoding leaves alone.
     */
    private static StubServer.Response travelsResponse(Object value) {
        String json = Json.write(value).replace("%", "\\u0025").replace("+", "\\u002b");
        return StubServer.Response.bytes("application/json; charset=utf-8",
                json.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean sameDay(String a, String b) {
        return a.length() >= 10 && b != null && b.length() >= 10 && a.substring(0, 10).equals(b.substring(0, 10));
    }

    private static String lower(String value) {
        return UserRoutes.isEmpty(value) ? null : value.trim().toLowerCase(Locale.ROOT);
    }

    // </editor-fold>

    /** The add-event form: title and startDate required (as the form checks), photos as imageList_upload. */
    private StubServer.Response addEvent(StubServer.Request request) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        if (UserRoutes.isEmpty(request.param("title")) || !UserRoutes.isDateTime(request.param("startDate"))) {
            return UserRoutes.code(UserRoutes.CODE_INPUT_FORMAT_ERROR);
        }
        List<StubServer.Upload> uploads = request.files().get("imageList_upload");
        uploads = uploads == null ? Collections.<StubServer.Upload>emptyList() : uploads;
        for (StubServer.Upload upload : uploads) {
            if (UserRoutes.checkImage(upload) != UserRoutes.CODE_OK) {
                return UserRoutes.code(UserRoutes.checkImage(upload));
            }
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("_id", mUsers.newId("event"));
        event.put("publicationType", "event");
        event.put("title", request.param("title").trim());
        event.put("startDate", request.param("startDate"));
        event.put("content", request.param("content"));
        Map<String, Object> address = new LinkedHashMap<>();
        for (String key : new String[]{"text", "firmName", "email"}) {
            if (request.param("address." + key) != null) {
                address.put(key, request.param("address." + key));
            }
        }
        event.put("address", address);
        Map<String, Object> links = new LinkedHashMap<>();
        for (String key : SOCIAL_LINKS) {
            if (request.param("socialLinks." + key) != null) {
                links.put(key, request.param("socialLinks." + key));
            }
        }
        event.put("socialLinks", links);
        List<Object> images = new ArrayList<>();
        for (StubServer.Upload upload : uploads) {
            images.add(mUsers.storeImage(upload));
        }
        event.put("imageList", images);
        event.put("createdBy", userId);
        event.put("createdAt", UserRoutes.now());
        mEvents.add(event);
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    /** Removes the user's own entry: 0, 4 for an unknown id (null), 9 for another's. */
    private StubServer.Response remove(StubServer.Request request, List<Map<String, Object>> entries, String id) {
        String userId = mUsers.userId(request);
        if (userId == null) {
            return UserRoutes.code(UserRoutes.CODE_UNAUTHORIZED);
        }
        Map<String, Object> entry = id == null ? null : findById(entries, id);
        if (entry == null) {
            return UserRoutes.code(UserRoutes.CODE_OBJECT_NOT_FOUND);
        }
        if (!userId.equals(entry.get("createdBy"))) {
            return UserRoutes.code(UserRoutes.CODE_ACCESS_DENIED);
        }
        entries.remove(entry);
        return UserRoutes.code(UserRoutes.CODE_OK);
    }

    private static Map<String, Object> findById(List<Map<String, Object>> entries, String id) {
        for (Map<String, Object> entry : entries) {
            if (entry.get("_id").equals(id)) {
                return entry;
            }
        }
        return null;
    }

    private static <T> List<T> page(List<T> items, int skip) {
        skip = Math.max(skip, 0);
        return skip >= items.size() ? Collections.<T>emptyList()
                : new ArrayList<>(items.subList(skip, Math.min(items.size(), skip + PAGE_SIZE)));
    }

    static int intParam(StubServer.Request request, String name) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
