// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;

public class MediaSource {

    public final MediaItem mediaItem;

    protected MediaSource(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
