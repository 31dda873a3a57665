/*
 * Sends the realty screens' requests to the realty server and the place lookup pages, and returns
 * the raw response text for callers to parse. Catalog, history, single-item, city list,
 * own-application and delete calls go through getPage, which adds the access token as a query
 * value and hands the URL to getStringResponseFromUrl. Adding and editing an application go
 * through postRealty, which builds a multipart POST from a RealEstateInfo, its new photos and, for
 * an edit, the ids of removed photos. Place lookups query their page by one encoded value and send
 * no token. postRealty turns a socket timeout into LowConnectionException and any other
 * IOException into NetworkUnavailableException.
 */
package ru.ralvodex.myugra.realty;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cz.msebera.android.httpclient.HttpResponse;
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
import java.util.List;
import java.util.Locale;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.Debug;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultRealtyNetworkClient extends AbsNetworkClient implements IRealtyNetworkClient {

    /**
     * The _FORMAT pages take one argument through String.format, either a number or an already
     * encoded id; the others are used exactly as written.
     */
    private static final String CATALOG_PAGE = "http://203.0.113.10/api/v1/estate";
    private static final String HISTORY_PAGE_FORMAT = "http://203.0.113.10/api/v1/estate/history/%d";
    private static final String CITIES_PAGE = "http://203.0.113.10/api/v1/estate/cities";
    private static final String REALTY_PAGE_FORMAT = "http://203.0.113.10/api/v1/estate/%s";
    private static final String MY_APPLICATIONS_PAGE = "http://203.0.113.10/api/v1/user/estate";
    private static final String ADD_APPLICATION_PAGE = "http://203.0.113.10/api/v1/user/estate/add";
    private static final String EDIT_APPLICATION_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/estate/edit/%s";
    private static final String DELETE_APPLICATION_PAGE_FORMAT = "http://203.0.113.10/api/v1/user/estate/remove/%s";
    // Answered like Google Maps' place autocomplete and place details
    private static final String PLACE_AUTOCOMPLETE_PAGE = "http://203.0.113.10/maps/api/place/autocomplete/json";
    private static final String PLACE_DETAILS_PAGE = "http://203.0.113.10/maps/api/place/details/json";

    /**
     * Query parameter names; only TOKEN goes with the realty pages, and the other three are used
     * only by the place lookups.
     */
    private static final String TOKEN = "token";
    private static final String INPUT = "input";
    private static final String PLACE_ID = "placeid";
    private static final String REFERENCE = "reference";

    /**
     * Part names of the multipart body. A part is written only when its field is set, so a request
     * may carry any subset of these.
     */
    private static final String ESTATE_TYPE = "estateType";
    private static final String DEAL_TYPE = "dealType";
    private static final String ESTATE_AREA = "estateArea";
    private static final String ADDRESS = "address";
    private static final String CITY = "city";
    private static final String DESCRIPTION = "description";
    private static final String SALE_SUM = "saleSum";
    private static final String LEASE_SUM = "leaseSum";
    private static final String LEASE_PERIOD = "leasePeriod";
    private static final String PHONE = "phone";
    /**
     * Sent as literal part names, dot included; there is no nesting.
     */
    private static final String GEO_LATITUDE = "geo.latitude";
    private static final String GEO_LONGITUDE = "geo.longitude";
    private static final String FLAT_TYPE = "flatType";
    private static final String FLAT_MATERIAL = "flatMaterial";
    private static final String ROOM_COUNT = "roomCount";
    private static final String FLOOR = "floor";
    private static final String FLOOR_COUNT = "floorCount";
    private static final String COTTAGE_TYPE = "cottageType";
    private static final String COTTAGE_MATERIAL = "cottageMaterial";
    private static final String DISTANCE_FROM_CITY = "distanceFromCity";
    private static final String LAND_AREA = "landArea";
    private static final String STEAD_TYPE = "steadType";
    private static final String STEAD_AREA = "steadArea";
    private static final String GARAGE_TYPE = "garageType";
    private static final String GARAGE_MATERIAL = "garageMaterial";
    private static final String CAR_PLACE_TYPE = "carPlaceType";
    private static final String SECURED = "secured";
    private static final String COMMERCE_TYPE = "commerceType";
    private static final String COMMERCE_TITLE = "commerceTitle";
    /**
     * Both image keys may repeat, with one part per image, so the server receives a list under
     * each name.
     */
    private static final String IMAGE_LIST_UPLOAD = "imageList_upload";
    private static final String IMAGE_LIST_REMOVE = "imageList_remove";

    /**
     * The context is kept by the superclass; postRealty reads the photo streams through mContext.
     */
    public DefaultRealtyNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String getRealtyCatalog(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return getPage(CATALOG_PAGE, accessToken);
    }

    @Override
    public String getRealtyHistory(long revision, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // Locale.US keeps %d in ASCII digits with no grouping, e.g. revision 1234 gives a path
        // ending in history/1234.
        return getPage(String.format(Locale.US, HISTORY_PAGE_FORMAT, revision), accessToken);
    }

    @Override
    public String getRealty(String realtyId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // The id is percent-encoded so characters such as a slash or a space stay inside one path
        // segment, e.g. "a b" becomes "a%20b".
        String page = String.format(Locale.US, REALTY_PAGE_FORMAT, AppUtils.encodeUrlString(realtyId));
        return getPage(page, accessToken);
    }

    @Override
    public String getCitiesList(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return getPage(CITIES_PAGE, accessToken);
    }

    @Override
    public String getMyRealtyApplications(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        return getPage(MY_APPLICATIONS_PAGE, accessToken);
    }

    @Override
    public String addRealtyApplication(RealEstateInfo newRealty, List<Uri> images, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // An add passes no removal list, so its body has no imageList_remove parts.
        return postRealty(ADD_APPLICATION_PAGE, newRealty, images, null, accessToken);
    }

    /**
     * deleteImages are the descriptors the user removed from the application (the manager and
     * EditRealtyFragment pass removed images, whatever the interface calls them); their ids are
     * sent as imageList_remove.
     */
    @Override
    public String updateRealtyApplication(RealEstateInfo updatedRealty, List<Uri> newImages,
                                          List<ImageDescriptor> deleteImages, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // The id picks the application in the path. The body is built exactly as for an add, plus
        // the removal ids.
        String page = String.format(Locale.US, EDIT_APPLICATION_PAGE_FORMAT,
                AppUtils.encodeUrlString(updatedRealty.id));
        return postRealty(page, updatedRealty, newImages, deleteImages, accessToken);
    }

    @Override
    public String deleteRealtyApplication(String realtyId, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String page = String.format(Locale.US, DELETE_APPLICATION_PAGE_FORMAT,
                AppUtils.encodeUrlString(realtyId));
        // Deletion is a plain GET with the token; there is no body.
        return getPage(page, accessToken);
    }

    /**
     * DefaultRealtyManager passes the city name first and the address second; both go into the
     * autocomplete input as "city, address" (a null city is left out).
     */
    @Override
    public String getGoogleMapsPredictionFromAddress(String cityName, String address)
            throws NetworkUnavailableException, LowConnectionException {
        // TextUtils.isEmpty also treats an empty city as absent: city "" with address "Lenina 1"
        // gives the input "Lenina 1" alone.
        String input = TextUtils.isEmpty(cityName) ? address : cityName + ", " + address;
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(PLACE_AUTOCOMPLETE_PAGE);
        urlBuilder.appendGetKeyValuePair(INPUT, AppUtils.encodeUrlString(input));
        URL url = urlBuilder.createURL();
        // Place lookups carry no access token.
        return getStringResponseFromUrl(url);
    }

    @Override
    public String getGoogleMapsCoordinatesFromReference(String reference)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(PLACE_DETAILS_PAGE);
        // Same details page as the place id lookup; only the query key differs.
        urlBuilder.appendGetKeyValuePair(REFERENCE, AppUtils.encodeUrlString(reference));
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    @Override
    public String getGoogleMapsCoordinatesFromPlaceId(String placeId)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(PLACE_DETAILS_PAGE);
        urlBuilder.appendGetKeyValuePair(PLACE_ID, AppUtils.encodeUrlString(placeId));
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    private static String getPage(String page, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(page);
        // The token goes to the builder as it is, while the place lookups encode their values with
        // encodeUrlString first.
        urlBuilder.appendGetKeyValuePair(TOKEN, accessToken);
        URL url = urlBuilder.createURL();
        return getStringResponseFromUrl(url);
    }

    /**
     * Multipart post of the application's fields (the keys the catalog parser reads back), its
     * new photos as imageList_upload and, for an edit, the ids of removed photos.
     */
    private String postRealty(String page, RealEstateInfo realty, List<Uri> imageUris,
                              List<ImageDescriptor> deleteImages, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.setPage(page);
        urlBuilder.appendGetKeyValuePair(TOKEN, accessToken);

        try {
            HttpPost httpPost = new HttpPost(urlBuilder.createStringURL());
            MultipartEntityBuilder entity = MultipartEntityBuilder.create();
            // The text parts also get UTF-8 explicitly in addText, so non-ASCII field values
            // arrive intact.
            entity.setCharset(Charset.forName("UTF-8"));

            addText(entity, ESTATE_TYPE, realty.estateType);
            addText(entity, DEAL_TYPE, realty.dealType);
            addText(entity, ESTATE_AREA, realty.estateArea);
            addText(entity, CITY, realty.city);
            addText(entity, ADDRESS, realty.address);
            addText(entity, DESCRIPTION, realty.description);
            // The price key follows the deal type: LEASE sends it as leaseSum, and every other
            // deal type, null included, sends it as saleSum.
            addText(entity, realty.dealType == RealEstateInfo.DealType.LEASE ? LEASE_SUM : SALE_SUM,
                    realty.price);
            addText(entity, LEASE_PERIOD, realty.leasePeriod);
            addText(entity, PHONE, realty.phone);
            // Coordinates are sent only as a pair and only for a valid point; otherwise no geo
            // parts are written at all.
            if (realty.geoPoint != null && realty.geoPoint.isValid()) {
                addText(entity, GEO_LATITUDE, realty.geoPoint.latitude);
                addText(entity, GEO_LONGITUDE, realty.geoPoint.longitude);
            }
            addText(entity, FLAT_TYPE, realty.flatType);
            addText(entity, FLAT_MATERIAL, realty.flatMaterial);
            addText(entity, ROOM_COUNT, realty.roomCount);
            addText(entity, FLOOR, realty.floor);
            addText(entity, FLOOR_COUNT, realty.floorCount);
            addText(entity, COTTAGE_TYPE, realty.cottageType);
            addText(entity, COTTAGE_MATERIAL, realty.cottageMaterial);
            addText(entity, DISTANCE_FROM_CITY, realty.distanceFromCity);
            addText(entity, LAND_AREA, realty.landArea);
            addText(entity, STEAD_TYPE, realty.steadType);
            addText(entity, STEAD_AREA, realty.steadArea);
            addText(entity, GARAGE_TYPE, realty.garageType);
            addText(entity, GARAGE_MATERIAL, realty.garageMaterial);
            addText(entity, CAR_PLACE_TYPE, realty.carPlaceType);
            addText(entity, SECURED, realty.secured);
            addText(entity, COMMERCE_TYPE, realty.commerceType);
            addText(entity, COMMERCE_TITLE, realty.commerceTitle);

            // Each removed image adds its own imageList_remove part with its id. A null list, as
            // from an add, is skipped.
            if (deleteImages != null) {
                for (ImageDescriptor image : deleteImages) {
                    addText(entity, IMAGE_LIST_REMOVE, image.id);
                }
            }
            // One upload part per URI, in list order; the body comes from getInputStreamBody using
            // the saved context.
            for (Uri imageUri : imageUris) {
                InputStreamBody body = getInputStreamBody(mContext, imageUri);
                entity.addPart(IMAGE_LIST_UPLOAD, body);
            }
            httpPost.setEntity(entity.build());

            // Each post uses a fresh client, and its connection manager is shut down below
            // whatever the outcome.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse response = httpClient.execute(httpPost);
                // The status code is handed to checkStatus before the body is read.
                checkStatus(response.getStatusLine().getStatusCode());
                InputStream stream = response.getEntity().getContent();
                // The body is read completely into a String here, before the finally block shuts
                // the connection manager down and the stream goes away with it.
                return AppUtils.readStringFromInputStream(new BufferedInputStream(stream));
            } finally {
                // Runs after the return value is computed and on every exception path, so no
                // connection is left open.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (SocketTimeoutException e) {
            Debug.logMessage(getClass().getSimpleName(), "LowConnectionException");
            throw new LowConnectionException(e);
        } catch (IOException e) {
            Debug.logMessage(getClass().getSimpleName(), "NetworkUnavailableException");
            throw new NetworkUnavailableException(e);
        }
    }

    /**
     * Leaves out null and empty values. Enum constants go as the catalog's lower camel case
     * values, e.g. LONG_TIME as "longTime".
     */
    private static void addText(MultipartEntityBuilder entity, String key, Object value) {
        // A null field writes no part, so the server sees the field as absent rather than empty.
        if (value == null) {
            return;
        }
        // Enums go through toRestValue; anything else uses String.valueOf, e.g. Integer 3 gives
        // "3" and Boolean true gives "true".
        String text = value instanceof Enum ? toRestValue((Enum<?>) value) : String.valueOf(value);
        // Only the empty string is dropped; a zero number is still sent, as "0".
        if (!text.isEmpty()) {
            entity.addTextBody(key, text, ContentType.create("text/plain", MIME.UTF8_CHARSET));
        }
    }

    private static String toRestValue(Enum<?> value) {
        StringBuilder sb = new StringBuilder();
        // Locale.US makes the lower-casing independent of the device language. The name is then
        // split into words at each underscore.
        String[] words = value.name().toLowerCase(Locale.US).split("_");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // The first word stays lower case and each later word gets a capital first letter,
            // e.g. FOO_BAR_BAZ gives fooBarBaz. Empty words from doubled underscores skip the
            // charAt call: A__B splits into "a", "" and "b" and gives "aB".
            if (i > 0 && !word.isEmpty()) {
                word = Character.toUpperCase(word.charAt(0)) + word.substring(1);
            }
            sb.append(word);
        }
        return sb.toString();
    }
}
