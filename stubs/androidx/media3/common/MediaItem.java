// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.common;

import android.net.Uri;

public class MediaItem {

    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
