/*
 * Sends account requests to a fixed API host and returns each raw response body as a string
 * without parsing it. The requests cover registration and its confirmation, password and social
 * logins, profile fetch and edit, avatar upload, email and password changes, password restore and
 * the user agreement. Most methods build a GET URL with URLBuilder and hand it to the inherited
 * getStringResponseFromUrl. registerUserInfo instead posts through a URLBuilder connection, while
 * editUserInfo and loadImage post with an HttpClient. Those three map a SocketTimeoutException to
 * LowConnectionException and any other IOException to NetworkUnavailableException.
 */
package ru.ralvodex.myugra.profile;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpParams;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.entities.SocialUserInfo;
import ru.ralvodex.myugra.entities.UserInfo;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultUserInfoNetworkClient extends AbsNetworkClient
        implements IUserInfoNetworkClient {

    /**
     * Parameter names shared by the query strings and form bodies below. The dotted ones, such as
     * name.first, are sent literally as keys.
     */
    private final static String EMAIL = "email";
    private final static String PASSWORD = "password";
    private final static String CONFIRM_PASSWORD = "confirmPassword";
    private final static String ACCESS_TOKEN = "access_token";
    private final static String DEVICE_ID = "deviceID";
    private final static String CONFIRMATION_CODE = "confirmationCode";
    private final static String ID = "id";
    private final static String NAME_FIRST = "name.first";
    private final static String NAME_LAST = "name.last";
    private final static String IMAGE_UPLOAD = "image_upload";
    private final static String BIRTH_DATE = "birthDate";
    private final static String CITY = "city";
    private final static String PHONE = "phone";
    private final static String SEX = "sex";
    /**
     * Gender codes. A gender other than MALE or FEMALE sends no sex parameter at all.
     */
    private final static String VALUE_MALE = "m";
    private final static String VALUE_FEMALE = "f";
    private final static String NEW_PASSWORD = "newPassword";
    private final static String NEW_EMAIL = "newEmail";
    private final static String RESTORE_TOKEN = "restoreToken";
    private final static String TOKEN = "token";

    /**
     * Endpoint addresses. USER_FORMAT_PAGE and LOGIN_SERVICE_PAGE_FORMAT each take one %s that
     * String.format fills in.
     */
    private final static String REGISTER_PAGE = "http://203.0.113.10/api/v1/register";
    private final static String LOGIN_PAGE = "http://203.0.113.10/api/v1/login";
    private final static String USER_PAGE = "http://203.0.113.10/api/v1/user";
    private final static String USER_FORMAT_PAGE = "http://203.0.113.10/api/v1/user/%s";
    private final static String USER_EDIT_PAGE = "http://203.0.113.10/api/v1/user/edit";
    private final static String USER_EDIT_PASSWORD_PAGE = "http://203.0.113.10/api/v1/user/edit/pass";
    private final static String USER_EDIT_EMAIL_PAGE = "http://203.0.113.10/api/v1/user/edit/email";
    private final static String LOGIN_SERVICE_PAGE_FORMAT = "http://203.0.113.10/api/v1/login/%s";
    private final static String RESTORE_PASSWORD_PAGE = "http://203.0.113.10/api/v1/restore";
    private final static String AGREEMENT = "http://203.0.113.10/api/v1/user_agreement";

    public DefaultUserInfoNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String registerUserInfo(UserInfo userInfo, String password, String confirmPassword)
            throws NetworkUnavailableException, LowConnectionException {
        // Email, both passwords and the first name are always sent. Last name, city and phone are
        // added only when non-empty. The free-text fields go through encodeStr, while the email
        // and passwords are appended as given.
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(REGISTER_PAGE);
        urlBuilder.appendPostKeyValuePair(EMAIL, userInfo.email);
        urlBuilder.appendPostKeyValuePair(PASSWORD, password);
        urlBuilder.appendPostKeyValuePair(CONFIRM_PASSWORD, confirmPassword);
        urlBuilder.appendPostKeyValuePair(NAME_FIRST, encodeStr(userInfo.firstName));
        if(!TextUtils.isEmpty(userInfo.lastName)) {
            urlBuilder.appendPostKeyValuePair(NAME_LAST, encodeStr(userInfo.lastName));
        }
        if(!TextUtils.isEmpty(userInfo.city)) {
            urlBuilder.appendPostKeyValuePair(CITY, encodeStr(userInfo.city));
        }

        if(userInfo.gender == UserInfo.Gender.MALE) {
            urlBuilder.appendPostKeyValuePair(SEX, VALUE_MALE);
        } else if(userInfo.gender == UserInfo.Gender.FEMALE) {
            urlBuilder.appendPostKeyValuePair(SEX, VALUE_FEMALE);
        }
        if(userInfo.birthDate != null) {
            // With this pattern a birth date is written in the form 1990-03-05T14:30:00. The same
            // call is repeated in loginByVk and editUserInfo.
            String strBirthDate = CalendarHelper.getStringFromDateTime(userInfo.birthDate,
                    "yyyy-MM-dd'T'HH:mm:ss", true);
            urlBuilder.appendPostKeyValuePair(BIRTH_DATE, strBirthDate);
        }
        if(!TextUtils.isEmpty(userInfo.phone)) {
            urlBuilder.appendPostKeyValuePair(PHONE, encodeStr(userInfo.phone));
        }

        String responseString = null;
        HttpURLConnection connection = null;
        try {
            // The two 30000 arguments are handed to URLBuilder's connection factory. Unlike the
            // GET methods, this request carries the appended POST pairs.
            connection = urlBuilder.createUrlConnection(30000, 30000);
            responseString = getStringFromConnection(connection);
        } catch(SocketTimeoutException ex) {
            Debug.logMessage(getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(ex);
        } catch(IOException ex) {
            Debug.logMessage(getClass().getSimpleName(), "NetworkUnavailableException");
            throw new NetworkUnavailableException(ex);
        } finally {
            // The connection is null when createUrlConnection itself throws, so it is only
            // disconnected once it was opened.
            if(connection != null) {
                connection.disconnect();
            }
        }
        return responseString;
    }

    @Override
    public String confirmRegisterUserInfo(String email, String confirmToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(REGISTER_PAGE);
        // This uses the same register page as registerUserInfo but sends a GET query. The email is
        // paired with the confirmation code instead of posting the profile.
        urlBuilder.appendGetKeyValuePair(EMAIL, email);
        urlBuilder.appendGetKeyValuePair(CONFIRMATION_CODE, confirmToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    /**
     * @return response string
     */
    @Override
    public String login(String email, String password, String deviceId)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // Email, password and device id all travel as GET query parameters.
        urlBuilder.setPage(LOGIN_PAGE);
        urlBuilder.appendGetKeyValuePair(EMAIL, email);
        urlBuilder.appendGetKeyValuePair(PASSWORD, password);
        urlBuilder.appendGetKeyValuePair(DEVICE_ID, deviceId);
        URL url = urlBuilder.createURL();

        return getStringResponseFromUrl(url);
    }

    /**
     * @return response string
     */
    @Override
    public String loginByFacebook(Session session, String deviceId)
            throws NetworkUnavailableException, LowConnectionException {
        // executeAndWait blocks the calling thread until the Graph request finishes, so this
        // method must run off the main thread. The callback is empty because the returned Response
        // is read directly.
        Response response = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
            }
        }).executeAndWait();
        // A missing response and a response without a user object are both reported as
        // NetworkUnavailableException.
        if(response == null) {
            throw new NetworkUnavailableException();
        }
        GraphUser userGraph = response.getGraphObjectAs(GraphUser.class);
        if(userGraph == null) {
            throw new NetworkUnavailableException();
        }
        UserInfo userInfo = new UserInfo();
        userInfo.id = String.valueOf(userGraph.getId());
        userInfo.firstName = userGraph.getFirstName();
        userInfo.lastName = userGraph.getLastName();
        SocialUserInfo socialInfo = new SocialUserInfo();
        // The avatar address is built from the Graph user id, asking for the large picture with
        // redirect=false.
        socialInfo.avatarImageUrl = "https://graph.facebook.com/"
                                    + userGraph.getId() + "/picture?redirect=false&type=large";
        // Social info is keyed by the lowercased service name, and the same key is read back when
        // the avatar parameter is added below. Locale.US keeps the lowercasing independent of the
        // device locale.
        userInfo.addSocialInfo("Facebook".toLowerCase(Locale.US), socialInfo);
        Log.e("ugra_", "facebookUser=" + userInfo);

        URLBuilder urlBuilder = new URLBuilder();
        String socialService = "Facebook".toLowerCase(Locale.US);
        // This fills the %s with facebook, giving the login/facebook endpoint.
        String page = String.format(Locale.US, LOGIN_SERVICE_PAGE_FORMAT, socialService);
        urlBuilder.setPage(page);

        urlBuilder.appendGetKeyValuePair(ID, userInfo.id);
        urlBuilder.appendGetKeyValuePair(NAME_FIRST, encodeStr(userInfo.firstName));
        if(!TextUtils.isEmpty(userInfo.lastName)) {
            urlBuilder.appendGetKeyValuePair(NAME_LAST, encodeStr(userInfo.lastName));
        }
        urlBuilder.appendGetKeyValuePair(IMAGE_UPLOAD, encodeStr(userInfo.getSocialInfo(
                "Facebook".toLowerCase(Locale.US)).avatarImageUrl));
        // The Facebook session's access token is forwarded so the server can check the login.
        urlBuilder.appendGetKeyValuePair(ACCESS_TOKEN, session.getAccessToken());
        urlBuilder.appendGetKeyValuePair(DEVICE_ID, deviceId);

        URL url = urlBuilder.createURL();
        // the full url carries the access token, so only the page is logged
        Log.e("ugra_", "url=" + page);
        return getStringResponseFromUrl(url);
    }

    /**
     * @return response string
     */
    @Override
    public String loginByVk(String deviceId)
            throws NetworkUnavailableException, LowConnectionException {
        // The profile comes from VKProfileInfoRetriever and is mapped onto the query like the
        // Facebook one. In addition, this path sends sex and birth date when they are known.
        UserInfo vkUserInfo = VKProfileInfoRetriever.retrieveVkUserInfo();

        URLBuilder urlBuilder = new URLBuilder();
        // The service key vkontakte both selects the login/vkontakte endpoint and is the key the
        // avatar URL is read from further down.
        String socialService = "Vkontakte".toLowerCase(Locale.US);
        String page = String.format(Locale.US, LOGIN_SERVICE_PAGE_FORMAT, socialService);
        urlBuilder.setPage(page);

        urlBuilder.appendGetKeyValuePair(ID, vkUserInfo.id);
        urlBuilder.appendGetKeyValuePair(NAME_FIRST, encodeStr(vkUserInfo.firstName));
        if(!TextUtils.isEmpty(vkUserInfo.lastName)) {
            urlBuilder.appendGetKeyValuePair(NAME_LAST, encodeStr(vkUserInfo.lastName));
        }
        if(vkUserInfo.gender == UserInfo.Gender.MALE) {
            urlBuilder.appendGetKeyValuePair(SEX, VALUE_MALE);
        } else if(vkUserInfo.gender == UserInfo.Gender.FEMALE) {
            urlBuilder.appendGetKeyValuePair(SEX, VALUE_FEMALE);
        }
        if(vkUserInfo.birthDate != null) {
            String strBirthDate = CalendarHelper.getStringFromDateTime(vkUserInfo.birthDate,
                    "yyyy-MM-dd'T'HH:mm:ss", true);
            urlBuilder.appendGetKeyValuePair(BIRTH_DATE, strBirthDate);
        }
        // The returned profile must hold social info under vkontakte, since its avatar URL is
        // dereferenced with no null check.
        urlBuilder.appendGetKeyValuePair(IMAGE_UPLOAD, encodeStr(vkUserInfo.getSocialInfo(
                "Vkontakte".toLowerCase(Locale.US)).avatarImageUrl));

        urlBuilder.appendGetKeyValuePair(DEVICE_ID, deviceId);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    /**
     * @return response string
     */
    @Override
    public String retrieveUserInfo(String id, String token) throws NetworkUnavailableException,
            LowConnectionException {
        String pageUrl;
        // A null id selects the current user's page. Otherwise the id fills the format, so id 42
        // gives the user/42 endpoint.
        if(id != null) {
            pageUrl = String.format(Locale.US, USER_FORMAT_PAGE, id);
        } else {
            pageUrl = USER_PAGE;
        }
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(pageUrl);
        // The token is the only query parameter for both variants.
        urlBuilder.appendGetKeyValuePair(TOKEN, token);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String editUserInfo(UserInfo userInfo, String token)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(USER_EDIT_PAGE);
        // The token rides in the query string, while the profile fields go in a UTF-8 url-encoded
        // form body. That entity encodes the values, so they are not passed through encodeStr
        // here.
        urlBuilder.appendGetKeyValuePair(TOKEN, token);

        try {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair(NAME_FIRST, userInfo.firstName));
            // These checks are for null only, unlike registration. An empty last name or phone is
            // therefore still sent, as an empty value.
            if(userInfo.lastName != null) {
                pairs.add(new BasicNameValuePair(NAME_LAST, userInfo.lastName));
            }
            if(userInfo.gender == UserInfo.Gender.MALE) {
                pairs.add(new BasicNameValuePair(SEX, VALUE_MALE));
            } else if(userInfo.gender == UserInfo.Gender.FEMALE) {
                pairs.add(new BasicNameValuePair(SEX, VALUE_FEMALE));
            }
            if(userInfo.birthDate != null) {
                String strBirthDate = CalendarHelper.getStringFromDateTime(userInfo.birthDate,
                        "yyyy-MM-dd'T'HH:mm:ss", true);
                pairs.add(new BasicNameValuePair(BIRTH_DATE, strBirthDate));
            }
            if(userInfo.phone != null) {
                pairs.add(new BasicNameValuePair(PHONE, userInfo.phone));
            }
            // The first name is always added, even when null.
            HttpPost httpPost = new HttpPost(urlBuilder.createStringURL());
            httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
            // A new client is created per call. Its connection manager is shut down in the finally
            // block, so connections are released whether checkStatus or the body read throws.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(httpPost);
                // The status is checked before the entity is read, so the body is only returned
                // after checkStatus has run.
                checkStatus(response.getStatusLine().getStatusCode());
                InputStream stream = response.getEntity().getContent();
                InputStream bufferedStream = new BufferedInputStream(stream);
                return AppUtils.readStringFromInputStream(bufferedStream);
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch(SocketTimeoutException ex) {
            Debug.logMessage(getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(ex);
        } catch(IOException ex) {
            Debug.logMessage(getClass().getSimpleName(), "NetworkUnavailableException");
            throw new NetworkUnavailableException(ex);
        }
    }

    @Override
    public String editEmail(String newEmail, String password, String token)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // This request sends the new email and current password. confirmEditEmail hits the same
        // page with only the confirmation code, and both carry the token.
        urlBuilder.setPage(USER_EDIT_EMAIL_PAGE);
        urlBuilder.appendGetKeyValuePair(NEW_EMAIL, newEmail);
        urlBuilder.appendGetKeyValuePair(PASSWORD, password);
        urlBuilder.appendGetKeyValuePair(TOKEN, token);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String confirmEditEmail(String confirmToken, String token)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(USER_EDIT_EMAIL_PAGE);
        urlBuilder.appendGetKeyValuePair(CONFIRMATION_CODE, confirmToken);
        urlBuilder.appendGetKeyValuePair(TOKEN, token);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String editPassword(String newPassword, String password, String token)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(USER_EDIT_PASSWORD_PAGE);
        // The new and current passwords are both sent as GET query parameters alongside the token.
        urlBuilder.appendGetKeyValuePair(NEW_PASSWORD, newPassword);
        urlBuilder.appendGetKeyValuePair(PASSWORD, password);
        urlBuilder.appendGetKeyValuePair(TOKEN, token);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String loadImage(Uri imageUri, String token)
            throws NetworkUnavailableException, LowConnectionException {
        Debug.logMessage("ugra_", "loadImg Uri= " + imageUri);
        URLBuilder urlBuilder = new URLBuilder();
        // This is the same edit page as editUserInfo, but the image goes as a multipart part
        // instead of form fields.
        urlBuilder.setPage(USER_EDIT_PAGE);
        urlBuilder.appendGetKeyValuePair(TOKEN, token);
        try {
            HttpParams params = new BasicHttpParams();
            // Turning off redirect handling means a 3xx reply is not followed. It comes back as-is
            // to checkStatus.
            params.setParameter("http.protocol.handle-redirects", false);
            HttpPost httpPost = new HttpPost(urlBuilder.createStringURL());
            httpPost.setParams(params);

            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            // The request body is built by the inherited getInputStreamBody from the image Uri,
            // using the context held by the base class.
            InputStreamBody body = getInputStreamBody(mContext, imageUri);
            // The part is named image_upload, the same key the social logins use for their avatar
            // URL parameter.
            entity.addPart(IMAGE_UPLOAD, body);
            httpPost.setEntity(entity.build());

            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(httpPost);
                checkStatus(response.getStatusLine().getStatusCode());
                InputStream stream = response.getEntity().getContent();
                InputStream bufferedStream = new BufferedInputStream(stream);
                return AppUtils.readStringFromInputStream(bufferedStream);
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch(SocketTimeoutException ex) {
            Debug.logMessage(getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(ex);
        } catch(IOException ex) {
            Debug.logMessage(getClass().getSimpleName(), "NetworkUnavailableException");
            throw new NetworkUnavailableException(ex);
        }
    }

    @Override
    public String restorePassword(String email, String deviceId)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // This is the first step of a two-step restore: email and device id.
        // confirmRestorePassword then sends the email with the restore token to the same page.
        urlBuilder.setPage(RESTORE_PASSWORD_PAGE);
        urlBuilder.appendGetKeyValuePair(EMAIL, email);
        urlBuilder.appendGetKeyValuePair(DEVICE_ID, deviceId);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String confirmRestorePassword(String email, String restoreToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(RESTORE_PASSWORD_PAGE);
        urlBuilder.appendGetKeyValuePair(EMAIL, email);
        urlBuilder.appendGetKeyValuePair(RESTORE_TOKEN, restoreToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String agreement() throws NetworkUnavailableException, LowConnectionException {
        // This is a plain GET with no parameters. The body is returned unchanged.
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(AGREEMENT);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }
}
