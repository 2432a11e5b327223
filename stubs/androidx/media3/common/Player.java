// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.common;

public interface Player {

    interface Listener {
        default void onPlayerError(PlaybackException error) {
        }
    }
}
