/*
 * Shares a PDF through the system chooser. showSharesheet copies the local file into an external
 * directory, builds a FileProvider content URI for the copy and starts a share intent typed
 * application/pdf. Without write permission no copy is made and the user sees the generic error
 * snackbar. The same snackbar shows when the copy is missing or the URI cannot be built. The
 * copy's directory depends on the API level, and its name on saveFilename.
 */
package ca.zalvorio.hattrick.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;

public final class PDFSharesheetUtil {

    private final static String TAG = "PDFSharesheetUtil";

    private PDFSharesheetUtil() {
    }

    public static void showSharesheet(Context context, View view, File localPdfFile, String saveFilename) {
        File externalPDFFile = null;
        if (Util.hasWriteExternalStoragePermission()) {
            // The copy and the lookup rebuild the same path from the same directory and name, so
            // the exists check below tells whether the copy is there.
            copyPDFFileToExternal(context, localPdfFile, saveFilename);
            externalPDFFile = getExternalPDFFile(context, localPdfFile, saveFilename);
        }

        if (context == null || externalPDFFile == null || !externalPDFFile.exists()) {
            LogHelper.e(TAG, "External PDF file does not exist");
            Snackbar.make(view, R.string.generic_error, Snackbar.LENGTH_LONG).show();
            return;
        }

        //Get a content URI for the file
        Uri uri;
        try {
            //The context param implements Context; can be Application or Activity context
            uri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".provider",
                    externalPDFFile);
        } catch (IllegalArgumentException e) {
            LogHelper.e(TAG, "Unable to open file: " + externalPDFFile, e);
            Snackbar.make(view, R.string.generic_error, Snackbar.LENGTH_LONG).show();
            return;
        }

        new ShareCompat.IntentBuilder(context)
                .addStream(uri)
                .setType("application/pdf")
                .startChooser();
    }

    private static File getExternalPDFFile(Context context, File pdfFile, String saveFilename) {
        File pdfDirectory;
        File externalPDFFile = null;
        if (Util.isExternalStorageAccessible() && Util.hasWriteExternalStoragePermission()) {
            pdfDirectory = getPdfDirectory(context);
            externalPDFFile = new File(pdfDirectory, getFilename(pdfFile, saveFilename));
        } else {
            LogHelper.e(TAG,"External storage is not accessible");
        }

        return externalPDFFile;
    }

    private static void copyPDFFileToExternal(Context context, File pdfFile, String saveFilename) {
        File externalPDFFile = null;

        try {
            // Any failed precondition returns without copying.
            if (!(Util.isExternalStorageAccessible() && pdfFile.exists() && Util.hasWriteExternalStoragePermission())) {
                LogHelper.e(TAG,"External storage is not accessible or PDF file does not exist");
                return;
            }
            File pdfDirectory = getPdfDirectory(context);
            externalPDFFile = new File(pdfDirectory, getFilename(pdfFile, saveFilename));
            Util.copyFile(pdfFile, externalPDFFile);
        } catch (IOException e) {
            LogHelper.e(TAG, "Unable to copy PDF file to external: " + e.getLocalizedMessage(), e);
            // A partial or stale copy is removed, so showSharesheet finds no file and says so.
            if (externalPDFFile != null) {
                externalPDFFile.delete();
            }
        }
    }

    private static File getPdfDirectory(Context context) {
        File pdfDirectory;

        // From API level Q the app-specific external directory is used; earlier levels use the
        // public directory from Util.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            pdfDirectory = context.getExternalFilesDir(null);
        } else {
            pdfDirectory = Util.getPublicFileDirectory();
        }

        return pdfDirectory;
    }

    /**
     * A null saveFilename derives the name from the local file's absolute path through
     * Util.convertURLToFilename.
     */
    private static String getFilename(File pdfFile, String saveFilename) {
        String filename;
        if (saveFilename != null) {
            filename = saveFilename;
        } else {
            filename = Util.convertURLToFilename(pdfFile.getAbsolutePath());
        }

        return filename;
    }
}
