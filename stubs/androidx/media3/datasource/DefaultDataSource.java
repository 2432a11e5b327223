// Stand-in for Media3, a video player (a device) that can't be had here: it keeps what it is
// handed and plays nothing.
package androidx.media3.datasource;

import android.content.Context;

public class DefaultDataSource {

    public static class Factory {
        public Factory(Context context) {
        }
    }
}
