/*
 * Builds the HTTP requests behind the review manager and returns each server response as a raw
 * string for the caller to parse. Reads and deletion build a URL with the access token as a query
 * pair and go through the inherited getStringResponseFromUrl; adding and editing send a UTF-8
 * multipart POST with the review text, rating and, for additions, an optional image. In the POST
 * path a socket timeout becomes LowConnectionException and any other I/O failure becomes
 * NetworkUnavailableException.
 */
package ru.ralvodex.myugra.review;

import android.content.Context;
import android.net.Uri;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.InputStreamBody;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

import ru.ralvodex.myugra.entities.BaseEntity;
import ru.ralvodex.myugra.entities.Review;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultReviewNetworkClient extends AbsNetworkClient implements IReviewNetworkClient {

    private static final String GET_USER_REVIEWS_PAGE = "http://203.0.113.10/api/v1/user/reviews";
    /**
     * The %s receives the entity id, so id 42 gives a path ending in /reviews/42.
     */
    private static final String GET_REVIEWS_PAGE_FORMAT = "http://203.0.113.10/api/v1/reviews/%s";
    /**
     * First %s is the entity type from getEntityType, second is the entity id.
     */
    private static final String ADD_REVIEW_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/reviews/add/%s/%s";
    private static final String DELETE_REVIEW_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/reviews/remove/%s";
    private static final String UPDATE_REVIEW_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/reviews/edit/%s";

    /**
     * Query and multipart field names used in the requests below.
     */
    private static final String SKIP = "skip";

    private static final String CONTENT = "content";
    private static final String RATING = "rating";
    private static final String IMAGE_UPLOAD = "image_upload";

    public DefaultReviewNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String getReviewsForEntity(String entityId, int skip, String accessToken) throws
            NetworkUnavailableException, LowConnectionException {
        final String page = String.format(Locale.US, GET_REVIEWS_PAGE_FORMAT, entityId);
        return getReviews(page, skip, accessToken);
    }

    @Override
    public String getReviewsForUser(int skip, String accessToken) throws NetworkUnavailableException,
            LowConnectionException {
        final String page = GET_USER_REVIEWS_PAGE;
        return getReviews(page, skip, accessToken);
    }

    private String getReviews(String page, int skip, String accessToken) throws NetworkUnavailableException,
            LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(page);
        // Paging offset and token are added as GET pairs; for example entity 42 with skip 20
        // requests the /reviews/42 page carrying skip 20 and the token.
        urlBuilder.appendGetKeyValuePair(SKIP, skip);
        urlBuilder.appendGetKeyValuePair("token", accessToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String addReview(BaseEntity entity, Review review, Uri imageUri, String accessToken) throws
            NetworkUnavailableException, LowConnectionException {
        String page = String.format(Locale.US, ADD_REVIEW_PAGE_FORMAT, entity.getEntityType(), entity.id);
        return postReview(page, review, imageUri, accessToken);
    }

    @Override
    public String updateReview(Review review, String accessToken) throws NetworkUnavailableException,
            LowConnectionException {
        String page = String.format(Locale.US, UPDATE_REVIEW_PAGE_FORMAT, review.id);
        // A null image means edits send only content and rating, never an image part.
        return postReview(page, review, null, accessToken);
    }

    private String postReview(String page, Review review, Uri imageUri, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(page);
        // The token travels in the URL even for the POST; the multipart body carries only review
        // data.
        urlBuilder.appendGetKeyValuePair("token", accessToken);

        try {
            HttpPost httpPost = new HttpPost(urlBuilder.createStringURL());
            // UTF-8 is set on the builder and each text part declares it too, so review text is
            // sent as UTF-8 bytes.
            Charset chars = Charset.forName("UTF-8");
            MultipartEntityBuilder entity = MultipartEntityBuilder.create().setCharset(chars);
            entity.addTextBody(CONTENT, review.content,
                    ContentType.create("text/plain", MIME.UTF8_CHARSET));
            // Rating is turned into text by string concatenation, so a rating of 4 is sent as the
            // text 4.
            entity.addTextBody(RATING, "" + review.rating,
                    ContentType.create("text/plain", MIME.UTF8_CHARSET));

            // Image part added only when a Uri is given; its body comes from the inherited
            // getInputStreamBody using the stored context.
            if (imageUri != null) {
                InputStreamBody body = getInputStreamBody(mContext, imageUri);
                entity.addPart(IMAGE_UPLOAD, body);
            }

            httpPost.setEntity(entity.build());
            // A new client per request; its connection manager is shut down in the finally below
            // whether the call succeeds or throws.
            HttpClient client = new DefaultHttpClient();
            try {
                HttpResponse response = client.execute(httpPost);
                // The status code goes to the inherited checkStatus before the body is read.
                checkStatus(response.getStatusLine().getStatusCode());

                InputStream stream = response.getEntity().getContent();
                InputStream bufferedStream = new BufferedInputStream(stream);
                try {
                    return AppUtils.readStringFromInputStream(bufferedStream);
                } finally {
                    // Closes the response stream even when reading it fails.
                    bufferedStream.close();
                }
            } finally {
                client.getConnectionManager().shutdown();
            }
        } catch (SocketTimeoutException ex) {
            Debug.logMessage(getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(ex);
        } catch (IOException ex) {
            Debug.logMessage(getClass().getSimpleName(), "NetworkUnavailableException");
            throw new NetworkUnavailableException(ex);
        }
    }

    @Override
    public String deleteReview(Review review, String accessToken) throws NetworkUnavailableException,
            LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        // Deletion sends no body: the review id is in the path, the token is a query pair, and the
        // request goes through the same helper as reading reviews.
        String page = String.format(Locale.US, DELETE_REVIEW_PAGE_FORMAT, review.id);
        urlBuilder.setPage(page);
        urlBuilder.appendGetKeyValuePair("token", accessToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

}
