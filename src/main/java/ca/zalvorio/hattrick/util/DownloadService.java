/*
 * Keeps offline copies of content: it copies rows from the main database session into a local
 * session and saves their images, files and blocks to app storage, running as a foreground service
 * with a single notification. The static entry points download, delete, restart and cleanup post
 * bus events and update the local rows on the caller's thread. They then start the service with an
 * intent extra whose key names the action, and onHandleIntent dispatches on that key. Work only
 * runs while canDownload allows it; otherwise download queues a unique WorkManager job for
 * DownloadWorker, which retries later through cleanup. The static sQueue holds ids already sent to
 * the service, and cleanupOrphans deletes stored files that no local row refers to any more.
 */
package ca.zalvorio.hattrick.util;

import android.Manifest;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.FileCall;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentBlockAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentBlockDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.SeriesToContent;
import ca.zalvorio.hattrick.data.gen.SeriesToContentDao;
import ca.zalvorio.hattrick.library.BusProvider;
import ca.zalvorio.hattrick.ui.DownloadsActivity;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import retrofit.RetrofitError;

public class DownloadService extends IntentService {
    private static final String TAG = DownloadService.class.getSimpleName();

    public static final String DOWNLOAD_CONTENT_ID_KEY = "DOWNLOAD_CONTENT_ID_KEY";
    public static final String RESTART_CONTENT_ID_KEY = "RESTART_CONTENT_ID_KEY";
    public static final String DELETE_CONTENT_ID_KEY = "DELETE_CONTENT_ID_KEY";

    private final static String PICASSO_FILE_PREFIX = "file:";
    private final static String LAST_REQUEST_TAG = "LAST_REQUEST_TAG";

    /**
     * Replaced by every constructor call; handleNetworkChange cancels tagged calls on whichever
     * client is current at that moment.
     */
    private static OkHttpClient sHttpClient;
    /**
     * Ids of downloads started on the service and not yet handled. The set is synchronized because
     * both the static entry points and the service's worker thread touch it, and it is created
     * only once so that it outlives service instances.
     */
    private static Set<Long> sQueue;

    private static final String DOWNLOAD_CHANNEL_ID = "download";
    /**
     * The same id is used in onCreate and downloadContent, so the later startForeground call
     * replaces the text of the one notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 808080;

    /**
     * Base of the bus events, each carrying the content id. Subclass constructors are private, so
     * only this class creates them.
     */
    public abstract static class DownloadEvent {
        private final long contentId;

        DownloadEvent(long contentId) {
            this.contentId = contentId;
        }

        public long getContentId() {
            return contentId;
        }
    }

    public static class DownloadStartedEvent extends DownloadEvent {
        private DownloadStartedEvent(long contentId) {
            super(contentId);
        }
    }

    public static class DownloadCompleteEvent extends DownloadEvent {
        private DownloadCompleteEvent(long contentId) {
            super(contentId);
        }
    }

    public static class DeleteEvent extends DownloadEvent {
        private DeleteEvent(long contentId) {
            super(contentId);
        }
    }

    public DownloadService() {
        super(DownloadService.class.getName());
        sHttpClient = new OkHttpClient();
        if (sQueue == null) {
            sQueue = Collections.synchronizedSet(new HashSet<Long>());
        }
    }

    /**
     * startForeground must follow soon after ContextCompat.startForegroundService, which every
     * entry point uses. On API 26 and later the channel has to exist before that notification is
     * posted, so it is created first, with empty text until a title is known.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            createChannel(notificationManager);
        }
        startForeground(NOTIFICATION_ID, createOrUpdateNotification("").build());
    }

    public void onDestroy() {
        super.onDestroy();
        // Removes the notification along with the foreground state.
        stopForeground(true);
    }

    /**
     * Builds the notification with an indeterminate progress bar (max 0, progress 0), and tapping
     * it opens DownloadsActivity. FLAG_IMMUTABLE exists only from API 23, hence the version check.
     */
    private NotificationCompat.Builder createOrUpdateNotification(String message) {
        final int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent notificationPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        new Intent(this, DownloadsActivity.class),
                        flags);

        return new NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_download_active_white)
                .setContentTitle(getString(R.string.download_notification_title))
                .setContentText(message)
                .setProgress(0, 0, true)
                .setContentIntent(notificationPendingIntent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel(@NonNull NotificationManager notificationManager) {
        // Create channel to show notifications.
        String channelName = getString(R.string.download_channel_name);
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        notificationManager.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL_ID, channelName, importance));
    }

    /**
     * Clears the downloaded flag on the main-session row. In the local session the row is removed
     * only if no series link names it as a member. A member of a downloaded series keeps its row
     * and only loses the flag. Stored files are not touched here; cleanupOrphans removes them
     * later.
     */
    private static void deleteLocalCopy(long contentId) {
        Content content = App.mDaoSession.getContentDao().load(contentId);
        if (content != null) {
            content.setDownloaded(false);
            content.update();
        }

        if (App.mLocalDaoSession.getSeriesToContentDao().queryBuilder()
                .where(SeriesToContentDao.Properties.ContentId.eq(contentId)).count() == 0) {
            App.mLocalDaoSession.getContentDao().deleteByKey(contentId);
        } else {
            Content localContent = App.mLocalDaoSession.getContentDao().load(contentId);
            if (localContent != null) {
                localContent.setDownloaded(false);
                localContent.update();
            }
        }
    }

    /**
     * Does nothing when the main row is missing or already flagged as downloaded, so repeated
     * download calls do not rebuild the local row. restart clears the flag first through
     * deleteLocalCopy, so a restart does rebuild it.
     */
    private static void createLocalCopy(long contentId) {
        Content source = App.mDaoSession.getContentDao().load(contentId);
        if (source != null && !source.getDownloaded()) {
            createLocalCopy(source);
        }
    }

    private static Content createLocalCopy(final Content source) {
        return createLocalCopy(source, true);
    }

    /**
     * markSource is false for series members, so only the item the user asked for is flagged in
     * the main session. The local row keeps the source id, is inserted empty if absent, and is
     * then filled by updateDownloadContent.
     */
    private static Content createLocalCopy(final Content source, boolean markSource) {
        if (markSource) {
            source.setDownloaded(true);
            source.update();
        }

        Content localContent = App.mLocalDaoSession.getContentDao().load(source.getId());
        if (localContent == null) {
            localContent = new Content();
            localContent.setId(source.getId());
            App.mLocalDaoSession.getContentDao().insert(localContent);
        }

        localContent.updateDownloadContent(source, App.mLocalDaoSession);
        localContent.update();

        return localContent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (!extras.isEmpty()) {
                // Success or failure, the id leaves sQueue and the complete event is posted, even
                // when downloadContent returned at once because downloads are disallowed.
                if (extras.containsKey(DOWNLOAD_CONTENT_ID_KEY)) {
                    long contentId = extras.getLong(DOWNLOAD_CONTENT_ID_KEY);
                    downloadContent(contentId);
                    sQueue.remove(contentId);
                    BusProvider.getInstance().post(new DownloadCompleteEvent(contentId));
                } else if (extras.containsKey(DELETE_CONTENT_ID_KEY)) {
                    // delete has already changed the rows on the caller's thread; the service run
                    // only removes files that are no longer referenced.
                    cleanupOrphans(this);
                } else if (extras.containsKey(RESTART_CONTENT_ID_KEY)) {
                    // A restart drops the local copy, removes its files, then goes through
                    // download again, which rebuilds the row and re-enqueues it.
                    long contentId = extras.getLong(RESTART_CONTENT_ID_KEY);
                    deleteLocalCopy(contentId);
                    cleanupOrphans(this);
                    download(contentId);
                }
            }
        }
    }

    /**
     * Reads the local row that download created through createLocalCopy. If it is missing, nothing
     * is fetched. The main-session row, which may be null, decides whether the API is called.
     */
    private void downloadContent(long contentId) {
        if (!canDownload()) {
            return;
        }

        Content content = App.mLocalDaoSession.getContentDao().queryBuilder().where(ContentDao.Properties.Id.eq(contentId)).unique();
        if (content != null) {
            String title = content.getTitle();
            if (title != null) {
                // Replaces the notification text with the title of the item now downloading.
                startForeground(NOTIFICATION_ID, createOrUpdateNotification(title).build());
            }

            Content sourceContent = App.mDaoSession.getContentDao().load(contentId);
            ContentAbstract.Type type = ContentAbstract.Type.getType(content.getType());

            if (ContentAbstract.Type.SERIES == type) {
                downloadSeries(content, sourceContent, contentId);
            } else {
                downloadArticle(content, sourceContent, contentId);
            }
        }
    }

    /**
     * Fetches the series from the API when the main session has no copy or the copy lists no
     * members. A 401 or 404 reply removes the download. Other errors, and failures with no
     * response, are logged nowhere and leave the rows as they are.
     */
    private void downloadSeries(Content seriesContent, Content sourceContent, long contentId) {
        if (sourceContent == null || sourceContent.getContents().size() == 0) {
            try {
                Content series = HatTrickApiFactory.getApi().getSeries(contentId).getSeries();
                if (series != null) {
                    series.setDownloaded(true);
                    series.update();
                    updateSeries(seriesContent, series);
                }
            } catch (RetrofitError error) {
                if (error.getResponse() != null) {
                    int status = error.getResponse().getStatus();
                    if (status == 404 || status == 401) {
                        delete(contentId);
                        LogHelper.w(getClass().getName(), "Series download failed, cancelling download.");
                    }
                }
            }
        } else {
            updateSeries(seriesContent, sourceContent);
        }
    }

    /**
     * Copies the series fields and images, then reconciles the member links. Existing local links
     * are mapped by content id, and each id still in the source is removed from the map, so only
     * stale links remain. For example, local links {1,2,3} and source members {2,3,4} insert a
     * link for 4 and delete the link for 1 at the end.
     */
    private void updateSeries(Content seriesContent, Content series) {
        seriesContent.updateDownloadContent(series, App.mLocalDaoSession);

        updateContentImages(series, seriesContent);
        seriesContent.update();

        // Resetting drops the cached member list, so the next getContents reloads it from the
        // database.
        seriesContent.resetContents();
        List<SeriesToContent> existingContents = seriesContent.getContents();
        Map<Long, SeriesToContent> localContents = new HashMap<>();
        if (existingContents != null) {
            for (SeriesToContent seriesToContent : existingContents) {
                localContents.put(seriesToContent.getContentId(), seriesToContent);
            }
        }

        series.resetContents();
        List<SeriesToContent> contents = series.getContents();

        ContentDao localContentDao = App.mLocalDaoSession.getContentDao();
        SeriesToContentDao localSeriesToContentDao = App.mLocalDaoSession.getSeriesToContentDao();
        if (contents != null) {
            // First pass: makes sure every member has a local row and a link. Rows are created
            // without flagging the source.
            for (SeriesToContent seriesToContent : contents) {
                SeriesToContent localSeriesToContent = localContents.remove(seriesToContent.getContentId());
                Content localContent = localContentDao.load(seriesToContent.getContentId());
                if (localContent == null) {
                    localContent = createLocalCopy(seriesToContent.getContent(), false);
                }

                if (localSeriesToContent == null) {
                    localSeriesToContent = new SeriesToContent();
                    localSeriesToContent.setContentId(localContent.getId());
                    localSeriesToContent.setSeriesId(seriesContent.getId());
                    localSeriesToContent.setDuration(seriesToContent.getDuration());
                    localSeriesToContentDao.insert(localSeriesToContent);
                }
            }

            // Second pass: downloads each member. When downloads become disallowed, the remaining
            // members are skipped but the stale links are still deleted.
            for (SeriesToContent seriesToContent : contents) {
                if (!canDownload()) {
                    continue;
                }

                Content localContent = localContentDao.load(seriesToContent.getContentId());
                if (localContent == null) {
                    // A missing row or a failed article restarts the whole series and returns
                    // before stale links are deleted.
                    restart(seriesContent.getId());
                    LogHelper.e(getClass().getName(), "Local article " + seriesToContent.getContentId() + " from series " + series.getId() + " got deleted from the database while attempting to access it.");
                    return;
                }

                if (!updateArticle(localContent, seriesToContent.getContent())) {
                    restart(seriesContent.getId());
                    LogHelper.w(getClass().getName(), "Series is missing article, cancelling download.");
                    return;
                }
            }
        }

        localSeriesToContentDao.deleteInTx(localContents.values());
    }

    /**
     * Same rule as downloadSeries: the API is used only when the main session has no copy, and 401
     * or 404 removes the download.
     */
    private void downloadArticle(Content articleContent, Content sourceContent, long contentId) {
        if (sourceContent == null) {
            try {
                Content article = HatTrickApiFactory.getApi().getArticle(contentId).getArticle();
                if (article != null) {
                    article.setDownloaded(true);
                    article.update();
                    updateArticle(articleContent, article);
                }
            } catch (RetrofitError error) {
                if (error.getResponse() != null) {
                    int status = error.getResponse().getStatus();
                    if (status == 404 || status == 401) {
                        delete(contentId);
                        LogHelper.w(getClass().getName(), "Article download failed, cancelling download.");
                    }
                }
            }
        } else {
            updateArticle(articleContent, sourceContent);
        }
    }

    /**
     * Returns false only when the article was removed, either because the server has no blocks for
     * it or because it replied 401 or 404. updateSeries then restarts the series. Other API errors
     * return true. With no cached blocks, the full article is fetched and passed back through this
     * method, which then takes the block-copy branch.
     */
    private boolean updateArticle(Content localContent, Content article) {
        article.resetContentBlockList();
        List<ContentBlock> contentBlocks = article.getContentBlockList();

        if (contentBlocks == null || contentBlocks.size() == 0) {
            try {
                Content fullArticle = HatTrickApiFactory.getApi().getArticle(article.getId()).getArticle();
                // A reply without an article changes nothing, as in downloadArticle.
                if (fullArticle == null) {
                    return true;
                }
                fullArticle.resetContentBlockList();

                List<ContentBlock> fullArticleBlocks = fullArticle.getContentBlockList();
                if (fullArticleBlocks != null && fullArticleBlocks.size() > 0) {
                    updateArticle(localContent, fullArticle);
                } else {
                    delete(article.getId());
                    LogHelper.w(getClass().getName(), "Article " + article.getId() + " is missing blocks, cancelling download.");
                    return false;
                }

            } catch (RetrofitError error) {
                if (error.getResponse() != null) {
                    int status = error.getResponse().getStatus();
                    if (status == 404 || status == 401) {
                        delete(article.getId());
                        LogHelper.w(getClass().getName(), "Article update failed, cancelling download.");
                        return false;
                    }
                }
            }
        } else {
            localContent.updateDownloadContent(article, App.mLocalDaoSession);
            updateContentImages(article, localContent);
            updateBlocks(localContent, article);
            localContent.update();
        }

        return true;
    }

    /**
     * The card image is saved once and stored as both the small and the medium URL; the feature
     * image becomes the large URL. saveImage returns null while downloads are disallowed, and that
     * null is stored.
     */
    private void updateContentImages(Content sourceContent, Content targetContent) {
        String smallUrl = ImgLoader.getCardImageUrl(sourceContent);
        String largeUrl = ImgLoader.getFeatureImageUrl(sourceContent);
        smallUrl = saveImage(smallUrl, ContentAbstract.FILE_FORMAT, sourceContent.getId());
        largeUrl = saveImage(largeUrl, ContentAbstract.FILE_FORMAT, sourceContent.getId());

        targetContent.setFeatureImageSmallUrl(smallUrl);
        targetContent.setFeatureImageMediumUrl(smallUrl);
        targetContent.setFeatureImageLargeUrl(largeUrl);
    }

    /**
     * With no local blocks, every source block is copied through localCopy. Otherwise, if any
     * local block id is absent from the source, all local blocks are deleted, their files are
     * cleaned up, and updateArticle runs again, which then takes the empty-list path. Both
     * branches fill sourceBlocks, which the loop below relies on.
     */
    private void updateBlocks(Content localContent, Content sourceContent) {
        ContentBlockDao localBlockDao = App.mLocalDaoSession.getContentBlockDao();
        localContent.resetContentBlockList();
        sourceContent.resetContentBlockList();
        List<ContentBlock> localBlocks = localContent.getContentBlockList();
        Map<Long, ContentBlock> sourceBlocks = new HashMap<>();

        if (localBlocks == null || localBlocks.size() == 0) {
            localBlocks = new ArrayList<>();
            for (ContentBlock sourceBlock : sourceContent.getContentBlockList()) {
                sourceBlocks.put(sourceBlock.getId(), sourceBlock);
                ContentBlock localBlock = sourceBlock.localCopy(localContent.getId());
                localBlockDao.insertOrReplace(localBlock);
                localBlocks.add(localBlock);
            }
        } else {
            List<ContentBlock> sourceBlocksList = sourceContent.getContentBlockList();
            for (ContentBlock sourceBlock : sourceBlocksList) {
                sourceBlocks.put(sourceBlock.getId(), sourceBlock);
            }

            // A local block is missing from the source, so refresh this content from scratch.
            for (ContentBlock localBlock : localBlocks) {
                if (!sourceBlocks.containsKey(localBlock.getId())) {
                    localBlockDao.deleteInTx(localBlocks);
                    cleanupOrphans(App.sAppContext);
                    updateArticle(localContent, sourceContent);
                    return;
                }
            }
        }

        // Blocks already complete are skipped, so a rerun only fetches what is still missing.
        for (ContentBlock localBlock : localBlocks) {
            if (localBlock.isDownloadComplete() == true) {
                continue;
            }

            ContentBlock sourceBlock = sourceBlocks.get(localBlock.getId());
            // A source block that is not complete leaves its local copy with empty contents and
            // fetches no files for it.
            if (sourceBlock.isDownloadComplete() == false) {
                localBlock.setContents("");
                localBlock.update();
                continue;
            }

            String photoUrl = ImgLoader.getBlockPhotoUrl(sourceBlock);
            // A photo is saved only when the local block has none of the three sizes; the one
            // saved path is used for all three.
            if (localBlock.getSmallUrl() == null && localBlock.getMediumUrl() == null && localBlock.getLargeUrl() == null && photoUrl != null) {
                photoUrl = saveImage(photoUrl, ContentBlockAbstract.FILE_FORMAT, localBlock.getId());
                localBlock.setSmallUrl(photoUrl);
                localBlock.setMediumUrl(photoUrl);
                localBlock.setLargeUrl(photoUrl);
            }

            if (localBlock.getPoster() == null && sourceBlock.getPoster() != null) {
                String path = saveImage(sourceBlock.getPoster(), ContentBlockAbstract.FILE_FORMAT, localBlock.getId());
                if (path != null) {
                    localBlock.setPoster(path);
                }
            }

            if (localBlock.getDownload() == null && sourceBlock.getDownload() != null) {
                String path;
                // PDFs go through FileCall, whose second argument is true when external-storage
                // permission is missing. On a non-null result the remote URL itself is stored as
                // the download path. Other types are saved to app storage by saveFile.
                if (sourceBlock.getType().equals(ContentBlockAbstract.Type.PDF.typeNum)) {
                    boolean isStoragePermissionAllowed = Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    FileCall fileCall = new FileCall(null, !isStoragePermissionAllowed);
                    path = fileCall.getFileSynchronous(sourceBlock.getDownload()) != null ? sourceBlock.getDownload() : null;
                } else {
                    path = saveFile(sourceBlock.getDownload(), ContentBlockAbstract.FILE_FORMAT, localBlock.getId());
                }

                if (path != null) {
                    localBlock.setDownload(path);
                }
            }

            localBlock.update();
        }
    }

    /**
     * Runs Content.cleanupDownloadOrphans first. It then collects every path stored on the
     * remaining local rows and blocks. A file in the app files directory is deleted only if its
     * name matches one of the two file-name patterns and neither its "file:"-prefixed path (from
     * saveImage) nor its bare path (from saveFile) is referenced. Files with other names are kept.
     */
    private static void cleanupOrphans(Context context) {
        Content.cleanupDownloadOrphans();

        HashSet<String> urls = new HashSet<>();
        List<Content> contents = App.mLocalDaoSession.getContentDao().loadAll();
        List<ContentBlock> contentBlocks = App.mLocalDaoSession.getContentBlockDao().loadAll();

        for (Content content : contents) {
            urls.add(content.getFeatureImageSmallUrl());
            urls.add(content.getFeatureImageMediumUrl());
            urls.add(content.getFeatureImageLargeUrl());
        }

        for (ContentBlock contentBlock : contentBlocks) {
            urls.add(contentBlock.getDownload());
            urls.add(contentBlock.getPoster());
            urls.add(contentBlock.getSmallUrl());
            urls.add(contentBlock.getMediumUrl());
            urls.add(contentBlock.getLargeUrl());
        }

        for (File file : context.getFilesDir().listFiles()) {
            String fileName = file.getName();
            if ((fileName.matches(ContentAbstract.FILE_FORMAT_REGEX) || fileName.matches(ContentBlockAbstract.FILE_FORMAT_REGEX))
                    && !urls.contains(PICASSO_FILE_PREFIX + file.getAbsolutePath())
                    && !urls.contains(file.getAbsolutePath())) {
                file.delete();
            }
        }
    }

    private final static String TEMP_IMAGE_URL = "TEMP_IMAGE_URL";

    /**
     * Returns null without writing anything while downloads are disallowed. Otherwise a file is
     * always written: the fetched bitmap, or the 1x1 placeholder if the fetch fails or url is
     * null. A null url is named from TEMP_IMAGE_URL. The stored form is "file:" plus the absolute
     * path, which cleanupOrphans expects for images.
     */
    private String saveImage(String url, String format, long contentId) {
        if (canDownload()) {
            String returnPath = null;

            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            try {
                if (url != null) {
                    try {
                        // The tag lets handleNetworkChange cancel this request through Picasso.
                        bitmap = Picasso.get().load(url).tag(LAST_REQUEST_TAG).get();
                    } catch (Exception ex) {
                        LogHelper.e(getClass().getName(), "Error downloading image", ex);
                    } finally {
                        if (url == null) {
                            url = TEMP_IMAGE_URL;
                        }

                        String path = createFileName(url, format, contentId);
                        FileOutputStream fos = openFileOutput(path, Context.MODE_PRIVATE);
                        // JPEG at quality 100; files with the same id and url overwrite each other
                        // because createFileName is deterministic.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.close();
                        returnPath = new File(getFilesDir(), path).getAbsolutePath();
                    }
                } else {
                    if (url == null) {
                        url = TEMP_IMAGE_URL;
                    }

                    String path = createFileName(url, format, contentId);
                    FileOutputStream fos = openFileOutput(path, Context.MODE_PRIVATE);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                    returnPath = new File(getFilesDir(), path).getAbsolutePath();
                }
            } catch (IOException ex) {
                LogHelper.e(getClass().getName(), "Error saving image", ex);
            }

            if (returnPath != null) {
                returnPath = PICASSO_FILE_PREFIX + returnPath;
            }

            return returnPath;
        } else {
            return null;
        }
    }

    /**
     * Returns a bare absolute path, without the "file:" prefix saveImage uses, or null on failure
     * or an error status.
     */
    private String saveFile(String url, String format, long contentId) {
        if (canDownload()) {
            String returnPath = null;
            String path = createFileName(url, format, contentId);

            // The tag is how handleNetworkChange finds this call among the client's queued and
            // running calls when downloads become disallowed.
            Request request = new Request.Builder()
                    .url(url)
                    .tag(LAST_REQUEST_TAG)
                    .build();

            try {
                Response response = sHttpClient.newCall(request).execute();
                // An error status is no download; its body is not saved.
                if (!response.isSuccessful()) {
                    response.close();
                    return null;
                }
                File file = new File(getFilesDir(), path);
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    // The whole body is streamed into the file; both the sink and the response are
                    // closed even if writing fails.
                    sink.writeAll(response.body().source());
                } finally {
                    sink.close();
                    response.close();
                }
                returnPath = file.getAbsolutePath();
            } catch (IOException ex) {
                LogHelper.e(getClass().getName(), "Error saving file", ex);
            }

            return returnPath;
        } else {
            return null;
        }
    }

    /**
     * The id and url are formatted into the given pattern and turned into a file name, so the same
     * id and url always give the same name.
     */
    private String createFileName(String url, String format, long contentId) {
        return Util.convertURLToFilename(String.format(format, contentId, url));
    }

    /**
     * True only with a network connection and either Wi-Fi or the cellular setting turned on. The
     * setting defaults to false, so a cellular-only connection blocks downloads until the user
     * allows it.
     */
    private static boolean canDownload() {
        if (!Util.isNetworkAvailable(App.sAppContext)) {
            return false;
        } else if (Util.getPrefs().getBoolean(PREFS_SETTING_CELLULAR, false) || Util.isOnWifi()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When downloads are allowed, it removes orphan files and re-enqueues unfinished downloads.
     * When they are not, it stops the service and cancels every tagged OkHttp call, queued or
     * running, and every tagged Picasso request. A cancelled call makes execute in saveFile throw
     * an IOException, which is logged.
     */
    public static void handleNetworkChange() {
        if (DownloadService.canDownload()) {
            DownloadService.cleanup();
        } else {
            final Context context = App.sAppContext;
            context.stopService(new Intent(context, DownloadService.class));

            if (sHttpClient != null) {
                for (Call call : sHttpClient.dispatcher().queuedCalls()) {
                    Object tag = call.request().tag();
                    if (tag != null && tag.equals(LAST_REQUEST_TAG)) {
                        call.cancel();
                    }
                }

                for (Call call : sHttpClient.dispatcher().runningCalls()) {
                    Object tag = call.request().tag();
                    if (tag != null && tag.equals(LAST_REQUEST_TAG)) {
                        call.cancel();
                    }
                }
            }

            Picasso.get().cancelTag(LAST_REQUEST_TAG);
        }
    }

    private final static String PREFS_SETTING_CELLULAR = "PREFS_SETTING_CELLULAR";

    /**
     * Posts the started event and creates the local row first, so the UI can reflect the download
     * even if it is deferred. The service is started only when downloads are allowed and the app
     * is in the foreground, and only once per id while it sits in sQueue.
     */
    public static void download(long contentId) {
        BusProvider.getInstance().post(new DownloadStartedEvent(contentId));
        createLocalCopy(contentId);

        if (sQueue == null) {
            sQueue = Collections.synchronizedSet(new HashSet<Long>());
        }

        if (DownloadService.canDownload() && App.sAppContext.isAppInForeground) {
            if (!sQueue.contains(contentId)) {
                sQueue.add(contentId);

                final Context context = App.sAppContext;
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra(DOWNLOAD_CONTENT_ID_KEY, contentId);
                ContextCompat.startForegroundService(context, intent);
            }
        } else {
            // Otherwise a unique job is queued on an unmetered network. KEEP ignores new requests
            // while one is pending, so many calls give one job, and it carries no id because
            // DownloadWorker finds the unfinished downloads itself. Retries back off exponentially
            // from 30 s: 30, 60, 120 s and so on.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.UNMETERED)
                    .build();

            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(DownloadWorker.class)
                            .addTag("Download")
                            .setBackoffCriteria(
                                    BackoffPolicy.EXPONENTIAL,
                                    30000L,
                                    TimeUnit.MILLISECONDS)
                            .setConstraints(constraints)
                            .build();

            WorkManager.getInstance(App.sAppContext)
                    .enqueueUniqueWork("DownloadWork", ExistingWorkPolicy.KEEP, request);
        }
    }

    /**
     * The rows are changed synchronously on the caller's thread, and the service run only deletes
     * files. The service also calls this on a 401 or 404 reply.
     */
    public static void delete(long contentId) {
        BusProvider.getInstance().post(new DeleteEvent(contentId));
        deleteLocalCopy(contentId);

        final Context context = App.sAppContext;
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(DELETE_CONTENT_ID_KEY, contentId);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Does nothing while downloads are disallowed, so the local copy stays as it is until a later
     * cleanup re-enqueues it.
     */
    public static void restart(long contentId) {
        if (DownloadService.canDownload()) {
            final Context context = App.sAppContext;
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra(RESTART_CONTENT_ID_KEY, contentId);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void cleanup() {
        cleanupOrphans(App.sAppContext);
        restartDownloads();
    }

    /**
     * Each unfinished id goes through download; ids already in sQueue are not sent to the service
     * twice.
     */
    private static void restartDownloads() {
        for (Long contentId : ContentAbstract.getIncompleteDownloadIds()) {
            download(contentId);
        }
    }
}
