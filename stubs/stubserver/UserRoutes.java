package stubserver;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Users side of the stand-in server: registration with a mailed confirmation code, login by
 * e-mail and password (and the app's guest login), login by a social service, the user and its
 * edits (info, avatar, e-mail, password), password restore, the user agreement, favourites, push
 * tokens and the uploaded images. It also adds {@link UserContentRoutes} (reviews, fellow travels,
 * proposed events) and {@link RealtyRoutes}, which share its users, tokens and lock.
 *
 * <p>Everything is kept in memory per server instance. Answers are the JSON the app's parser
 * reads, or {"code": n} with the codes of entities/ServerCodes. Mail is not sent: each code or new
 * password that a real server would mail is kept, {@link #lastMailedCode(String)} reads it, and the
 * standalone server (main) prints it.
 */
public final class UserRoutes implements StubServer.Routes {

    static final String API = "/api/v1";

    static final int CODE_OK = 0;
    static final int CODE_UNAUTHORIZED = 2;
    static final int CODE_INVALID_CREDENTIALS = 3;
    static final int CODE_OBJECT_NOT_FOUND = 4;
    static final int CODE_INPUT_FORMAT_ERROR = 5;
    static final int CODE_BAD_REQUEST = 6;
    static final int CODE_EMAIL_ALREADY_USED = 7;
    static final int CODE_PASSWORD_DO_NOT_MATCH = 8;
    static final int CODE_ACCESS_DENIED = 9;
    static final int CODE_CONFIRMATION_REQUIRED = 10;
    static final int CODE_EMAIL_NOT_CONFIRMED = 11;
    static final int CODE_TOO_BIG_IMAGE = 12;

    /** Uploads above this size get CODE_TOO_BIG_IMAGE. */
    static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

    /** The app's guest login (DefaultUserInfoManager.guestLogin) uses these fixed credentials. */
    private static final String GUEST_EMAIL = "guest@guest";
    private static final String GUEST_PASSWORD = "guest";

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern DATE_TIME_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*");
    private static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+");
    private static final String[] FAVOURITE_TYPES = {"card", "publication", "photoreport", "magazine", "estate"};

    private final Object mLock = new Object();
    private final Random mRandom = new SecureRandom();
    private final List<User> mUsers = new ArrayList<>();
    /** Access token to user id; "" for a guest. */
    private final Map<String, String> mTokens = new HashMap<>();
    /** Address to the codes and passwords mailed to it, oldest first. */
    private final Map<String, List<String>> mMail = new HashMap<>();
    private final Map<String, StubServer.Upload> mUploads = new HashMap<>();
    /** User id to the push registration ids it added. */
    private final Map<String, List<String>> mPushTokens = new LinkedHashMap<>();
    private int mLastId;

    private StubServer mServer;
    private RealtyRoutes mRealty;

    private static final class User {
        final String id;
        String email;
        String password;
        boolean confirmed;
        String confirmationCode;
        String newEmail;
        String newEmailCode;
        String restoreCode;
        String firstName;
        String lastName;
        String sex;
        String birthDate;
        String city;
        String phone;
        Map<String, Object> image;
        /** Lower-case service name ("facebook", "vkontakte") to its services entry. */
        final Map<String, Map<String, Object>> services = new LinkedHashMap<>();
        /** {type, id} pairs in the order added. */
        final List<String[]> favourites = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    @Override
    public void register(StubServer server) {
        mServer = server;
        // Added first: their paths under /api/v1/user/... must win over /api/v1/user/{id} below.
        server.add(new UserContentRoutes(this));
        mRealty = new RealtyRoutes(this);
        server.add(mRealty);

        post(API + "/register", this::register);
        get(API + "/register", this::confirmRegistration);
        get(API + "/login", this::login);
        get(API + "/login/{service}", this::socialLogin);
        get(API + "/restore", this::restorePassword);
        get(API + "/user_agreement", request ->
                StubServer.Response.json(object("data", server.readDataText("agreement.txt").trim())));

        post(API + "/user/edit", this::editUser);
        get(API + "/user/edit/email", this::editEmail);
        get(API + "/user/edit/pass", this::editPassword);
        get(API + "/user/fav/add/{type}/{id}", request -> favourite(request, true));
        get(API + "/user/fav/remove/{type}/{id}", request -> favourite(request, false));
        get(API + "/user/push/android/add/{regId}", request -> pushToken(request, true));
        get(API + "/user/push/android/remove/{regId}", request -> pushToken(request, false));
        get(API + "/user", request -> {
            User user = user(request);
            return user == null ? code(CODE_UNAUTHORIZED) : StubServer.Response.json(userJson(user, true));
        });
        get(API + "/user/{id}", request -> {
            if (!isSignedIn(request)) {
                return code(CODE_UNAUTHORIZED);
            }
            User user = userById(request.pathParam("id"));
            return user == null ? code(CODE_OBJECT_NOT_FOUND) : StubServer.Response.json(userJson(user, false));
        });
        get("/uploads/{name}", request -> {
            StubServer.Upload upload = mUploads.get(request.pathParam("name"));
            return upload == null ? StubServer.Response.status(404, "Not found")
                    : StubServer.Response.bytes(upload.contentType != null ? upload.contentType
                            : "application/octet-stream", upload.data);
        });
    }

    // <editor-fold desc="state a test can read: what a real server would mail or keep to itself">

    /** The last confirmation code, restore code or new password mailed to the address, or null. */
    public String lastMailedCode(String email) {
        synchronized (mLock) {
            List<String> mails = mMail.get(email);
            return mails == null || mails.isEmpty() ? null : mails.get(mails.size() - 1);
        }
    }

    /** User id to the push registration ids it holds (a copy). */
    public Map<String, List<String>> pushTokens() {
        synchronized (mLock) {
            Map<String, List<String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : mPushTokens.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            return copy;
        }
    }

    // </editor-fold>

    // <editor-fold desc="for the other routes classes of the users side">

    Object lock() {
        return mLock;
    }

    StubServer server() {
        return mServer;
    }

    /** Registers a GET handler that runs under the shared lock. */
    void get(String pattern, StubServer.Handler handler) {
        mServer.get(pattern, locked(handler));
    }

    void post(String pattern, StubServer.Handler handler) {
        mServer.post(pattern, locked(handler));
    }

    private StubServer.Handler locked(StubServer.Handler handler) {
        return request -> {
            synchronized (mLock) {
                return handler.handle(request);
            }
        };
    }

    /** The id of the user whose token the request carries; null for a guest or a bad token. */
    String userId(StubServer.Request request) {
        User user = user(request);
        return user == null ? null : user.id;
    }

    /** Whether the request carries a token of this server, a guest's included. */
    boolean isSignedIn(StubServer.Request request) {
        String token = request.param("token");
        return token != null && mTokens.containsKey(token);
    }

    /** The user as others see it (createdBy of reviews and travels), or null. */
    Map<String, Object> publicUserJson(String userId) {
        User user = userById(userId);
        return user == null ? null : userJson(user, false);
    }

    /** Keeps an uploaded image and returns its descriptor, served at /uploads/name. */
    Map<String, Object> storeImage(StubServer.Upload upload) {
        String id = newId("image");
        String extension = ".jpg";
        if (upload.contentType != null && upload.contentType.toLowerCase(Locale.US).contains("png")) {
            extension = ".png";
        }
        String name = id + extension;
        mUploads.put(name, upload);
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("_id", id);
        image.put("path", mServer.url() + "/uploads");
        image.put("filename", name);
        // relative, as base/form/PhotoGridAdapter appends it to the server address
        image.put("thumbnail", "uploads/" + name);
        return image;
    }

    /** CODE_OK, CODE_INPUT_FORMAT_ERROR for an empty file or CODE_TOO_BIG_IMAGE. */
    static int checkImage(StubServer.Upload upload) {
        if (upload.data.length == 0) {
            return CODE_INPUT_FORMAT_ERROR;
        }
        return upload.data.length > MAX_IMAGE_BYTES ? CODE_TOO_BIG_IMAGE : CODE_OK;
    }

    String newId(String prefix) {
        mLastId++;
        return prefix + "-" + mLastId;
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    /** A "yyyy-MM-dd'T'HH:mm:ss" value, as the app sends dates. */
    static boolean isDateTime(String value) {
        return value != null && DATE_TIME_PATTERN.matcher(value).matches();
    }

    static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    static StubServer.Response code(int serverCode) {
        return StubServer.Response.code(serverCode);
    }

    static Map<String, Object> object(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }

    // </editor-fold>

    private StubServer.Response register(StubServer.Request request) {
        String email = request.param("email");
        String password = request.param("password");
        String firstName = request.param("name.first");
        if (isEmpty(email) || !EMAIL_PATTERN.matcher(email).matches() || isEmpty(password)
                || isEmpty(firstName)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        if (!password.equals(request.param("confirmPassword"))) {
            return code(CODE_PASSWORD_DO_NOT_MATCH);
        }
        String sex = request.param("sex");
        String birthDate = request.param("birthDate");
        if ((sex != null && !sex.equals("m") && !sex.equals("f"))
                || (birthDate != null && !isDateTime(birthDate))) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        User user = userByEmail(email);
        if (user != null && user.confirmed) {
            return code(CODE_EMAIL_ALREADY_USED);
        }
        // Registering again before confirming replaces the data and mails a new code.
        boolean again = user != null;
        if (user == null) {
            user = new User(newId("user"));
            mUsers.add(user);
        }
        user.email = email;
        user.password = password;
        user.firstName = firstName;
        user.lastName = request.param("name.last");
        user.city = request.param("city");
        user.sex = sex;
        user.birthDate = birthDate;
        user.phone = request.param("phone");
        user.confirmationCode = newCode();
        mail(email, user.confirmationCode);
        return code(again ? CODE_EMAIL_NOT_CONFIRMED : CODE_CONFIRMATION_REQUIRED);
    }

    private StubServer.Response confirmRegistration(StubServer.Request request) {
        String email = request.param("email");
        String code = request.param("confirmationCode");
        if (isEmpty(email) || isEmpty(code)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        User user = userByEmail(email);
        if (user == null || user.confirmed || !code.trim().equals(user.confirmationCode)) {
            return code(CODE_BAD_REQUEST);
        }
        user.confirmed = true;
        user.confirmationCode = null;
        return code(CODE_OK);
    }

    private StubServer.Response login(StubServer.Request request) {
        String email = request.param("email");
        String password = request.param("password");
        if (isEmpty(email) || isEmpty(password)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        if (GUEST_EMAIL.equals(email) && GUEST_PASSWORD.equals(password)) {
            return tokenResponse("");
        }
        User user = userByEmail(email);
        if (user == null || !password.equals(user.password)) {
            return code(CODE_INVALID_CREDENTIALS);
        }
        if (!user.confirmed) {
            return code(CODE_EMAIL_NOT_CONFIRMED);
        }
        return tokenResponse(user.id);
    }

    /**
     * "facebook" (needs the service's access_token) or "vkontakte": the user with that service
     * profile id, or a new one made from the profile fields sent.
     */
    private StubServer.Response socialLogin(StubServer.Request request) {
        String service = request.pathParam("service");
        String profileId = request.param("id");
        String firstName = request.param("name.first");
        if ((!service.equals("facebook") && !service.equals("vkontakte")) || isEmpty(profileId)
                || isEmpty(firstName) || (service.equals("facebook") && isEmpty(request.param("access_token")))) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        User user = null;
        for (User u : mUsers) {
            Map<String, Object> entry = u.services.get(service);
            if (entry != null && profileId.equals(entry.get("profileId"))) {
                user = u;
            }
        }
        String lastName = request.param("name.last");
        if (user == null) {
            user = new User(newId("user"));
            user.confirmed = true;
            user.firstName = firstName;
            user.lastName = lastName;
            String sex = request.param("sex");
            if ("m".equals(sex) || "f".equals(sex)) {
                user.sex = sex;
            }
            if (isDateTime(request.param("birthDate"))) {
                user.birthDate = request.param("birthDate");
            }
            mUsers.add(user);
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("isConfigured", true);
        entry.put("profileId", profileId);
        entry.put("username", isEmpty(lastName) ? firstName : firstName + " " + lastName);
        String avatar = request.param("image_upload");
        if (avatar == null && user.services.containsKey(service)) {
            avatar = (String) user.services.get(service).get("avatar");
        }
        entry.put("avatar", avatar != null ? avatar : "");
        user.services.put(service, entry);
        return tokenResponse(user.id);
    }

    /** Multipart with image_upload: the avatar; otherwise the url-encoded profile fields. */
    private StubServer.Response editUser(StubServer.Request request) {
        User user = user(request);
        if (user == null) {
            return code(CODE_UNAUTHORIZED);
        }
        StubServer.Upload upload = request.file("image_upload");
        if (upload != null) {
            int check = checkImage(upload);
            if (check != CODE_OK) {
                return code(check);
            }
            user.image = storeImage(upload);
            return code(CODE_OK);
        }
        String firstName = request.param("name.first");
        String sex = request.param("sex");
        String birthDate = request.param("birthDate");
        if (isEmpty(firstName) || (sex != null && !sex.equals("m") && !sex.equals("f"))
                || (birthDate != null && !isDateTime(birthDate))) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        user.firstName = firstName;
        // fields the app leaves out stay as they are
        if (request.param("name.last") != null) {
            user.lastName = request.param("name.last");
        }
        if (sex != null) {
            user.sex = sex;
        }
        if (birthDate != null) {
            user.birthDate = birthDate;
        }
        if (request.param("phone") != null) {
            user.phone = request.param("phone");
        }
        if (request.param("city") != null) {
            user.city = request.param("city");
        }
        return code(CODE_OK);
    }

    /** With confirmationCode: confirms the pending change; otherwise starts one. */
    private StubServer.Response editEmail(StubServer.Request request) {
        User user = user(request);
        if (user == null) {
            return code(CODE_UNAUTHORIZED);
        }
        String confirmationCode = request.param("confirmationCode");
        if (confirmationCode != null) {
            if (user.newEmail == null || !confirmationCode.trim().equals(user.newEmailCode)) {
                return code(CODE_BAD_REQUEST);
            }
            if (userByEmail(user.newEmail) != null) {
                return code(CODE_EMAIL_ALREADY_USED);
            }
            user.email = user.newEmail;
            user.newEmail = null;
            user.newEmailCode = null;
            return code(CODE_OK);
        }
        String newEmail = request.param("newEmail");
        String password = request.param("password");
        if (isEmpty(newEmail) || !EMAIL_PATTERN.matcher(newEmail).matches() || isEmpty(password)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        if (!password.equals(user.password)) {
            return code(CODE_INVALID_CREDENTIALS);
        }
        if (userByEmail(newEmail) != null) {
            return code(CODE_EMAIL_ALREADY_USED);
        }
        user.newEmail = newEmail;
        user.newEmailCode = newCode();
        mail(newEmail, user.newEmailCode);
        return code(CODE_CONFIRMATION_REQUIRED);
    }

    private StubServer.Response editPassword(StubServer.Request request) {
        User user = user(request);
        if (user == null) {
            return code(CODE_UNAUTHORIZED);
        }
        String newPassword = request.param("newPassword");
        String password = request.param("password");
        if (isEmpty(newPassword) || isEmpty(password)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        if (!password.equals(user.password)) {
            return code(CODE_INVALID_CREDENTIALS);
        }
        user.password = newPassword;
        return code(CODE_OK);
    }

    /** With restoreToken: confirms and mails a new password; otherwise mails a restore code. */
    private StubServer.Response restorePassword(StubServer.Request request) {
        String email = request.param("email");
        if (isEmpty(email)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        User user = userByEmail(email);
        String restoreToken = request.param("restoreToken");
        if (restoreToken != null) {
            if (user == null || user.restoreCode == null || !restoreToken.trim().equals(user.restoreCode)) {
                return code(CODE_BAD_REQUEST);
            }
            user.restoreCode = null;
            user.password = newPassword();
            mail(email, user.password);
            return code(CODE_OK);
        }
        if (user == null) {
            return code(CODE_OBJECT_NOT_FOUND);
        }
        if (!user.confirmed) {
            return code(CODE_EMAIL_NOT_CONFIRMED);
        }
        user.restoreCode = newCode();
        mail(email, user.restoreCode);
        return code(CODE_CONFIRMATION_REQUIRED);
    }

    private StubServer.Response favourite(StubServer.Request request, boolean add) {
        User user = user(request);
        if (user == null) {
            return code(CODE_UNAUTHORIZED);
        }
        String type = request.pathParam("type");
        String id = request.pathParam("id");
        if (!Arrays.asList(FAVOURITE_TYPES).contains(type)) {
            return code(CODE_INPUT_FORMAT_ERROR);
        }
        int index = favouriteIndex(user, type, id);
        if (add && index < 0) {
            if (entity(type, id) == null) {
                return code(CODE_OBJECT_NOT_FOUND);
            }
            user.favourites.add(new String[]{type, id});
        } else if (!add && index >= 0) {
            user.favourites.remove(index);
        }
        return code(CODE_OK);
    }

    private StubServer.Response pushToken(StubServer.Request request, boolean add) {
        User user = user(request);
        if (user == null) {
            return code(CODE_UNAUTHORIZED);
        }
        String regId = request.pathParam("regId");
        List<String> tokens = mPushTokens.computeIfAbsent(user.id, k -> new ArrayList<String>());
        if (add && !tokens.contains(regId)) {
            tokens.add(regId);
        } else if (!add) {
            tokens.remove(regId);
        }
        return code(CODE_OK);
    }

    private Map<String, Object> userJson(User user, boolean own) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("_id", user.id);
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("first", user.firstName);
        if (user.lastName != null) {
            name.put("last", user.lastName);
        }
        json.put("name", name);
        if (user.image != null) {
            json.put("image", user.image);
        }
        putIfNotNull(json, "sex", user.sex);
        putIfNotNull(json, "birthDate", user.birthDate);
        putIfNotNull(json, "city", user.city);
        if (!user.services.isEmpty()) {
            json.put("services", user.services);
        }
        if (own) {
            putIfNotNull(json, "email", user.email);
            putIfNotNull(json, "phone", user.phone);
            json.put("favourites", favouritesJson(user));
        }
        return json;
    }

    /** Catalog entities whole (as the catalog routes give them), realties by id. */
    private Map<String, Object> favouritesJson(User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        List<Object> cards = new ArrayList<>();
        List<Object> publications = new ArrayList<>();
        List<Object> photoReports = new ArrayList<>();
        List<Object> magazines = new ArrayList<>();
        List<Object> realties = new ArrayList<>();
        for (String[] favourite : user.favourites) {
            Object entity = entity(favourite[0], favourite[1]);
            if (entity == null) {
                continue;
            }
            switch (favourite[0]) {
                case "card": cards.add(entity); break;
                case "publication": publications.add(entity); break;
                case "photoreport": photoReports.add(entity); break;
                case "magazine": magazines.add(entity); break;
                default: realties.add(favourite[1]); break;
            }
        }
        json.put("cards", cards);
        json.put("publications", publications);
        json.put("photoreports", photoReports);
        json.put("magazines", magazines);
        json.put("estateCards", realties);
        return json;
    }

    /**
     * The catalog entity (as the catalog routes give it) or realty id of the type, or null when
     * unknown.
     */
    Object entity(String type, String id) {
        if (type.equals("estate")) {
            return mRealty.hasRealty(id) ? id : null;
        }
        CatalogRoutes catalog = mServer.routes(CatalogRoutes.class);
        if (catalog == null) {
            return null;
        }
        switch (type) {
            case "card": return catalog.card(id);
            case "publication": return catalog.publication(id);
            case "photoreport": return catalog.photoReport(id);
            case "magazine": return catalog.magazine(id);
            default: return null;
        }
    }

    private static int favouriteIndex(User user, String type, String id) {
        for (int i = 0; i < user.favourites.size(); i++) {
            String[] favourite = user.favourites.get(i);
            if (favourite[0].equals(type) && favourite[1].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private StubServer.Response tokenResponse(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, userId);
        return StubServer.Response.json(object("accessToken", token));
    }

    private User user(StubServer.Request request) {
        String token = request.param("token");
        String userId = token == null ? null : mTokens.get(token);
        return userId == null || userId.isEmpty() ? null : userById(userId);
    }

    private User userById(String id) {
        for (User user : mUsers) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        return null;
    }

    private User userByEmail(String email) {
        for (User user : mUsers) {
            if (user.email != null && user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private void mail(String email, String code) {
        mMail.computeIfAbsent(email, k -> new ArrayList<String>()).add(code);
        if (StubServer.isVerbose()) {
            // the standalone server shows its mail on the console
            System.out.println("mail to " + email + ": " + code);
        }
    }

    private String newCode() {
        return String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
    }

    private String newPassword() {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static void putIfNotNull(Map<String, Object> json, String key, Object value) {
        if (value != null) {
            json.put(key, value);
        }
    }
}
