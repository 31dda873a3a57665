/*
 * Builds and sends a multipart POST that creates an event on the server, and returns the raw
 * response body. The access token goes in the query string. Text fields are added only when
 * non-empty, except the start date, which is always sent. Each known social service adds its link
 * under a mapped parameter name, and each image URI becomes a stream part under one shared field
 * name. The response status is checked before the body is read, and a socket timeout is reported
 * as a different exception from other I/O failures.
 */
package ru.ralvodex.myugra.form;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;
import cz.msebera.android.httpclient.entity.mime.content.StringBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultFormNetworkClient extends AbsNetworkClient implements IFormNetworkClient {

    private static final String ADD_EVENT_PAGE = "http://203.0.113.10/api/v1/user/news/add";

    /**
     * These are the part names of the multipart body the server receives.
     */
    private static final String TITLE = "title";
    private static final String START_DATE = "startDate";
    private static final String CONTENT = "content";

    private static final String ADDRESS_FIRM_NAME = "address.firmName";
    private static final String ADDRESS_EMAIL = "address.email";
    private static final String ADDRESS_TEXT = "address.text";

    /**
     * Every image part uses this same name, so the server gets the images as repeated parts of one
     * field.
     */
    private static final String IMAGE_LIST_UPLOAD = "imageList_upload";

    /**
     * Maps the service name passed to Publication.getSocialLink to the parameter that carries its
     * link. HashMap iteration order means the social parts come out in no fixed order.
     */
    private static final Map<String, String> sSocialServicesToParam = new HashMap<>();

    static {
        sSocialServicesToParam.put("Facebook", "socialLinks.facebook");
        sSocialServicesToParam.put("Vkontakte", "socialLinks.vkontakte");
        sSocialServicesToParam.put("Twitter", "socialLinks.twitter");

        sSocialServicesToParam.put("Instagram", "socialLinks.instagram");
        sSocialServicesToParam.put("WWW", "socialLinks.www");
        sSocialServicesToParam.put("YouTube", "socialLinks.youtube");
    }

    public DefaultFormNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String addEvent(Publication event, List<Uri> imageUris, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {

        String results = null;

        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(ADD_EVENT_PAGE);
        // The token travels as a URL query parameter, not as a multipart part.
        urlBuilder.appendGetKeyValuePair("token", accessToken);

        try {
            // The charset is set on the multipart builder, which uses it to encode part headers
            // such as names and file names.
            Charset chars = Charset.forName("UTF-8");

            HttpPost httpPost = new HttpPost(urlBuilder.createStringURL());
            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            entity.setCharset(chars);
            addStringBodyConditionally(entity, TITLE, event.title);

            // Unlike the other text fields, the start date is sent unconditionally. The pattern
            // gives year-month-day, a literal T, then 24-hour time with seconds and no zone.
            String strStartDate =
                    CalendarHelper.getStringFromDate(event.startDate, "yyyy-MM-dd'T'HH:mm:ss");
            entity.addPart(START_DATE, new StringBody(strStartDate));

            addStringBodyConditionally(entity, CONTENT, event.content);
            addStringBodyConditionally(entity, ADDRESS_EMAIL, event.address.email);
            addStringBodyConditionally(entity, ADDRESS_FIRM_NAME, event.address.firmName);
            // The address's fias value is sent under the address.text parameter.
            addStringBodyConditionally(entity, ADDRESS_TEXT, event.address.fias);

            // addStringBodyConditionally drops any service whose link comes back null or
            // zero-length.
            for (String socialService : sSocialServicesToParam.keySet()) {
                String param = sSocialServicesToParam.get(socialService);
                String link = event.getSocialLink(socialService);
                addStringBodyConditionally(entity, param, link);
            }

            // imageUris must not be null. An empty list sends no image parts. Each URI is opened
            // through the base class's getInputStreamBody with this client's context.
            for (Uri imageUri : imageUris) {
                InputStreamBody body = getInputStreamBody(mContext, imageUri);
                entity.addPart(IMAGE_LIST_UPLOAD, body);
            }

            httpPost.setEntity(entity.build());

            // Each call creates its own client. The finally block shuts down that client's
            // connection manager whether the request succeeds or throws.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(httpPost);
                // The base-class status check runs before any of the body is read.
                checkStatus(response.getStatusLine().getStatusCode());

                InputStream inpSteram = response.getEntity().getContent();
                BufferedInputStream bis = new BufferedInputStream(inpSteram);
                try {
                    results = AppUtils.readStringFromInputStream(bis);
                } finally {
                    // Closing the buffered wrapper also closes the entity's underlying content
                    // stream.
                    bis.close();
                }
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

        } catch (SocketTimeoutException e) {
            // This catch must stay ahead of the IOException one, because SocketTimeoutException is
            // a subclass, and Java rejects a subclass catch placed after its superclass.
            Debug.logMessage(this.getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(e);
        } catch (IOException e) {
            // Every other I/O failure ends up here, including UnsupportedEncodingException from
            // building parts.
            Debug.logMessage(this.getClass().getSimpleName(), "NetworkUnavailableException");

            throw new NetworkUnavailableException(e);
        }
        return results;
    }

    /**
     * Adds a UTF-8 text/plain part only when the value is neither null nor zero-length; otherwise
     * the key is omitted entirely.
     */
    private static void addStringBodyConditionally(MultipartEntityBuilder entity, String key, String value)
            throws UnsupportedEncodingException {

        if (!TextUtils.isEmpty(value)) {
            entity.addTextBody(key, value, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        }
    }
}
