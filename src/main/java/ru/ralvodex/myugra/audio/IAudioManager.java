/*
 * Contract for loading an audio descriptor into a player, controlling playback and position, and
 * notifying listeners of player events.
 */
package ru.ralvodex.myugra.audio;

import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;

public interface IAudioManager {

    interface OnEventListener {

        void onPercentPositionUpdate(IAudioManager sender, int percent);

        void onCompletion(IAudioManager sender);

        void onLoadPrepared(IAudioManager sender);

        /**
         * Receives the player's buffering percent.
         */
        void onBufferringUpdate(IAudioManager iAudioManager, int percent);
    }

    /**
     * In DefaultAudioManager this can block while the file downloads; loadAsync runs it on another
     * thread.
     */
    void load(AudioDescriptor audio) throws LowConnectionException, NetworkUnavailableException;

    void loadAsync(AudioDescriptor audio);

    void registerListener(OnEventListener listener);

    void unregisterListener(OnEventListener listener);

    int getDuration();

    int getCurrentPosition();

    void setCurrentPosition(int position);

    /**
     * Position scaled from 0 to 100 of the duration.
     */
    int getCurrentPercentPosition();

    void setCurrentPercentPosition(int percent);

    void startPlayer();

    void pausePlayer();

    void stopPlayer();

    void releasePlayer();

    boolean isPlaying();
}
