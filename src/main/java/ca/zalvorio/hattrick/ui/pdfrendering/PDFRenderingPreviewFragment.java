/*
 * Downloads the PDF of one article or series from the API endpoint with the stored auth token,
 * shows it in a PDF viewer and offers it through a share menu item. Once the views exist,
 * downloadPDF builds the URL and starts a FileCall, whose success or error event arrives at
 * onSuccess or onError through mEventBridge. The outcome moves the screen through STARTED,
 * SUCCEEDED or FAILED, and any failure shows a toast and closes the activity. Sharing needs write
 * storage permission; if it is missing, a request is made and a flag lets onResume finish the
 * share once the user returns.
 */
package ca.zalvorio.hattrick.ui.pdfrendering;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.FileCall;
import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.util.PDFSharesheetUtil;
import ca.zalvorio.hattrick.util.Util;

import com.github.barteksc.pdfviewer.PDFView;
import com.squareup.otto.Subscribe;

import java.io.File;

public class PDFRenderingPreviewFragment extends BaseFragment
{
  /**
   * Each state fixes which of the progress bar, PDF view and share item are visible.
   */
  private enum PDFDownloadState
  {
    STARTED,
    SUCCEEDED,
    FAILED
  }

  private static final String ARG_CONTENT_ID = "ARG_CONTENT_ID";
  private static final String ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE";
  /**
   * Used both as the download's file name and as the name offered in the share sheet.
   */
  private static final String PREFERRED_FILENAME = "share.pdf";

  private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION = 0;

  /**
   * Set when sharePDF has to ask for permission; onResume reads and clears it so the share is
   * retried at most once per request.
   */
  private boolean mIsRequestingWritePermission = false;

  /**
   * Set only from the download success event, so it stays null until a download has finished.
   */
  private File mPDFFile;
  /**
   * Captured in onPrepareOptionsMenu and may still be null when the state first changes, which is
   * why updatePDFDownloadState checks it.
   */
  private MenuItem mShareMenuItem;
  private PDFView mPDFView;
  private ProgressBar mProgressBar;
  private ViewGroup mContainer;

  /**
   * Content id and type travel in the arguments so downloadPDF can rebuild the URL; only the types
   * "Article" and "Series" give a URL, and any other type makes the download fail at once.
   */
  public static PDFRenderingPreviewFragment newInstance(long contentId, String contentType)
  {
    final Bundle args = new Bundle();
    args.putLong(ARG_CONTENT_ID, contentId);
    args.putString(ARG_CONTENT_TYPE, contentType);

    final PDFRenderingPreviewFragment fragment = new PDFRenderingPreviewFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Without this the fragment's menu callbacks, and so the share item, would never run.
    setHasOptionsMenu(true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    mContainer = (ViewGroup) inflater.inflate(R.layout.fragment_pdf_rendering_preview, container, false);
    mProgressBar = mContainer.findViewById(R.id.fragment_pdf_rendering_preview_progress_bar);
    mPDFView = mContainer.findViewById(R.id.fragment_pdf_rendering_preview_pdf_view);
    return mContainer;
  }

  @Override
  public void onViewCreated(final View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    // The download starts only here because updatePDFDownloadState touches mProgressBar and
    // mPDFView, which onCreateView has just set.
    downloadPDF();
  }

  @Override
  public void onResume()
  {
    super.onResume();

    if (mIsRequestingWritePermission)
    {
      // Cleared before the check, so a denied request does not trigger another share on the next
      // resume.
      mIsRequestingWritePermission = false;
      if (Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        sharePDF();
      }
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
  {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.menu_pdf_rendering, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu)
  {
    super.onPrepareOptionsMenu(menu);

    mShareMenuItem = menu.findItem(R.id.share);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.share:
        sharePDF();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Missing arguments, an unknown content type, no endpoint or no token all end in
   * handleLoadFailed before any network call.
   */
  private void downloadPDF()
  {
    final Bundle args = getArguments();
    if (args == null)
    {
      handleLoadFailed();
      return;
    }

    final String contentUrl = generateDownloadURL(args.getLong(ARG_CONTENT_ID), args.getString(ARG_CONTENT_TYPE));
    final String token = AuthTokenStore.retrieveAuthToken();
    if (contentUrl == null || token == null)
    {
      handleLoadFailed();
      return;
    }

    updatePDFDownloadState(PDFDownloadState.STARTED);
    // The result comes back as a FileCall.SuccessEvent or ErrorEvent posted through mEventBridge
    // and handled by onSuccess or onError.
    new FileCall(mEventBridge, true, token, PREFERRED_FILENAME).getFile(contentUrl);
  }

  /**
   * Example: content id 42 of type "Series" gives endpoint + "/series/42.pdf"; type "Article" uses
   * "articles"; a null endpoint or any other type returns null.
   */
  private String generateDownloadURL(long contentId, String contentType)
  {
    final String endpoint = HatTrickApiFactory.getEndpoint();
    if (endpoint == null)
    {
      return null;
    }

    String basePath = null;
    if (contentType.equals("Article"))
    {
      basePath = "articles";
    }
    else if (contentType.equals("Series"))
    {
      basePath = "series";
    }

    return basePath == null ? null : (endpoint + "/" + basePath + "/" + contentId + ".pdf");
  }

  @Subscribe
  public void onSuccess(FileCall.SuccessEvent event)
  {
    File file = event.mFile;
    mPDFFile = file;

    try
    {
      // The viewer signals a file it cannot take with IllegalArgumentException, which the catch
      // turns into the failed state.
      mPDFView.fromFile(file).load();
    } catch (IllegalArgumentException e)
    {
      // A file the viewer can't load is a failed download, not one to show or share.
      mPDFView.recycle();
      updatePDFDownloadState(PDFDownloadState.FAILED);
      handleLoadFailed();
      return;
    }

    updatePDFDownloadState(PDFDownloadState.SUCCEEDED);
  }

  @Subscribe
  public void onError(FileCall.ErrorEvent event)
  {
    updatePDFDownloadState(PDFDownloadState.FAILED);
    handleLoadFailed();
  }

  /**
   * STARTED shows only the progress bar, SUCCEEDED shows the PDF and the share item, and FAILED
   * hides all three.
   */
  private void updatePDFDownloadState(PDFDownloadState state)
  {
    switch (state)
    {
      case STARTED:
        mProgressBar.setVisibility(View.VISIBLE);
        mPDFView.setVisibility(View.GONE);
        if (mShareMenuItem != null)
        {
          mShareMenuItem.setVisible(false);
        }
        break;
      case SUCCEEDED:
        mProgressBar.setVisibility(View.GONE);
        mPDFView.setVisibility(View.VISIBLE);
        if (mShareMenuItem != null)
        {
          mShareMenuItem.setVisible(true);
        }
        break;
      case FAILED:
        mProgressBar.setVisibility(View.GONE);
        mPDFView.setVisibility(View.GONE);
        if (mShareMenuItem != null)
        {
          mShareMenuItem.setVisible(false);
        }
        break;
    }
  }

  private void handleLoadFailed()
  {
    // The message is shown first and the host activity is then finished, so this screen never
    // stays open without a PDF.
    Toast.makeText(getContext(), R.string.pdf_rendering_load_failed, Toast.LENGTH_LONG).show();

    final Activity activity = getActivity();
    if (activity != null)
    {
      activity.finish();
    }
  }

  private void sharePDF()
  {
    // Without permission the request is made and the method returns; onResume calls it again once
    // permission is granted.
    if (!Util.hasWriteExternalStoragePermission())
    {
      mIsRequestingWritePermission = true;
      ((BaseActivity) getActivity()).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_WRITE_EXTERNAL_STORAGE_PERMISSION);
      return;
    }

    // Reached from the share item, which is only made visible in SUCCEEDED, so mPDFFile has been
    // set by then.
    PDFSharesheetUtil.showSharesheet(getContext(), mContainer, mPDFFile, PREFERRED_FILENAME);
  }

}
