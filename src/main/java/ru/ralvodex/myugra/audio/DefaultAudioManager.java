/*
 * Plays one audio track at a time through a single MediaPlayer and reports preparation, buffering,
 * position and completion to registered listeners. load plays the cached file when its length
 * matches the descriptor size. Otherwise it streams from the network URL and downloads the file
 * into the cache on the calling thread, and a pending set under a shared lock keeps two downloads
 * of one descriptor from running at once. While playing, position updates are posted on the
 * handler every half second, and loadAsync runs load on a thread pool.
 */
package ru.ralvodex.myugra.audio;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.ralvodex.myugra.cache.ICacheManager;
import ru.ralvodex.myugra.entities.AudioDescriptor;
import ru.ralvodex.myugra.network.LowConnectionException;
import ru.ralvodex.myugra.network.NetworkUnavailableException;
import ru.ralvodex.myugra.utils.AppUtils;

public final class DefaultAudioManager implements
        IAudioManager,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * Scale for percent positions, so they range from 0 to 100.
     */
    private static final int DURATION_IN_PERCENTS = 100;
    /**
     * Milliseconds between position reports while playing.
     */
    private static final int POSITION_UPDATE_DELAY = 500;

    /**
     * Reports the percent position and reposts itself while the player is playing; the first time
     * isPlaying is false the loop ends, until startPlayer posts it again.
     */
    private class PositionUpdateRunnable implements Runnable {

        @Override
        public void run() {
            if (isPlaying()) {
                int percent = getCurrentPercentPosition();
                for (OnEventListener listener : mAudioManagerListeners) {
                    listener.onPercentPositionUpdate(DefaultAudioManager.this, percent);
                }
                mUiHandler.postDelayed(this, POSITION_UPDATE_DELAY);
            }
        }
    }

    /**
     * Writes the downloaded stream into the cache file that later loads check by length.
     */
    private class InputStreamReceiverImpl implements IAudioNetworkClient.InputStreamReceiver {

        private final File mTargetFile;

        public InputStreamReceiverImpl(File targetFile) {
            mTargetFile = targetFile;
        }

        @Override
        public void onReceive(InputStream source) throws IOException {

            if (!mTargetFile.exists()) {
                mTargetFile.createNewFile();
            }

            OutputStream target = null;
            try {
                target = new FileOutputStream(mTargetFile);
                // Closing the buffered stream in finally flushes it into the file, and a failure
                // on close is ignored.
                target = new BufferedOutputStream(target);

                AppUtils.copyStreamContent(source, target);
            } finally {
                if (target != null) {
                    try {
                        target.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }

        @Override
        public void onSuccess() {
            //do nothing
        }

        /**
         * Removes the partly written file after a failed download.
         */
        @Override
        public void onFail() {
            mTargetFile.delete();
        }
    }

    /**
     * Static, so the pending check and update are atomic across every manager instance.
     */
    private static final Object[] COLLECTION_LOCK = new Object[0];

    private final MediaPlayer mMediaPlayer;
    private final Executor mExecutor;
    private final Handler mUiHandler;
    private final IAudioNetworkClient mNetworkClient;
    private final ICacheManager mCacheManager;

    private final List<OnEventListener> mAudioManagerListeners;

    /**
     * Descriptors being downloaded right now, matched by the descriptor's equals and hashCode.
     */
    private final Set<AudioDescriptor> mPendingDescriptors;

    /**
     * The Handler binds to the looper of the constructing thread, so position updates and posted
     * completions run there; the constructor must therefore run on a thread that has a looper.
     */
    public DefaultAudioManager(IAudioNetworkClient networkClient,
                               ICacheManager cacheManager) {
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);

        mExecutor = Executors.newCachedThreadPool();

        mUiHandler = new Handler();

        mNetworkClient = networkClient;
        mCacheManager = cacheManager;

        mAudioManagerListeners = new ArrayList<>();

        mPendingDescriptors = new HashSet<>();
    }

    @Override
    public void load(AudioDescriptor audio)
            throws LowConnectionException, NetworkUnavailableException {

        File audioFile = mCacheManager.getAudioFileFromCache(audio);
        boolean fileIsValid;
        boolean shouldLoad;

        synchronized (COLLECTION_LOCK) {
            //if the file length is equal to audio file size, the file is valid
            fileIsValid = audioFile.length() == audio.size;
            //if the file isn't valid and there is no pending descriptor in the collection,
            //we start the loading process
            shouldLoad = !fileIsValid && !mPendingDescriptors.contains(audio);

            if (shouldLoad) {
                //if we are going to start loading the file, we should add the descriptor
                //to the pending collection
                mPendingDescriptors.add(audio);
            }
        }

        // Player calls are serialized so that concurrent load calls from loadAsync threads cannot
        // interleave a reset with another load's prepare.
        synchronized (mMediaPlayer) {
            try {
                mMediaPlayer.reset();
                // Clears pending position updates from the previous track before switching
                // sources.
                mUiHandler.removeCallbacksAndMessages(null);
                // A valid cached file plays locally; otherwise the player streams the URL while
                // this thread downloads the same audio below.
                String dataSource = fileIsValid ? audioFile.getAbsolutePath() :
                        mNetworkClient.getAudioStreamUrl(audio);
                mMediaPlayer.setDataSource(dataSource);
                mMediaPlayer.prepareAsync();
            } catch (IOException e) {
                // As with player errors, listeners see a failed source as a completion.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCompletion(mMediaPlayer);
                    }
                });
            }
        }

        // The download starts only after preparation has begun, runs on the calling thread, and
        // removes the descriptor from the pending set even when it throws.
        if (shouldLoad) {
            try {
                loadFromNetwork(audio, audioFile);
            } finally {
                synchronized (COLLECTION_LOCK) {
                    //the loading is over, we should remove the audio from the pending collection
                    mPendingDescriptors.remove(audio);
                }
            }
        }
    }

    private void loadFromNetwork(final AudioDescriptor audio, final File audioFile)
            throws NetworkUnavailableException, LowConnectionException {
        IAudioNetworkClient.InputStreamReceiver receiver = new InputStreamReceiverImpl(audioFile);
        mNetworkClient.loadAudioStream(audio, receiver);
    }

    /**
     * Runs load on the cached thread pool and drops network exceptions; listeners still get the
     * player's callbacks.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void loadAsync(final AudioDescriptor audio) {
        /**
         * Async runnable which ignores any exceptions
         */
        class Load implements Runnable {

            @Override
            public void run() {
                try {
                    load(audio);
                } catch (LowConnectionException | NetworkUnavailableException ignore) {}
            }
        }

        mExecutor.execute(new Load());
    }

    @Override
    public void registerListener(OnEventListener listener) {
        mAudioManagerListeners.add(listener);
    }

    @Override
    public void unregisterListener(OnEventListener listener) {
        mAudioManagerListeners.remove(listener);
    }

    @Override
    public int getDuration() {
        return mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void setCurrentPosition(int position) {
        mMediaPlayer.seekTo(position);
    }

    /**
     * Example: a position of 30000 ms in a duration of 120000 ms gives 30000 * 100 / 120000 = 25.
     * Integer division truncates, and a zero duration throws ArithmeticException.
     */
    @Override
    public int getCurrentPercentPosition() {
        return getCurrentPosition() * DURATION_IN_PERCENTS / getDuration();
    }

    @Override
    public void setCurrentPercentPosition(int percent) {
        // The inverse of the above: 25 percent of 120000 ms gives round(120000 * 0.25) = 30000 ms.
        int position = Math.round(getDuration() * ((float) percent / DURATION_IN_PERCENTS));
        setCurrentPosition(position);
    }

    @Override
    public void startPlayer() {
        mMediaPlayer.start();
        // Removing earlier callbacks first keeps only one update loop running.
        mUiHandler.removeCallbacksAndMessages(null);
        mUiHandler.post(new PositionUpdateRunnable());
    }

    @Override
    public void pausePlayer() {
        mUiHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.pause();
    }

    /**
     * Stops the player only when it is playing; an IllegalStateException from a player in an
     * invalid state is swallowed.
     */
    @Override
    public void stopPlayer() {
        try {
            if (isPlaying()) {
                mUiHandler.removeCallbacksAndMessages(null);
                mMediaPlayer.stop();
            }
        } catch (IllegalStateException ignore) {}
    }

    /**
     * The player is final and never recreated, so after release this manager cannot play again.
     */
    @Override
    public void releasePlayer() {
        mUiHandler.removeCallbacksAndMessages(null);
        mMediaPlayer.release();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        for (OnEventListener listener : mAudioManagerListeners) {
            listener.onCompletion(this);
        }
    }

    /**
     * Returning false makes MediaPlayer call onCompletion, so listeners see an error as the end of
     * the track.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        for (OnEventListener listener : mAudioManagerListeners) {
            listener.onLoadPrepared(this);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (OnEventListener listener : mAudioManagerListeners) {
            listener.onBufferringUpdate(this, percent);
        }
    }
}
