/*
 * Builds audio URLs from a descriptor's path and encoded file name and downloads audio over
 * HttpURLConnection. The response stream goes to a receiver, socket timeouts map to
 * LowConnectionException, and other I/O failures map to NetworkUnavailableException.
 */
package ru.ralvodex.myugra.audio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.network.AbsNetworkClient;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;
import ru.ralvodex.myugra.utils.URLBuilder;

public class DefaultAudioNetworkClient extends AbsNetworkClient implements IAudioNetworkClient {

    /**
     * The first slot takes the descriptor path as is, the second the URL-encoded file name.
     */
    private static final String GET_AUDIO_PAGE_FORMAT = "http://203.0.113.10/%s/%s";

    public DefaultAudioNetworkClient(Context context) {
        super(context);
    }

    @Override
    public String getAudioStreamUrl(AudioDescriptor audio) {
        String encodedFileName = AppUtils.encodeUrlString(audio.fileName);
        return URLBuilder.withServer(String.format(GET_AUDIO_PAGE_FORMAT, audio.path, encodedFileName));
    }

    /**
     * Blocks until the receiver has consumed the body. onSuccess follows only a normal return from
     * onReceive; any exception, including I/O errors while the receiver writes, ends in onFail,
     * and the connection is disconnected afterwards.
     */
    @Override
    public void loadAudioStream(AudioDescriptor audio, InputStreamReceiver receiver)
            throws NetworkUnavailableException, LowConnectionException {
        String fileUrl = getAudioStreamUrl(audio);
        HttpURLConnection connection = null;

        boolean success = false;

        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            InputStream stream = connection.getInputStream();
            stream = new BufferedInputStream(stream);

            receiver.onReceive(stream);

            success = true;
        } catch (SocketTimeoutException ex) {
            // SocketTimeoutException is a subclass of IOException, so it is caught first to map
            // timeouts separately.
            throw new LowConnectionException(ex);
        } catch (IOException ex) {
            throw new NetworkUnavailableException(ex);
        } finally {
            if (success) {
                receiver.onSuccess();
            } else {
                receiver.onFail();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
