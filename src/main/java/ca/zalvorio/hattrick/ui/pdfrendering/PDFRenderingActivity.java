/*
 * Hosts PDFRenderingPreviewFragment for the content named by the intent's id and type extras, and
 * finishes when the Up arrow is pressed.
 */
package ca.zalvorio.hattrick.ui.pdfrendering;

import android.os.Bundle;
import android.view.MenuItem;

import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.util.Util;

/**
 * Shows the PDF the server makes of an article or a series, which the preview can share.
 */
public class PDFRenderingActivity extends BaseActivity {

    /**
     * Callers set both extras. A missing id reaches the fragment as -1, and a missing type reaches
     * it as null, without any check here.
     */
    public static final String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
    public static final String EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder);

        // The fragment is added only on first creation; a recreated activity gets back the old
        // fragment with its own arguments.
        if (savedInstanceState == null) {
            long contentId = getIntent().getLongExtra(EXTRA_CONTENT_ID, -1);
            String contentType = getIntent().getStringExtra(EXTRA_CONTENT_TYPE);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.activity_fragment_holder_fragment_container,
                            PDFRenderingPreviewFragment.newInstance(contentId, contentType))
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The Up arrow is set in onPostCreate, after onCreate has set the layout.
        Util.setUpArrow(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
