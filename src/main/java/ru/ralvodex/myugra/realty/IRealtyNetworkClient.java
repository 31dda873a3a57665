/*
 * Declares the raw network calls behind the realty features, each returning the server response as
 * a String for the caller to parse. Every call may throw NetworkUnavailableException or
 * LowConnectionException, so callers must handle both. The realty calls take an auth token, while
 * the map lookups take none. Add and update send image Uris along with the realty data.
 */
package ru.ralvodex.myugra.realty;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.util.List;

import ru.ralvodex.myugra.entities.ImageDescriptor;
import ru.ralvodex.myugra.entities.RealEstateInfo;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IRealtyNetworkClient {

    /**
     * The token is the only argument, so the whole catalog is fetched unfiltered; any filtering
     * happens after the call.
     */
    String getRealtyCatalog(@NonNull String token) throws NetworkUnavailableException, LowConnectionException;

    String getMyRealtyApplications(@NonNull String token) throws NetworkUnavailableException, LowConnectionException;

    String getCitiesList(@NonNull String token) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Sends the new application with its image Uris and returns the server's response text
     * unparsed.
     */
    String addRealtyApplication(@NonNull RealEstateInfo newRealty,
                                @NonNull List<Uri> images,
                                @NonNull String token) throws NetworkUnavailableException, LowConnectionException;

    String updateRealtyApplication(@NonNull RealEstateInfo updatedRealty,
                                   @NonNull List<Uri> newImages,
                                   @NonNull List<ImageDescriptor> deleteImages,
                                   @NonNull String token)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Takes the catalog revision as a long, while the other calls take a realty id as a String.
     */
    String getRealtyHistory(long revision, String token)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Uses the realty id string to name the application to delete, the same kind of key getRealty
     * takes.
     */
    String deleteRealtyApplication(@NonNull String realtyId, @NonNull String token)
            throws NetworkUnavailableException, LowConnectionException;

    String getRealty(String realtyId, String token)
            throws NetworkUnavailableException, LowConnectionException;

    /**
     * Geocoding helper that takes a city name and free-text address but no token, unlike the
     * realty calls above.
     */
    String getGoogleMapsPredictionFromAddress(String cityName, String address) throws NetworkUnavailableException, LowConnectionException;

    /**
     * Like the prediction lookup above, these two coordinate lookups take no token.
     */
    String getGoogleMapsCoordinatesFromReference(String reference) throws NetworkUnavailableException, LowConnectionException;
    String getGoogleMapsCoordinatesFromPlaceId(String placeId) throws NetworkUnavailableException, LowConnectionException;
}
