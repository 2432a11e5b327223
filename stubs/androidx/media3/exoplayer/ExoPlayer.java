// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer implements Player {

    private final List<Listener> mListeners = new ArrayList<>();
    private MediaItem mMediaItem;
    private long mPosition;
    private boolean mPlayWhenReady;

    public static class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        mMediaItem = mediaItem;
    }

    public void setMediaSource(MediaSource mediaSource) {
        mMediaItem = mediaSource.mediaItem;
    }

    public MediaItem getCurrentMediaItem() {
        return mMediaItem;
    }

    public void seekTo(long positionMs) {
        mPosition = positionMs;
    }

    /**
     * Does nothing, unlike Media3, where prepare starts loading the media; no listener is ever
     * called.
     */
    public void prepare() {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public long getCurrentPosition() {
        return mPosition;
    }

    public void release() {
        mListeners.clear();
    }
}
