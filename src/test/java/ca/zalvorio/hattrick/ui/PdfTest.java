/*
 * Checks PDF export of articles and series in PDFRenderingActivity, and opening a PDF article in
 * another app from ArticleActivity, under Robolectric with the Backend rule. The @Before method
 * grants external storage write permission and signs in. Each flow triggers a menu item; chosen
 * then searches the started intents for the system chooser and returns the intent it wraps, and
 * assertPdf opens the shared URI and checks its header. Failed exports are judged by the toast and
 * the activity finishing; the permission test denies storage first and grants it before resuming.
 */
package ca.zalvorio.hattrick.ui;

import static ca.zalvorio.hattrick.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import ca.zalvorio.hattrick.Backend;
import ca.zalvorio.hattrick.HostTestRunner;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.pdfrendering.PDFRenderingActivity;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * PDF exports of articles and series, and opening a PDF article in another app.
 */
@RunWith(HostTestRunner.class)
public class PdfTest {

    @Rule
    public Backend backend = new Backend();

    @Before
    public void signIn() {
        // Write permission is granted up front; only the last test denies it to reach the
        // permission path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        backend.signedIn("jane@example.com");
    }

    /**
     * The type extra is Article or Series, the two values the tests pass.
     */
    private PDFRenderingActivity export(long id, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PDFRenderingActivity.class)
                .putExtra(PDFRenderingActivity.EXTRA_CONTENT_ID, id).putExtra(PDFRenderingActivity.EXTRA_CONTENT_TYPE, type);
        return backend.start(PDFRenderingActivity.class, intent);
    }

    /** The intent the activity last offered in the system's chooser. */
    private static Intent chosen(android.app.Activity activity) {
        Intent started;
        // Drains the started intents in order and returns the wrapped intent of the first chooser,
        // skipping any that came before it.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        // If no chooser was started, the activity's texts are gathered and its snackbar text goes
        // into the failure message.
        Backend.texts(activity);
        throw new AssertionError("nothing offered; " + Backend.snackbarText(activity));
    }

    /** Checks that the URI is this app's FileProvider's, and that it reads as a PDF. */
    private static void assertPdf(Uri uri) throws Exception {
        // The URI must carry the app's FileProvider authority, so the PDF is shared as a content
        // URI rather than a file path.
        assertEquals("ca.zalvorio.hattrick.provider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            // Reads exactly five bytes and compares them with %PDF-, the header PDF files begin
            // with.
            byte[] head = new byte[5];
            assertEquals(5, in.read(head));
            assertEquals("%PDF-", new String(head, "US-ASCII"));
        }
    }

    private void exportsAndShares(long id, String type) throws Exception {
        PDFRenderingActivity activity = export(id, type);
        PDFView view = activity.findViewById(R.id.fragment_pdf_rendering_preview_pdf_view);
        // Non-empty text on the PDFView is taken as the document having rendered before sharing.
        waitFor(() -> view.getText().length() > 0);
        // The share item is handled by the first fragment, so the menu event is sent there and not
        // to the activity.
        activity.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = chosen(activity);
        // The wrapped share intent carries the PDF as EXTRA_STREAM.
        assertPdf(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void articleExportsAndShares() throws Exception {
        exportsAndShares(1001, "Article");
    }

    @Test
    public void seriesExportsAndShares() throws Exception {
        exportsAndShares(2002, "Series");
    }

    @Test
    public void pdfArticleOpensInAnotherApp() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1006L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        ArticleFragment fragment = (ArticleFragment) article.getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        // Article 1006 is a PDF article; the wait ends once scroller_id is no longer VISIBLE.
        waitFor(() -> ((ViewGroup) article.findViewById(android.R.id.content)).findViewById(R.id.scroller_id).getVisibility() != android.view.View.VISIBLE);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.open_pdf));
        Intent view = chosen(article);
        // The PDF is handed to another app as an ACTION_VIEW intent with the application/pdf type.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertPdf(view.getData());
    }

    @Test
    public void failedExportSaysSoAndCloses() {
        // The server refuses: its answer is no PDF.
        PDFRenderingActivity missing = export(9999, "Article");
        // The non-PDF reply and, below, the unreachable server must end the same way, with the
        // load-failed toast and the activity finishing.
        waitFor(missing::isFinishing);
        assertEquals(missing.getString(R.string.pdf_rendering_load_failed), ShadowToast.getTextOfLatestToast());

        backend.server.stop();
        PDFRenderingActivity activity = export(1001, "Article");
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.pdf_rendering_load_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    /**
     * Counts PDFView instances depth-first, including the root view, so nested viewers are found
     * wherever they sit.
     */
    private static int pdfViews(View view) {
        int count = view instanceof PDFView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += pdfViews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void pdfArticleOpensOnceTheStorageIsAllowed() {
        // With storage denied, choosing open_pdf cannot hand the file over yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("articleId", 1006L);
        ArticleActivity article = backend.start(ArticleActivity.class, intent);
        ArticleFragment fragment = (ArticleFragment) article.getSupportFragmentManager().findFragmentById(R.id.article_fragment);
        // Waits until exactly one PDFView is in the article's layout.
        waitFor(() -> pdfViews(article.findViewById(android.R.id.content)) == 1);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.open_pdf));

        // The user allows it and comes back to the article, which opens the PDF as it was.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The chooser is looked for only after the grant and resume, so it comes from the pending
        // open request.
        backend.resume(article);
        assertEquals(Intent.ACTION_VIEW, chosen(article).getAction());
        // Still one PDFView after resuming, so coming back does not add a second viewer.
        assertEquals(1, pdfViews(article.findViewById(android.R.id.content)));
    }
}
