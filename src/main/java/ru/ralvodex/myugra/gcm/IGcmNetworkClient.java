/*
 * Contract for sending and withdrawing a device's push registration id on the app server; both
 * calls return the raw response and report connectivity failures as the declared exceptions.
 */
package ru.ralvodex.myugra.gcm;

import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IGcmNetworkClient {
    String sendRegistrationId(String registrationId, String accessToken) throws NetworkUnavailableException, LowConnectionException;

    String sendRemoveToken(String registrationId, String accessToken) throws NetworkUnavailableException, LowConnectionException;
}
