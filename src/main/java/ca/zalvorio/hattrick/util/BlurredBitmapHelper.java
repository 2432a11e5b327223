/*
 * Builds a blurred, darkened background for views from a source bitmap, and caches each result in
 * memory and on disk under a SHA-256 hex key. setBlurredImageOnView checks the memory cache, then
 * the disk cache, and on a miss starts a BitmapWorkerTask. Views that ask for the same key while
 * that blur is running wait in mInTranslation, and all of them receive the result in
 * onPostExecute. The constructor opens the disk cache on a background InitDiskCacheTask, and disk
 * reads block on mDiskCacheLock until it finishes. getInstance hands out one shared instance.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import androidx.collection.LruCache;

import ca.zalvorio.hattrick.LogHelper;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BlurredBitmapHelper {
    /**
     * Application context, used for resources and RenderScript.
     */
    private Context mContext;
    private DiskLruCache mDiskLruCache;
    /**
     * Sized in kilobytes, matching sizeOf below.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private static BlurredBitmapHelper instance = null;
    /**
     * Maps a hashed key with a blur in progress to the views waiting for it. Weak references let a
     * waiting view be collected before the blur ends.
     */
    private HashMap<String, ArrayList<WeakReference<View>>> mInTranslation = new HashMap<>();

    private final Object mDiskCacheLock = new Object();
    /**
     * Stays true until InitDiskCacheTask finishes, even when opening fails, and disk reads wait
     * while it is true.
     */
    private boolean mDiskCacheStarting = true;

    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final String DISK_CACHE_SUBDIR = "blurred";
    /**
     * One value per entry, read and written as stream index 0.
     */
    private static final int VALUE_COUNT = 1;
    /**
     * Passed to DiskLruCache.open; changing it makes the library discard the existing entries.
     */
    private static final int APP_VERSION = 1;
    /**
     * JPEG drops alpha and is lossy at quality 70, so blurred images read back from disk differ
     * slightly from the ones held in memory.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 70;
    private static final int IO_BUFFER_SIZE = 8 * 1024;

    private static final String TAG = "BlurredBitmapHelper";
    /**
     * Lookup table for turning one 4-bit nibble into one hex digit in getSafeKey.
     */
    protected final static char[] hexArray = "0123456789abcdef".toCharArray();

    private BlurredBitmapHelper(Context context){
        // Heap limit in kilobytes, with a 1/32 share for blurred bitmaps. For example, a 256 MB
        // heap gives 262144 KB, so the cache holds 8192 KB.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 32;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used. Any context passed after the instance exists is
     * ignored.
     */
    public static BlurredBitmapHelper getInstance(Context context){
        if(instance == null) {
            synchronized (BlurredBitmapHelper.class) {
                if (instance == null) {
                    instance = new BlurredBitmapHelper(context);
                }
            }
        }
        return instance;
    }

    /**
     * The raw key is hashed first, so the same key string always maps to the same cache entry.
     * bitmap is only used on a miss that starts a new blur. A second caller with the same key
     * while a blur is running just joins the waiting list, and its bitmap is ignored. The disk
     * lookup can block until the disk cache has opened.
     */
    public void setBlurredImageOnView(View view, Bitmap bitmap, String key){
        key = getSafeKey(key);
        Bitmap cached = getBitmapFromMemCache(key);
        if(cached != null){
            setBitmapOnView(cached, view);
        }else{
            cached = getBitmapFromDiskCache(key);
            if(cached != null){
                addBitmapToMemoryCache(key, cached);
                setBitmapOnView(cached, view);
            }else{
                if(mInTranslation.containsKey(key)){
                    mInTranslation.get(key).add(new WeakReference<>(view));
                }else{
                    ArrayList<WeakReference<View>> weakReferences = new ArrayList<>();
                    weakReferences.add(new WeakReference<>(view));
                    mInTranslation.put(key, weakReferences);
                    new BitmapWorkerTask(key).execute(bitmap);
                }
            }
        }
    }

    private void setBitmapOnView(Bitmap bitmap, View view){
        // ARGB colour whose 0x99 alpha (153 of 255, about 60%) puts semi-transparent black over
        // the blurred image.
        ColorDrawable overlay = new ColorDrawable(0x99000000);
        Drawable[] backs = new Drawable[]{
                new BitmapDrawable(mContext.getResources(), bitmap),
                overlay
        };
        // Layers draw in array order, so the overlay sits on top of the bitmap.
        LayerDrawable layerDrawable = new LayerDrawable(backs);
        view.setBackground(layerDrawable);
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap){
        // An existing entry is kept rather than replaced.
        if(getBitmapFromMemCache(key)==null){
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key){
        return mMemoryCache.get(key);
    }

    /**
     * Fills the memory cache first, then the disk cache.
     */
    private void addBitmapToCache(String cacheKey, Bitmap data) {
        if (getBitmapFromMemCache(cacheKey) == null) {
            mMemoryCache.put(cacheKey, data);
        }

        // Also add to disk cache
        synchronized (mDiskCacheLock) {
            // If the disk cache has not opened yet, mDiskLruCache is still null and the disk write
            // is skipped. The presence check decodes any existing entry and runs under the same
            // lock as the write.
            if (mDiskLruCache != null && getBitmapFromDiskCache(cacheKey) == null) {
                putBitmapInDiskCache(cacheKey, data);
            }
        }
    }

    private Bitmap getBitmapFromDiskCache(String key) {
        synchronized (mDiskCacheLock) {
            // Wait for disk cache to initialize
            while (mDiskCacheStarting) {
                try {
                    mDiskCacheLock.wait();
                } catch (InterruptedException e) {}
            }

            // Returns null when the cache failed to open, the key has no entry, the read throws,
            // or decoding fails. Decoding runs on the calling thread while the lock is held.
            if (mDiskLruCache != null) {
                InputStream inputStream = null;
                DiskLruCache.Snapshot snapshot = null;
                try {
                    snapshot = mDiskLruCache.get(key);
                    if (snapshot == null) {
                        return null;
                    }
                    inputStream = snapshot.getInputStream(0);
                    Bitmap bitmap = null;
                    if (inputStream != null) {
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream, IO_BUFFER_SIZE));
                    }
                    return bitmap;

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (snapshot != null) {
                        // Closing the snapshot releases its input stream as well.
                        snapshot.close();
                    }
                }
            }
            return null;
        }
    }

    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Use the external cache dir if external storage is mounted, otherwise the internal cache dir
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    private void putBitmapInDiskCache(String key, Bitmap value) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another edit of the same key is open, and the write is then
            // skipped.
            editor = mDiskLruCache.edit(key);
            if (editor == null) {
                return;
            }

            // The entry is committed only if compression succeeded. Otherwise it is aborted, so no
            // partial file becomes readable.
            if(writeBitmapToFile(value, editor)) {
                mDiskLruCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }

        } catch (IOException e) {
            // Any I/O failure also aborts the edit, and a failure while aborting is ignored.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {}
        }
    }

    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            // Returns the result of compress. The finally block closes the stream on both success
            // and failure.
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    private String getSafeKey(String key){
        // hash the key with SHA-256 into a lowercase hex string
        try {
            // SHA-256 gives 32 bytes, so every key becomes 64 lowercase hex characters whatever
            // the input length.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            digest.update(key.getBytes());
            byte[] hash = digest.digest();
            char[] hexChars = new char[hash.length * 2];
            for ( int j = 0; j < hash.length; j++ ) {
                // The mask undoes sign extension: byte -93 becomes 163 (0xA3), which gives
                // hexArray[10] 'a' and hexArray[3] '3'.
                int v = hash[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        } catch (NoSuchAlgorithmException e){
            LogHelper.e(TAG, "couldn't find algo:"+e, e);
        }
        // Reached only when SHA-256 is unavailable, in which case the method returns null.
        return null;
    }

    /**
     * Blurs on a background thread, then caches the result and applies it to the waiting views on
     * the main thread.
     */
    class BitmapWorkerTask extends AsyncTask<Bitmap, Void, Bitmap> {
        private final String cacheKey;
        private Bitmap data;

        public BitmapWorkerTask(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... params) {
            Bitmap toBlur;
            data = params[0];
            // Take the bottom fifth of the image, flipped vertically
            Matrix matrix = new Matrix();
            // A horizontal mirror followed by a 180° rotation gives a vertical flip.
            matrix.preScale(-1, 1);
            matrix.postRotate(180);
            // Integer division: a 1000-pixel-tall image gives 200, so the strip is rows 800 to
            // 999. Images shorter than 5 pixels give a zero height, which createBitmap rejects.
            int height = data.getHeight() / 5;
            toBlur = Bitmap.createBitmap(data, 0, data.getHeight() - height, data.getWidth(), height, matrix, false);
            // Copy used as the blur output. If RenderScript throws, this unblurred, flipped strip
            // is what gets returned and cached.
            Bitmap blurredBitmap = Bitmap.createBitmap(toBlur);
            try{
                RenderScript rs = RenderScript.create(mContext);
                ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                Allocation input, output;
                input = Allocation.createFromBitmap(rs, toBlur);
                output = Allocation.createFromBitmap(rs, blurredBitmap);
                // 25 is the largest radius ScriptIntrinsicBlur accepts.
                float radius = 25;
                scriptIntrinsicBlur.setRadius(radius);
                scriptIntrinsicBlur.setInput(input); // Add the bitmap to process
                scriptIntrinsicBlur.forEach(output); // Apply the blur
                output.copyTo(blurredBitmap); // Get the blurred bitmap back
                // Each blur makes its own context, script and allocations, so it releases them.
                input.destroy();
                output.destroy();
                scriptIntrinsicBlur.destroy();
                rs.destroy();
            }catch (RuntimeException e){
                LogHelper.e(TAG, "RenderScript not supported", e);
            }
            return blurredBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The result is cached before the views are updated, so later requests hit the cache.
            addBitmapToCache(cacheKey, bitmap);
            // Removing the entry lets the next request for this key start a new blur if the result
            // is later evicted. The entry was created before the task started, so it is present
            // here.
            List<WeakReference<View>> views = mInTranslation.remove(cacheKey);
            for (WeakReference<View> viewWeakReference : views) {
                if(viewWeakReference == null || bitmap == null){
                    continue;
                }
                // Views that have been collected are skipped.
                View view = viewWeakReference.get();
                if(view != null){
                    setBitmapOnView(bitmap, view);
                }
            }
        }
    }

    class InitDiskCacheTask extends AsyncTask<File, Void, Void> {
        @Override
        protected Void doInBackground(File... params) {
            // The lock is held for the whole open, so disk reads cannot see a half-initialised
            // cache.
            synchronized (mDiskCacheLock) {
                File cacheDir = params[0];
                try {
                    mDiskLruCache = DiskLruCache.open(cacheDir, APP_VERSION, VALUE_COUNT, DISK_CACHE_SIZE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Cleared even when open throws, so waiting readers wake up and find mDiskLruCache
                // null instead of blocking forever.
                mDiskCacheStarting = false; // Finished initialization
                mDiskCacheLock.notifyAll(); // Wake any waiting threads
                return null;
            }
        }
    }
}
