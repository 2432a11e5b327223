// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.exoplayer.hls;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.source.MediaSource;

public class HlsMediaSource extends MediaSource {

    private HlsMediaSource(MediaItem mediaItem) {
        super(mediaItem);
    }

    public static class Factory {
        public Factory(DefaultDataSource.Factory dataSourceFactory) {
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(mediaItem);
        }
    }
}
