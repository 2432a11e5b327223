/*
 * Downloads a URL with OkHttp and saves the body in the app's private files directory or in a
 * public directory, reporting the outcome through an optional EventBridge as a SuccessEvent or an
 * ErrorEvent. getFile enqueues the request asynchronously. getFileSynchronous runs it on the
 * calling thread, calls the same callback directly, and then reads the result from mFile. The
 * request methods and the callback share mUrl and mFile, so overlapping downloads on one instance
 * would share those fields.
 */
package ca.zalvorio.hattrick.api;

import android.content.SharedPreferences;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.util.Util;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class FileCall {
    private static final String TAG = FileCall.class.getSimpleName();

    private EventBridge mEventBridge;
    private String mUrl;
    private boolean mIsInternal;
    private File mFile;
    private String mToken;
    private String mPreferredFilename;

    /**
     * Used by both request paths; each branch it completes either sets mFile or clears it to null
     * before posting an event.
     */
    private Callback mCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            LogHelper.e(TAG, "error from file download " + e.toString());
            if (mEventBridge != null) {
                mEventBridge.post(ErrorEvent.create(e));
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // An error status is reported as an error; its body is not saved as the file.
            if (!response.isSuccessful()) {
                response.close();
                mFile = null;
                if (mEventBridge != null) {
                    mEventBridge.post(ErrorEvent.create(new IOException("HTTP " + response.code())));
                }
                return;
            }
            // The app's files directory is always there; the public directory is written only
            // when external storage reports accessible. Otherwise mFile becomes null and an
            // ErrorEvent with an empty message is posted.
            if (mIsInternal || Util.isExternalStorageAccessible()) {
                File directory;
                // internal or external
                if (mIsInternal) {
                    directory = App.sAppContext.getFilesDir();
                } else {
                    directory = Util.getPublicFileDirectory();
                }

                // A missing directory bumps a counter in preferences, then runs onResponse again
                // with the same unread response; the recursion ends only when a later pass returns
                // a directory that exists.
                if (!directory.exists()) {
                    SharedPreferences prefs = Util.getPrefs();
                    int append = prefs.getInt(App.PREFS_FILE_DIRECTORY_APPEND_KEY, 0);
                    append++;
                    prefs.edit().putInt(App.PREFS_FILE_DIRECTORY_APPEND_KEY, append).apply();
                    onResponse(call, response);
                    return;
                }

                // local name
                String filename;
                if (mPreferredFilename != null) {
                    filename = mPreferredFilename;
                } else {
                    filename = Util.convertURLToFilename(mUrl);
                }

                File file = new File(directory, filename);
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                // The finally block closes the sink and the response even if writing fails. The
                // exception then propagates and mFile is not updated.
                try {
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                    response.close();
                }

                // mFile is set only after the whole body has been written.
                mFile = file;
                if (mEventBridge != null) {
                    mEventBridge.post(SuccessEvent.create(file, mUrl));
                }
            } else {// external storage is not accessible
                response.close();
                mFile = null;
                if (mEventBridge != null) {
                    mEventBridge.post(ErrorEvent.create(new Exception("")));
                }
            }
        }
    };

    /**
     * Sends no token and no preferred name, so the file is named from
     * Util.convertURLToFilename(url).
     */
    public FileCall(EventBridge eventBridge, boolean internal) {
        this(eventBridge, internal, null, null);
    }

    // pass optional Bearer token and filename (otherwise default to the URL)
    public FileCall(EventBridge eventBridge, boolean internal, String token, String preferredFilename) {
        mEventBridge = eventBridge;
        mIsInternal = internal;
        mToken = token;
        mPreferredFilename = preferredFilename;
    }

    /**
     * Blocks until the body is written, so it is not for the main thread. Returns null for an
     * unparsable URL, an error status, an I/O failure or inaccessible storage. An I/O failure here is only logged
     * and posts no ErrorEvent.
     */
    public File getFileSynchronous(String url) {
        // Stored before parsing because the callback needs it for the default filename and for
        // SuccessEvent.
        mUrl = url;

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            Request.Builder requestBuilder = new Request.Builder().url(url);
            // As in getFile, the Authorization header is sent only when a token was supplied.
            if (mToken != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + mToken);
            }
            Request request = requestBuilder.build();
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);

            File file = null;
            try {
                Response response = call.execute();
                // The callback runs on this thread and leaves its result in mFile, which is read
                // on the next line. An ErrorEvent is still posted for an error status or for
                // storage that cannot be reached.
                mCallback.onResponse(call, response);
                file = mFile;
            } catch (IOException e) {
                LogHelper.e(TAG, "Error getting file", e);
            }

            return file;
        } else {
            IllegalArgumentException e = new IllegalArgumentException("unexpected url: " + url);
            LogHelper.e(TAG, "Error getting file", e);
            return null;
        }
    }

    /**
     * Returns at once; the result arrives only as an event. An unparsable URL posts an ErrorEvent
     * carrying an IllegalArgumentException and sends no request.
     */
    public void getFile(String url) {
        mUrl = url;

        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl != null) {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(httpUrl);
            if (mToken != null) {
                requestBuilder.addHeader("Authorization", "Bearer " + mToken);
            }
            Request request = requestBuilder.build();

            OkHttpClient client = new OkHttpClient();
            client.newCall(request).enqueue(mCallback);
        } else {
            IllegalArgumentException e = new IllegalArgumentException("unexpected url: " + url);
            if (mEventBridge != null) {
                mEventBridge.post(ErrorEvent.create(e));
            }
        }
    }

    /**
     * Carries the saved file together with the requested URL, so a receiver can tell which
     * download finished.
     */
    public static class SuccessEvent {
        public final File mFile;
        public final String mUrl;

        public SuccessEvent(File file, String url) {
            mFile = file;
            mUrl = url;
        }

        public static SuccessEvent create(File file, String url) {
            return new SuccessEvent(file, url);
        }
    }

    /**
     * Wraps the network IOException, an "HTTP <code>" IOException, an IllegalArgumentException for
     * a bad URL, or an exception with an empty message when storage cannot be reached.
     */
    public static class ErrorEvent {
        public final Exception mException;

        public ErrorEvent(Exception e) {
            mException = e;
        }

        public static ErrorEvent create(Exception e) {
            return new ErrorEvent(e);
        }
    }
}
