/*
 * Builds request URLs for the fellow-travel API and returns the server's response text for
 * listing, searching, adding, editing and deleting travels. In every public method the boolean
 * proposal picks between the host (proposal) endpoints and the request endpoints. Reads and
 * deletes go through the inherited getStringResponseFromUrl with the access token as a "token"
 * query parameter. Add and edit share postFellowTravelDescriptor, which sends the descriptor as a
 * UTF-8 form body. Failures come out as NetworkUnavailableException or LowConnectionException, and
 * the caller turns them into result codes.
 */
package ru.ralvodex.myugra.fellow;

import android.content.Context;
import android.text.TextUtils;

import hirondelle.date4j.DateTime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import ru.ralvodex.myugra.entities.FellowTravelDescriptor;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.CalendarHelper;
import ru.ralvodex.myugra.utils.URLBuilder;

public final class DefaultFellowTravelNetworkClient extends AbsNetworkClient implements IFellowTravelsNetworkClient {

    /**
     * Search query strings and add/edit form bodies use the same START_POINT, DESTINATION and
     * TRAVEL_DATE keys, so the server sees one naming for both paths.
     */
    private static final String SKIP = "skip";
    private static final String START_POINT = "startPoint";
    private static final String TRAVEL_DATE = "travelDate";
    private static final String DESTINATION = "destination";
    private static final String FREE_PLACE_COUNT = "freePlaceCount";
    private static final String ADDRESS = "address";
    private static final String CAR_INFO = "carInfo";
    private static final String PROPOSALS_PAGE = "http://203.0.113.10/api/v1/companions/host";
    private static final String REQUESTS_PAGE = "http://203.0.113.10/api/v1/companions/request";
    private static final String MY_TRAVELS_PAGE = "http://203.0.113.10/api/v1/companions/self";
    private static final String PROPOSALS_SEARCH_PAGE = "http://203.0.113.10/api/v1/companions/host/search";
    private static final String REQUESTS_SEARCH_PAGE = "http://203.0.113.10/api/v1/companions/request/search";
    private static final String ADD_PROPOSAL_PAGE = "http://203.0.113.10/api/v1/companions/host/add";
    private static final String ADD_REQUEST_PAGE = "http://203.0.113.10/api/v1/companions/request/add";
    /**
     * Each *_FORMAT template has a single %s that takes the travel id; for example, id "42" turns
     * the host edit template into .../host/edit/42.
     */
    private static final String EDIT_PROPOSAL_PAGE_FORMAT = "http://203.0.113.10/api/v1/companions/host/edit/%s";
    private static final String EDIT_REQUEST_PAGE_FORMAT = "http://203.0.113.10/api/v1/companions/request/edit/%s";
    private static final String DELETE_PROPOSAL_PAGE_FORMAT = "http://203.0.113.10/api/v1/companions/host/remove/%s";
    private static final String DELETE_REQUEST_PAGE_FORMAT = "http://203.0.113.10/api/v1/companions/request/remove/%s";

    public DefaultFellowTravelNetworkClient(Context context) {
        super(context);
    }

    /**
     * skip is sent unchanged as the "skip" query parameter. The flag picks the host or request
     * list. The body passes through decodeStr before it is returned.
     */
    @Override
    public String getFellowTravels(boolean proposal, int skip, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String page = proposal ? PROPOSALS_PAGE : REQUESTS_PAGE;
        URLBuilder builder = new URLBuilder();
        builder.setPage(page);
        builder.appendGetKeyValuePair(SKIP, skip);
        builder.appendGetKeyValuePair("token", accessToken);
        URL getURL = builder.createURL();
        String result = getStringResponseFromUrl(getURL);
        return decodeStr(result);
    }

    @Override
    public String getMyFellowTravels(String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String page = MY_TRAVELS_PAGE;
        URLBuilder builder = new URLBuilder();
        builder.setPage(page);
        builder.appendGetKeyValuePair("token", accessToken);
        URL getURL = builder.createURL();
        String result = getStringResponseFromUrl(getURL);
        return decodeStr(result);
    }

    /**
     * Every filter is optional. A null or empty start, a null or empty destination and a null date
     * each drop their parameter. If all three are missing, the search endpoint gets only the
     * token.
     */
    @Override
    public String getFilteredFellowTravels(boolean proposal, String startPoint,
                                           String destinationPoint, DateTime eventDateTime, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String page = proposal ? PROPOSALS_SEARCH_PAGE : REQUESTS_SEARCH_PAGE;
        URLBuilder builder = new URLBuilder();
        builder.setPage(page);
        String dateStr = eventDateTime == null
                ? null : CalendarHelper.getStringFromDateTime(eventDateTime, "yyyy-MM-dd'T'HH:mm:ss", true);
        if (!TextUtils.isEmpty(startPoint)) {
            // Place names go through AppUtils.encodeUrlString before they reach URLBuilder. The
            // formatted date string is appended without that step.
            builder.appendGetKeyValuePair(START_POINT, AppUtils.encodeUrlString(startPoint));
        }
        if (!TextUtils.isEmpty(destinationPoint)) {
            builder.appendGetKeyValuePair(DESTINATION, AppUtils.encodeUrlString(destinationPoint));
        }
        if (dateStr != null) {
            builder.appendGetKeyValuePair(TRAVEL_DATE, dateStr);
        }
        builder.appendGetKeyValuePair("token", accessToken);
        URL getURL = builder.createURL();
        String result = getStringResponseFromUrl(getURL);
        return decodeStr(result);
    }

    @Override
    public String addFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String page = proposal ? ADD_PROPOSAL_PAGE : ADD_REQUEST_PAGE;
        return postFellowTravelDescriptor(page, descriptor, accessToken);
    }

    /**
     * Edit sends the same form body as add, but to a URL built from descriptor.id, so the
     * descriptor has to name an existing travel.
     */
    @Override
    public String editFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String pageFormat = proposal ? EDIT_PROPOSAL_PAGE_FORMAT : EDIT_REQUEST_PAGE_FORMAT;
        String page = String.format(Locale.US, pageFormat, descriptor.id);
        return postFellowTravelDescriptor(page, descriptor, accessToken);
    }

    /**
     * Only the id and the token are sent. Unlike the read methods, the response text comes back
     * without passing through decodeStr.
     */
    @Override
    public String deleteFellowTravel(boolean proposal, FellowTravelDescriptor descriptor, String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        String pageFormat = proposal ? DELETE_PROPOSAL_PAGE_FORMAT : DELETE_REQUEST_PAGE_FORMAT;
        return deleteFellowTravelDescriptor(pageFormat, descriptor.id, accessToken);
    }

    /**
     * The token stays in the query string and the travel fields go in the POST body. Each call
     * creates its own DefaultHttpClient and shuts down its connection manager in finally, so no
     * connection outlives the call, whether it succeeds or fails.
     */
    private static String postFellowTravelDescriptor(String page, FellowTravelDescriptor descriptor,
                                                     String token)
            throws NetworkUnavailableException, LowConnectionException {
        URLBuilder builder = new URLBuilder();
        builder.setPage(page);
        builder.appendGetKeyValuePair("token", token);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            HttpPost httpPost = new HttpPost(builder.createStringURL());

            // startPoint, destination, travelDate, address and freePlaceCount are always added as
            // pairs. carInfo is added only when it is non-empty.
            params.add(new BasicNameValuePair(START_POINT, descriptor.startPoint));
            params.add(new BasicNameValuePair(DESTINATION, descriptor.destination));
            // The count goes out as decimal text, so 3 is sent as "3".
            params.add(new BasicNameValuePair(FREE_PLACE_COUNT, String.valueOf(descriptor.freePlaceCount)));
            String strDate = CalendarHelper.getStringFromDateTime(descriptor.eventDateTime,
                    "yyyy-MM-dd'T'HH:mm:ss", true);
            params.add(new BasicNameValuePair(TRAVEL_DATE, strDate));
            params.add(new BasicNameValuePair(ADDRESS, descriptor.address));
            if (!TextUtils.isEmpty(descriptor.carInfo)) {
                params.add(new BasicNameValuePair(CAR_INFO, descriptor.carInfo));
            }
            // The "UTF-8" argument makes the form encoder percent-encode non-ASCII place names as
            // UTF-8 bytes.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpClient client = new DefaultHttpClient();
            InputStream bis = null;
            try {
                HttpResponse response = client.execute(httpPost);
                // The status code goes to checkStatus before any of the body is read.
                checkStatus(response.getStatusLine().getStatusCode());
                InputStream is = response.getEntity().getContent();
                bis = new BufferedInputStream(is);

                return AppUtils.readStringFromInputStream(bis);
            } finally {
                // bis is still null if execute or checkStatus threw. A failure to close is ignored
                // so it cannot replace the returned string or the exception already in flight.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ignored) {
                    }
                }
                client.getConnectionManager().shutdown();
            }
        } catch (SocketTimeoutException e) {
            throw new LowConnectionException(e);
        } catch (IOException e) {
            throw new NetworkUnavailableException(e);
        }
    }

    private static String deleteFellowTravelDescriptor(String pageFormat, String id,
                                                       String accessToken)
            throws NetworkUnavailableException, LowConnectionException {
        // The id fills the template's %s with Locale.US.
        String page = String.format(Locale.US, pageFormat, id);
        URLBuilder builder = new URLBuilder();
        builder.setPage(page);
        builder.appendGetKeyValuePair("token", accessToken);
        URL getURL = builder.createURL();
        return getStringResponseFromUrl(getURL);
    }
}
