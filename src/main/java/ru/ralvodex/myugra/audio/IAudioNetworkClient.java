/*
 * Contract for resolving an audio descriptor to its stream URL and downloading the audio into a
 * receiver.
 */
package ru.ralvodex.myugra.audio;

import java.io.IOException;
import java.io.InputStream;

import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IAudioNetworkClient {

    /**
     * In DefaultAudioNetworkClient the receiver gets the open response stream, then onSuccess or
     * onFail once the transfer ends.
     */
    interface InputStreamReceiver {

        void onReceive(InputStream source) throws IOException;
        void onSuccess();
        void onFail();
    }

    String getAudioStreamUrl(AudioDescriptor audio);
    void loadAudioStream(AudioDescriptor audio, InputStreamReceiver receiver) throws NetworkUnavailableException, LowConnectionException;
}
