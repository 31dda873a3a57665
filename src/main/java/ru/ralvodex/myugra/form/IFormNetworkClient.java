/*
 * Contract for the transport that uploads an event and its images with an access token, returning
 * the server's raw response text.
 */
package ru.ralvodex.myugra.form;

import android.net.Uri;

import java.util.List;

import ru.ralvodex.myugra.entities.Publication;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IFormNetworkClient {

    String addEvent(Publication event, List<Uri> imageUris, String accessToken) throws NetworkUnavailableException, LowConnectionException;
}
