/*
 * Shows one article and keeps it current as data, subscription and permission state change.
 * onResume calls populateArticle(Long), which reads the Content row from the local session for
 * downloaded articles or the main session otherwise. It then calls populateArticle(Content), which
 * lays a subscribe overlay over premium content the user may not read. It fills the header on the
 * first pass only and rebuilds the body from the ordered content blocks whenever their ids change.
 * Text, photo, video and PDF blocks each get their own view. Otto events for article, subscription
 * and file calls re-run the same path, and mFileDownloadUrl and mIsRequestingPDFPermission carry a
 * pending PDF download or permission request from one pass to the next.
 */
package ca.zalvorio.hattrick.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.LogHelper;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.FileCall;
import ca.zalvorio.hattrick.api.ReadsUpdateCall;
import ca.zalvorio.hattrick.api.content.ArticleCall;
import ca.zalvorio.hattrick.api.subscription.SubscriptionCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.abstracts.ContentBlockAbstract;
import ca.zalvorio.hattrick.data.gen.Content;
import ca.zalvorio.hattrick.data.gen.ContentBlock;
import ca.zalvorio.hattrick.data.gen.ContentBlockDao;
import ca.zalvorio.hattrick.data.gen.ContentDao;
import ca.zalvorio.hattrick.data.gen.PlayerDevelopment;
import ca.zalvorio.hattrick.data.gen.Tag;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.ui.base.BaseActivity;
import ca.zalvorio.hattrick.ui.base.BaseFragment;
import ca.zalvorio.hattrick.ui.myseries.MySeriesSelectionDialogFragment;
import ca.zalvorio.hattrick.ui.pdfrendering.PDFRenderingActivity;
import ca.zalvorio.hattrick.ui.view.HorizontalListView;
import ca.zalvorio.hattrick.ui.view.MetaTagsView;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.FontCache;
import ca.zalvorio.hattrick.util.ImgLoader;
import ca.zalvorio.hattrick.util.Language;
import ca.zalvorio.hattrick.util.Util;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ArticleFragment extends BaseFragment
{
    private static final String TAG = ArticleFragment.class.getSimpleName();

    /**
     * SimpleDateFormat pattern for the published label: the full month name and a four-digit year,
     * in the locale of the current app language.
     */
    private static final String PUBLISHED_DATE_FORMAT = "MMMM yyyy";


    /**
     * Argument keys read back in onCreate; newInstance writes both.
     */
    public static final String ARG_ARTICLE_ID = "articleId";
    public static final String ARG_DOWNLOADED = "downloaded";

    /**
     * Duration in milliseconds shared by the height and fade animators of one expand or collapse.
     */
    private static final long EXPAND_COLLAPSE_ANIMATION_DURATION = 300;

    /**
     * -1 marks "no article yet"; populateArticle(Long) ignores any negative id, so nothing loads
     * until arguments or setArticleId give a real one.
     */
    private long mArticleId = -1;

    private TextView mTitle;
    private TextView mSubtitle;
    private ImageView mFeatureImage;
    private MetaTagsView mMetaTagsView;
    private LinearLayout mContentBlockLayout;
    private HorizontalListView mRelatedContentView;
    private TextView mTagsLabel;
    private TextView mTags;
    private TextView mPlayerDevelopmentsLabel;
    private TextView mPlayerDevelopments;
    private LinearLayout mTagsAndPlayerDevelopmentsSection;
    private TextView mPublishedLabel;
    private ScrollView mScrollView;
    private ViewGroup mContainer;
    /**
     * Chooses which session both the article row and its content blocks are read from, and whether
     * a video plays its download or its stream URL.
     */
    private boolean mIsDownloaded = false;
    private View mProgressBar;
    /**
     * The last PDF block seen while building blocks; showOpenPDFDialog copies and opens its file.
     */
    private ContentBlock mPDFBlock = null;
    private boolean mIsPremium;
    private MenuItem mPdfMenu;
    /**
     * False until the first populateArticle(Content) pass; afterwards the header (image, tags,
     * title, dates) is left as it is, and only the overlay and content blocks are refreshed.
     */
    private boolean mInitialLoadDone = false;
    /**
     * Block list last rendered; contentListsDiffer compares it with a fresh query so an unchanged
     * article is not rebuilt on every resume.
     */
    private List<ContentBlock> mCurrentContentBlocks;
    private boolean mIsSharedWithMe = false;
    /**
     * Set when showOpenPDFDialog has to ask for storage permission; the next block rebuild sees it
     * in the PDF case, retries the dialog if permission was granted, and clears it.
     */
    private boolean mIsRequestingPDFPermission = false;
    /**
     * URL of the PDF download in flight; onSuccess(FileCall.SuccessEvent) only acts on an event
     * carrying this URL and then clears it.
     */
    private String mFileDownloadUrl;
    /**
     * Set while building blocks when any PDF block is found; onPrepareOptionsMenu uses it to
     * choose between the "open PDF" and "generate PDF" items.
     */
    private boolean mIsPDF;

    /**
     * Subscribe overlay added on top of the container; non-null exactly while the article is
     * blocked, which onTimerFinished also checks.
     */
    private View mBlockingView;
    /**
     * PDF viewer currently shown, kept so showPDF can remove it before adding a new one.
     */
    private View mPDFView;

    /**
     * The shared flag is not stored in the arguments; onCreate and populateArticle work out
     * sharing from the article id instead.
     */
    public static ArticleFragment newInstance(long articleId, boolean shared, boolean downloaded)
    {
        ArticleFragment fragment = new ArticleFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_ARTICLE_ID, articleId);
        args.putBoolean(ARG_DOWNLOADED, downloaded);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    protected String getScreenName() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        // get args from bundle
        Bundle args = getArguments();
        // Without arguments the id stays -1 and the downloaded flag stays false, unless
        // setArticleId and setDownloaded are called.
        if(args !=null)
        {
            mArticleId = args.getLong(ARG_ARTICLE_ID);
            mIsDownloaded = args.getBoolean(ARG_DOWNLOADED);
        }

        // Computed early so premiumCheck has a value if the menu is prepared before the first
        // populateArticle pass.
        mIsSharedWithMe = Content.isContentSharedWithMe(mArticleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mContainer =  (ViewGroup) inflater.inflate(R.layout.fragment_article, container, false);

        mProgressBar = mContainer.findViewById(R.id.fragment_article_progressbar);
        mScrollView = mContainer.findViewById(R.id.scroller_id);
        mFeatureImage = mScrollView.findViewById(R.id.feature_image);
        mMetaTagsView = mScrollView.findViewById(R.id.meta_tags_view);

        // Fixes the feature image box to ImgLoader's feature size before any image arrives, so the
        // layout does not jump when the picture loads.
        ViewGroup.LayoutParams imageLayout = mFeatureImage.getLayoutParams();
        imageLayout.width = ImgLoader.getFeatureArticleWidth();
        imageLayout.height = ImgLoader.getFeatureArticleHeight();
        mFeatureImage.setLayoutParams(imageLayout);

        mTitle = mContainer.findViewById(R.id.title);
        mSubtitle = mContainer.findViewById(R.id.subtitle);
        mContentBlockLayout = mScrollView.findViewById(R.id.content_blocks);
        mRelatedContentView = mScrollView.findViewById(R.id.related_content);

        mTagsLabel = mContainer.findViewById(R.id.tags_label);
        mTags = mContainer.findViewById(R.id.tags);

        mPlayerDevelopmentsLabel = mContainer.findViewById(R.id.player_developments_label);
        mPlayerDevelopments = mContainer.findViewById(R.id.player_developments);

        mTagsAndPlayerDevelopmentsSection = mContainer.findViewById(R.id.tags_and_player_developments_section);

        mPublishedLabel = mContainer.findViewById(R.id.published);

        return mContainer;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume, so returning from the subscription, image or video screens
        // refreshes the overlay and any changed blocks.
        populateArticle(mArticleId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_article, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        mPdfMenu = menu.findItem(R.id.open_pdf);
        // The open item shows only for a PDF article the user may read; showPDF also turns it on
        // once a PDF is displayed.
        mPdfMenu.setVisible(mIsPDF && premiumCheck());

        // Non-PDF articles the user may read can instead be rendered to PDF through
        // PDFRenderingActivity.
        menu.findItem(R.id.generate_pdf).setVisible(!mIsPDF && premiumCheck());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.open_pdf:
                showOpenPDFDialog();
                return true;
            case R.id.generate_pdf:
                generatePDF();
               return false;
            case R.id.add_to_my_series:
                showAddToCustomSeries();
            default:
                return false;
        }
    }

    /**
     * Passes the article id and the fixed type "Article" to the rendering screen.
     */
    private void generatePDF() {
        Intent intent = new Intent(getActivity(), PDFRenderingActivity.class);
        intent.putExtra(PDFRenderingActivity.EXTRA_CONTENT_ID, mArticleId);
        intent.putExtra(PDFRenderingActivity.EXTRA_CONTENT_TYPE, "Article");
        startActivity(intent);
    }

    private void showAddToCustomSeries() {
        User user = User.getSignedInUser();
        // Only subscribers get the series picker; everyone else sees the premium-feature dialog.
        if (user.hasValidSubscription()) {
            MySeriesSelectionDialogFragment myFragment =
                    MySeriesSelectionDialogFragment.newInstance(mArticleId);
            myFragment.show(getActivity().getSupportFragmentManager(),
                    myFragment.getClass().getName());
        } else {
            PremiumFeatureDialogFragment.show(getActivity().getSupportFragmentManager());
        }
    }

    private void showOpenPDFDialog() {
        // Without write permission the request is started and the flag is set; nothing opens now,
        // and the PDF case of a later block rebuild calls this method again.
        if (!Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mIsRequestingPDFPermission = true;
            ((BaseActivity) getActivity()).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
        } else if (mPDFBlock != null) {
            // The external copy is what gets shared with the viewer app: the existing one is
            // reused, otherwise the block's PDF is copied out and looked up again.
            File file = null;
            if (Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                file = mPDFBlock.getExternalPDFFile();

                if (file == null || !file.exists()) {
                    mPDFBlock.copyPDFToExternal();
                    file = mPDFBlock.getExternalPDFFile();
                }
            }

            Context context = getContext();
            // A copy that still does not exist, or a fragment no longer attached to a context,
            // ends in a generic error snackbar.
            if(file == null || !file.exists() || context == null)
            {
                Snackbar.make(mContainer, R.string.generic_error, Snackbar.LENGTH_LONG).show();
                return;
            }

            Uri uri;
            try {
                // The authority is the package name plus ".provider"; FileProvider throws
                // IllegalArgumentException when the file lies outside the paths configured for it,
                // which is caught below.
                uri = FileProvider.getUriForFile(
                        context, context.getApplicationContext().getPackageName() + ".provider", file);
            } catch (IllegalArgumentException e) {
                LogHelper.e(TAG, "Unable to open file: " + file.toString(), e);
                Snackbar.make(mContainer, R.string.generic_error, Snackbar.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            // The read grant lets the chosen app open the content URI, and no-history keeps that
            // viewer off the back stack.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);

            // A chooser with no title; if no app can handle PDFs, startActivity throws
            // ActivityNotFoundException and a snackbar reports it.
            Intent chooser = Intent.createChooser(intent, null);

            try
            {
                startActivity(chooser);
            }
            catch (ActivityNotFoundException e)
            {
                Snackbar.make(mContainer, R.string.article_open_pdf_failed, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Looks the row up by id; when no row matches, unique() gives null and
     * populateArticle(Content) does nothing.
     */
    public void populateArticle(Long articleId)
    {
        // Null or negative ids, including the -1 default, are ignored.
        if(articleId != null && articleId >= 0) {
            Content article = null;
            if (mIsDownloaded) {
                article = App.mLocalDaoSession.getContentDao().queryBuilder()
                        .where(ContentDao.Properties.Id.eq(articleId)).unique();
            } else {
                article = App.mDaoSession.getContentDao().queryBuilder()
                        .where(ContentDao.Properties.Id.eq(articleId)).unique();
            }

            populateArticle(article);

            // Downloaded articles are read locally, so the offline notice is shown only for online
            // ones.
            if(!mIsDownloaded)
                checkOnlineAccess();
        }
    }

    /**
     * Checks if the user can view the content.
     */
    protected boolean premiumCheck() {
        // True for free articles, for subscribers, and for articles shared with the user.
        return !mIsPremium ||
                User.getSignedInUser().hasValidSubscription() ||
                mIsSharedWithMe;
    }

    public void populateArticle(final Content article)
    {
        if(article != null)
        {
            // Keeps the fragment's id in step with the row actually shown, since this overload can
            // be called directly with any Content.
            mArticleId = article.getId();
            mIsPremium = article.getPremium();
            mIsSharedWithMe = Content.isContentSharedWithMe(mArticleId);

            // Same rule as premiumCheck, worked out from the fresh premium flag and sharing state.
            if (mIsPremium &&
                    !User.getSignedInUser().hasValidSubscription() &&
                    !mIsSharedWithMe) {
                // The overlay is inflated and added only once; later blocked passes leave it as it
                // is.
                if (mBlockingView == null) {
                    mBlockingView = getActivity().getLayoutInflater().inflate(
                            R.layout.article_blocking_view, mContainer, false);
                    mContainer.addView(mBlockingView);

                    mBlockingView.findViewById(R.id.subscribe).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                            startActivity(intent);
                        }
                    });
                    // Related items are hidden while blocked; note that the overlay check does not
                    // stop the header and blocks below from being populated.
                    mRelatedContentView.setVisibility(View.INVISIBLE);
                }
            } else {
                // Removing the overlay here is how a new subscription, seen through
                // onSuccess(SubscriptionCall.SuccessEvent), unblocks the article without
                // recreating the fragment.
                if (mBlockingView != null) {
                    mContainer.removeView(mBlockingView);
                    mBlockingView = null;
                }

                // Related content
                mRelatedContentView.setContentList(article.getRelatedContentList());

                // Feature image
                mFeatureImage.setOnClickListener(new View.OnClickListener()      {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), ImageActivity.class);

                        // make transition
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(getActivity(), mFeatureImage, getString(R.string.transition_image_view));

                        intent.putExtra("IMAGE_URI_EXTRA", ImgLoader.getFeatureImageUrl(article));
                        intent.putExtra("IMAGE_BIG_URI_EXTRA", article.getFeatureImageLargeUrl());
                        intent.putExtra("IS_FEATURE_EXTRA", true);
                        getActivity().startActivity(intent, options.toBundle());
                    }
                });
            }

            if (!mInitialLoadDone) {
                // Feature image
                if (!article.getFeatureImageIsPlaceholder()) {
                    // Placeholder feature images are not loaded; the image view is removed from
                    // the layout instead.
                    String url = ImgLoader.getFeatureImageUrl(article);
                    ImgLoader.featurePicassoRequest(url).into(mFeatureImage);
                    mFeatureImage.setVisibility(View.VISIBLE);
                } else {
                    mFeatureImage.setVisibility(View.GONE);
                }

                // Metatags
                mMetaTagsView.setMetaTags(ContentAbstract.getMetaTags(article.getId()));

                // Title
                mTitle.setText(article.getTitle());

                // Subtitle
                String subtitle = article.getSubtitle();
                // An empty subtitle hides its view; otherwise the text is set and the view's
                // layout visibility is left as it is.
                if(subtitle == null || subtitle.isEmpty())
                    mSubtitle.setVisibility(View.GONE);
                else
                    mSubtitle.setText(subtitle);

                // Tags
                List<Tag> tags = ContentAbstract.getTags(mArticleId);

                // Player developments and tags share one section, which starts hidden and becomes
                // visible if either list has entries; with both lists empty the whole section
                // stays gone.
                List<PlayerDevelopment> playerDevelopments = ContentAbstract.getPlayerDevelopments(mArticleId);

                // Both labels use the medium Roboto face taken from the font cache.
                Typeface roboMedium = FontCache.get("fonts/Roboto-Medium.ttf", getActivity());

                mTagsLabel.setTypeface(roboMedium);
                mPlayerDevelopmentsLabel.setTypeface(roboMedium);

                mTagsAndPlayerDevelopmentsSection.setVisibility(View.GONE);

                // check if can hide player developments
                if(playerDevelopments != null && !playerDevelopments.isEmpty())
                {
                    mTagsAndPlayerDevelopmentsSection.setVisibility(View.VISIBLE);
                    mPlayerDevelopments.setText(Util.playerDevelopmentCommaString(playerDevelopments));
                    mPlayerDevelopmentsLabel.setVisibility(View.VISIBLE);
                    mPlayerDevelopments.setVisibility(View.VISIBLE);
                }
                else
                {
                    mPlayerDevelopmentsLabel.setVisibility(View.GONE);
                    mPlayerDevelopments.setVisibility(View.GONE);
                }


                // check if can hide tags
                if(tags == null || tags.isEmpty())
                {
                    mTagsLabel.setVisibility(View.GONE);
                    mTags.setVisibility(View.GONE);
                }
                else
                {
                    mTagsAndPlayerDevelopmentsSection.setVisibility(View.VISIBLE);
                    mTags.setText(Util.tagCommaString(tags));
                    mTagsLabel.setVisibility(View.VISIBLE);
                    mTags.setVisibility(View.VISIBLE);
                }

                // Published
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(PUBLISHED_DATE_FORMAT,
                        Language.getCurrentLanguage().getLocale());
                // published_at is in seconds and Date needs milliseconds, so it is multiplied by
                // 1000 before formatting.
                String publishedLabelValue =
                        getString(R.string.published_on,
                                simpleDateFormat.format(new Date(TimeUnit.MILLISECONDS.convert(
                                        article.getPublished_at(), TimeUnit.SECONDS))));
                mPublishedLabel.setText(publishedLabelValue);
            }

            // Content blocks
            List<ContentBlock> blocks = null;
            // Blocks come from the same session as the article and are sorted by their Order
            // column, which fixes their top-to-bottom order on screen.
            if (mIsDownloaded) {
                blocks = App.mLocalDaoSession.getContentBlockDao().queryBuilder()
                        .where(ContentBlockDao.Properties.ContentId.eq(article.getId()))
                        .orderAsc(ContentBlockDao.Properties.Order).list();
            } else {
                blocks = App.mDaoSession.getContentBlockDao().queryBuilder()
                        .where(ContentBlockDao.Properties.ContentId.eq(article.getId()))
                        .orderAsc(ContentBlockDao.Properties.Order).list();
            }


            // Remove old content. A pass for a pending permission request adds every block again,
            // so it clears them too.
            boolean contentChanged = contentListsDiffer(mCurrentContentBlocks, blocks);
            if (contentChanged || mIsRequestingPDFPermission) {
                mContentBlockLayout.removeAllViews();
            }

            // An empty block list clears the layout but skips the build, so mCurrentContentBlocks
            // keeps the old list, and the scroll view and progress bar are not changed.
            if(blocks != null && (contentChanged || mIsRequestingPDFPermission) && blocks.size() > 0)
            {
                // Reset before the loop so an article that no longer has a PDF block shows the
                // generate item again.
                mIsPDF = false;

                for (final ContentBlock block : blocks)
                {
                    // getType maps the stored type value to the enum; any value it does not know
                    // gives null.
                    ContentBlockAbstract.Type type = ContentBlockAbstract.Type.getType(block.getType());
                    // A block of no known kind is not shown.
                    if (type == null) {
                        continue;
                    }
                    switch (type)
                    {
                        case TEXT:
                            final String blockContent = block.getContents();

                            // Each text block gets its own WebView inside a frame whose height is
                            // set once the page reports its own height.
                            LinearLayout articleTextLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                                    R.layout.article_text, mContentBlockLayout, false);
                            final FrameLayout textViewExpandable =
                                    articleTextLayout.findViewById(R.id.view_expandable);
                            WebView webView = articleTextLayout.findViewById(R.id.web_view);
                            final View fadeView = articleTextLayout.findViewById(R.id.view_fade);
                            final TextView seeMoreLessTV = articleTextLayout.findViewById(R.id.text_view_expand_collapse);
                            // Collapsed height from resources; taller text is clipped to it and
                            // shows a fade with a "see more" toggle.
                            final int collapsedHeight = getResources().getDimensionPixelSize(R.dimen.article_text_collapsed_height);
                            // Called on the main thread with the page height in pixels. For
                            // example, with a collapsed height of 300 px, a page of 500 px is
                            // clipped to 300 with the toggle and fade showing, and a page of 200
                            // px wraps its content and hides both.
                            final WebViewHeightMeasurer webViewHeightMeasurer = new WebViewHeightMeasurer() {
                                @Override
                                public void onHeightMeasured(int height) {
                                    ViewGroup.LayoutParams layoutParams = textViewExpandable.getLayoutParams();
                                    if (height > collapsedHeight) {
                                        layoutParams.height = Math.round(collapsedHeight);
                                        seeMoreLessTV.setText(R.string.article_see_more);
                                        seeMoreLessTV.setVisibility(View.VISIBLE);
                                        fadeView.setVisibility(View.VISIBLE);
                                    } else {
                                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                        seeMoreLessTV.setText(R.string.article_see_less);
                                        seeMoreLessTV.setVisibility(View.GONE);
                                        fadeView.setVisibility(View.GONE);
                                    }
                                    textViewExpandable.setLayoutParams(layoutParams);
                                }
                            };

                            // Measurement has to wait until the page has finished loading, so the
                            // height script is run from onPageFinished.
                            WebViewClient webViewClient = new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    // Runs the script in the page; it hands body.offsetHeight to
                                    // processHeight on the object registered below.
                                    view.loadUrl(WebViewHeightMeasurer.measuringUrl);
                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    // Every link opens in an external app, and returning true
                                    // stops the WebView from navigating itself; a failed launch is
                                    // logged and its message shown as a toast.
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        LogHelper.e(TAG, e.getLocalizedMessage(), e);
                                        Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                    return true;
                                }
                            };

                            // JavaScript must be on for the measuring script, and the measurer is
                            // registered under the same name the script calls.
                            webView.getSettings().setJavaScriptEnabled(true);
                            webView.addJavascriptInterface(webViewHeightMeasurer, WebViewHeightMeasurer.TAG);
                            webView.setWebViewClient(webViewClient);

                            // A frame whose height is not WRAP_CONTENT is collapsed, so a tap
                            // expands it; an expanded frame collapses.
                            seeMoreLessTV.setOnClickListener(view -> {
                                animate(textViewExpandable, fadeView, seeMoreLessTV,
                                        collapsedHeight,
                                        textViewExpandable.getLayoutParams().height != ViewGroup.LayoutParams.WRAP_CONTENT);
                            });

                            mContentBlockLayout.addView(articleTextLayout);
                            // The asset base URL lets the page load webviewstyles.css from the
                            // app's assets; the block's HTML goes into the body as it is.
                            webView.loadDataWithBaseURL("file:///android_asset/", "<HTML><HEAD><LINK href=\"webviewstyles.css\" type=\"text/css\" rel=\"stylesheet\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></HEAD><body>" + blockContent + "</body></HTML>", "text/html", "UTF-8", null);
                            break;
                        case PHOTO:
                            // The layout is added before sizing so it gets a real width in the
                            // layout pass that the listener below waits for.
                            final LinearLayout photoImageLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(
                                    R.layout.article_image, mContentBlockLayout, false);
                            mContentBlockLayout.addView(photoImageLayout);

                            final ImageView photoImage = photoImageLayout.findViewById(R.id.photo_image);
                            final int origHeight = block.getOriginalHeight();
                            final int origWidth = block.getOriginalWidth();

                            // Sizing needs the laid-out width of the block, which is only known
                            // after layout.
                            photoImageLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // Removed first so the listener runs only once, even
                                            // when its own changes cause a new layout.
                                            photoImageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            int parentWidth = photoImageLayout.getWidth();
                                            ViewGroup.LayoutParams layoutParams = photoImage.getLayoutParams();
                                            // Photos may be up to three times as tall as the block
                                            // is wide; see getResizedDimensions.
                                            Pair<Integer, Integer> imageDimens = getResizedDimensions(origWidth, origHeight, parentWidth, 3.0f);
                                            layoutParams.width = imageDimens.first;
                                            layoutParams.height = imageDimens.second;
                                            photoImage.setLayoutParams(layoutParams);

                                            // A zero width or height means there is nothing to
                                            // load or enlarge, so the image stays empty and the
                                            // problem is logged.
                                            if (imageDimens.first > 0 && imageDimens.second > 0) {
                                                final String photoUrl = ImgLoader.getBlockPhotoUrl(block);

                                                // Picasso resizes the image to the box just
                                                // computed, so the bitmap matches the view.
                                                Picasso.get().load(photoUrl).resize(layoutParams.width, layoutParams.height).into(photoImage);

                                                photoImage.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Intent intent = new Intent(getActivity(), ImageActivity.class);

                                                        // make transition
                                                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                                                makeSceneTransitionAnimation(getActivity(), photoImage, getString(R.string.transition_image_view));

                                                        intent.putExtra("IMAGE_URI_EXTRA", photoUrl);
                                                        intent.putExtra("IMAGE_BIG_URI_EXTRA", block.getLargeUrl());
                                                        intent.putExtra("IS_FEATURE_EXTRA", false);
                                                        // The displayed size is passed on with the image so
                                                        // ImageActivity gets the same dimensions.
                                                        intent.putExtra("IMAGE_WIDTH_EXTRA", imageDimens.first.intValue());
                                                        intent.putExtra("IMAGE_HEIGHT_EXTRA", imageDimens.second.intValue());
                                                        getActivity().startActivity(intent, options.toBundle());
                                                    }
                                                });
                                            } else {
                                                LogHelper.e(TAG, "Article id: " + mArticleId + " has an image with 0 dimens. " + ImgLoader.getBlockPhotoUrl(block));
                                            }
                                        }
                                    });

                            // Photo title
                            String photoTitle = block.getTitle();
                            if(photoTitle != null && !photoTitle.isEmpty())
                            {
                                TextView photoTitleView = photoImageLayout.findViewById(R.id.photo_title);
                                photoTitleView.setText(photoTitle);
                                photoTitleView.setVisibility(View.VISIBLE);
                            }

                            break;
                        case VIDEO:
                            FrameLayout videoPlaceholderLayout = (FrameLayout) getActivity().getLayoutInflater().inflate(
                                    R.layout.article_video_placeholder, mContentBlockLayout, false);
                            // The play icon is shown only once the poster has loaded, in the
                            // Callback's onSuccess.
                            final ImageView playIcon = videoPlaceholderLayout.findViewById(R.id.video_play_icon);
                            mContentBlockLayout.addView(videoPlaceholderLayout);

                            final ImageView poster = videoPlaceholderLayout.findViewById(R.id.video_placeholder);

                            final int videoOrigHeight = block.getOriginalHeight();
                            final int videoOrigWidth = block.getOriginalWidth();

                            videoPlaceholderLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            videoPlaceholderLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            int parentWidth = videoPlaceholderLayout.getWidth();
                                            ViewGroup.LayoutParams layoutParams = poster.getLayoutParams();
                                            // A ratio of 1.0 caps the poster's height at the block
                                            // width; for example, 1920×1080 in a 960 px block
                                            // becomes 960×540.
                                            Pair<Integer, Integer> imageDimens = getResizedDimensions(videoOrigWidth, videoOrigHeight, parentWidth, 1.0f);
                                            layoutParams.width = imageDimens.first;
                                            layoutParams.height = imageDimens.second;
                                            poster.setLayoutParams(layoutParams);

                                            // As with photos, a zero size skips loading and is
                                            // logged with the poster URL.
                                            if (imageDimens.first > 0 && imageDimens.second > 0) {
                                                Picasso.get().load(block.getPoster())
                                                        .resize(imageDimens.first, imageDimens.second)
                                                        .into(poster, new Callback() {
                                                            @Override
                                                            public void onSuccess() {
                                                                playIcon.setVisibility(View.VISIBLE);
                                                            }

                                                            @Override
                                                            public void onError(Exception e) {

                                                            }
                                                        });
                                            } else {
                                                LogHelper.e(TAG, "Article id: " + mArticleId + " has a video with 0 dimens. " + block.getPoster());
                                            }
                                        }
                                    });

                            // The listener is on the poster itself, so it works even when the
                            // poster is never sized or fails to load.
                            poster.setOnClickListener(v -> {
                                Intent intent = new Intent(getActivity(), VideoActivity.class);
                                // Downloaded articles play the block's download URL and online
                                // ones its stream, and the flag tells VideoActivity which one it
                                // received.
                                intent.putExtra(VideoActivity.ARG_URL, mIsDownloaded ? block.getDownload() : block.getStream());
                                intent.putExtra(VideoActivity.ARG_DOWNLOADED, mIsDownloaded);
                                getActivity().startActivity(intent);

                                Analytics.logEvent(Analytics.Event.VIDEO_VIEW,
                                        Analytics.createContentBundle(article));
                            });

                            break;
                        case PDF:
                            mIsPDF = true;
                            // Finishes the open request started in showOpenPDFDialog; the flag is
                            // cleared whether or not permission was granted, so a refusal does not
                            // prompt again on each pass.
                            if (mIsRequestingPDFPermission) {
                                if (Util.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    showOpenPDFDialog();
                                }
                                mIsRequestingPDFPermission = false;
                            }
                            // Stored before use, so a retry inside showOpenPDFDialog above still
                            // sees the block from the previous pass on its first run.
                            mPDFBlock = block;

                            // show pdf
                            File pdfFile = mPDFBlock.getPDFFile();
                            // A PDF already on disk is shown at once; otherwise FileCall fetches
                            // it and onSuccess(FileCall.SuccessEvent) shows it when the matching
                            // URL comes back.
                            if(pdfFile != null && pdfFile.exists())
                            {
                                showPDF(pdfFile);
                            }
                            else
                            {
                                mFileDownloadUrl = mPDFBlock.getDownload();
                                FileCall fileCall = new FileCall(mEventBridge, true);
                                fileCall.getFile(mFileDownloadUrl);
                            }
                            break;
                    }
                }
                // Only a list that was actually rendered is remembered, so the next pass compares
                // against what is on screen.
                mCurrentContentBlocks = blocks;
                // For a PDF article the progress bar stays up until showPDF or a file error hides
                // it.
                if (!mIsPDF) {
                    mScrollView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            // Set even for a blocked article, so the header is filled on the first pass only.
            mInitialLoadDone = true;
        }
    }

    /**
     * Animates the frame between collapsedHeight and its full content height while fading the
     * overlay, then leaves the frame in its final state.
     */
    private void animate(final View expandingView, final View fadeView, final TextView seeMoreLessTV, int collapsedHeight, final boolean expand) {
        // Measures at the current width with no height limit to get the full content height; for
        // example, a frame 800 px wide whose text needs 900 px gives fullHeight 900.
        expandingView.measure(View.MeasureSpec.makeMeasureSpec(expandingView.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int fullHeight = expandingView.getMeasuredHeight();

        // On expand it runs collapsedHeight to fullHeight, on collapse the reverse; each frame
        // writes the height into the layout params and requests a layout.
        final ValueAnimator expandCollapseAnimator = ValueAnimator.ofInt(
                expand ? collapsedHeight : fullHeight, expand ? fullHeight : collapsedHeight);
        expandCollapseAnimator.addUpdateListener(valueAnimator -> {
            expandingView.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
            expandingView.requestLayout();
        });

        // The fade runs 1 to 0 on expand and 0 to 1 on collapse, so the fade view is invisible
        // while the text is open.
        final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(
                expand ? 1.0f : 0.0f, expand ? 0.0f : 1.0f);
        alphaAnimator.addUpdateListener(valueAnimator -> {
            fadeView.setAlpha((float) valueAnimator.getAnimatedValue());
        });

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(EXPAND_COLLAPSE_ANIMATION_DURATION);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ViewGroup.LayoutParams layoutParams = expandingView.getLayoutParams();
                // After expanding, the height goes back to WRAP_CONTENT rather than the measured
                // number; the toggle listener reads that value to mean "expanded".
                if (expand) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    fadeView.setAlpha(0);
                    seeMoreLessTV.setText(R.string.article_see_less);
                } else {
                    layoutParams.height = collapsedHeight;
                    fadeView.setAlpha(1.0f);
                    seeMoreLessTV.setText(R.string.article_see_more);
                }
                expandingView.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        // Both animators run together for the same 300 ms set on the AnimatorSet.
        animatorSet.playTogether(expandCollapseAnimator, alphaAnimator);
        animatorSet.start();
    }

    /**
     * Shrinks an original size to fit the parent width and a height of parentWidth × maxRatio,
     * keeping the aspect ratio and never enlarging. For example, 1500×6000 in a 1000 px parent
     * with a ratio of 3: height ratio 6000/3000 = 2.0, width ratio 1.5, so both are divided by
     * 2.0, giving 750×3000.
     */
    private static Pair<Integer, Integer> getResizedDimensions(
            int origWidth, int origHeight, int parentWidth, float maxRatio) {
        // Each ratio is original size over allowed size; the casts truncate toward zero, so
        // results can come out one pixel under the exact value.
        float height = (float) origHeight / (int) (parentWidth * maxRatio);
        float width = (float) origWidth / parentWidth;

        // If neither ratio exceeds 1, the image already fits and its original size is returned
        // unchanged.
        if (height > 1 || width > 1) {
            if (height > width) {
                origWidth = (int) ((float) origWidth / height);
                origHeight = (int) ((float) origHeight / height);
            }
            else {
                origWidth = (int) ((float) origWidth / width);
                origHeight = (int) ((float) origHeight / width);
            }
        }

        // When the parent width is 0 and the original size is positive, both ratios are infinite
        // and the division gives 0×0, which callers treat as an unusable size.
        return new Pair<>(origWidth, origHeight);
    }

    /**
     * Only sets the flag; it takes effect on the next populateArticle call.
     */
    public void setDownloaded(boolean isDownloaded)
    {
        mIsDownloaded = isDownloaded;
    }

    /**
     * Recomputes sharing for the new id, but the view refreshes only on the next populateArticle
     * call.
     */
    public void setArticleId(long articleId)
    {
        mArticleId = articleId;
        mIsSharedWithMe = Content.isContentSharedWithMe(mArticleId);
    }

    /**
     * Compares by block id and position only, so edited contents under the same ids count as
     * unchanged. For example, ids [5, 7] against [5, 8] differ, and [5, 7] against [5, 7] do not.
     */
    private boolean contentListsDiffer(List<ContentBlock> oldBlocks, List<ContentBlock> newBlocks) {
        // A null list against a non-null one always counts as a change.
        if ((oldBlocks == null) != (newBlocks == null)) {
            return true;
        }

        if (oldBlocks.size() != newBlocks.size()) {
            return true;
        }

        // Same size: the lists differ at the first position whose ids are not equal.
        for (int i = 0; i < oldBlocks.size(); i++) {
            if (!oldBlocks.get(i).getId().equals(newBlocks.get(i).getId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts a full-size PDFView into the container and hides the scrolling article body.
     */
    private void showPDF(File pdfFile)
    {
        PDFView pdfView = new PDFView(App.sAppContext, null);
        pdfView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // Inserted as the first child so it draws beneath children added later, such as the
        // blocking overlay. It takes the place of one shown by an earlier pass.
        mContainer.removeView(mPDFView);
        mPDFView = pdfView;
        mContainer.addView(pdfView, 0);

        // The PDF replaces the scroll view entirely, so the header and other blocks are no longer
        // visible.
        mProgressBar.setVisibility(View.GONE);
        mScrollView.setVisibility(View.GONE);

        // Loads with the library's default settings.
        pdfView.fromFile(pdfFile).load();

        // The menu may not be prepared yet, in which case onPrepareOptionsMenu sets the item from
        // mIsPDF later.
        if(mPdfMenu != null)
            mPdfMenu.setVisible(true);
    }

    /**
     * Shows a notice when there is no network; the article still loads from stored data.
     */
    private void checkOnlineAccess()
    {
        if(!Util.isNetworkAvailable(App.sAppContext))
            Snackbar.make(mContainer, R.string.offline_message, Snackbar.LENGTH_LONG).show();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Otto Events
    ///////////////////////////////////////////////////////////////////////////

    @Subscribe
    public void onSuccess(FileCall.SuccessEvent event)
    {
        // Events for other URLs, or a success with no file, are ignored, since the file call may
        // serve other screens.
        if(event.mUrl != null && event.mUrl.equals(mFileDownloadUrl) && event.mFile != null)
        {
            showPDF(event.mFile);
            // Cleared so a repeated event for the same URL does not add another PDF view.
            mFileDownloadUrl = null;
        }
    }

    @Subscribe
    public void onError(FileCall.ErrorEvent event)
    {
        // Reacts to any file error without checking its URL: shows a toast, logs the article id
        // and hides the progress bar.
        Toast.makeText(App.sAppContext, R.string.generic_error, Toast.LENGTH_LONG).show();
        LogHelper.e(TAG, "Error when loading file for articleId: " + mArticleId);
        mProgressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onError(ArticleCall.ErrorEvent event)
    {

    }

    @Subscribe
    public void onSuccess(ArticleCall.SuccessEvent event)
    {
        LogHelper.d(TAG, "saw success");
        // Only a fetch for the article on screen triggers a reload; the reload runs the same
        // id-based path as onResume.
        if(event.mId == mArticleId)
        {
            populateArticle(mArticleId);
        }
    }

    @Subscribe
    public void onSuccess(SubscriptionCall.SuccessEvent event) {
        LogHelper.d(TAG, "saw success");
        User user = User.getSignedInUser();
        // Reloads when the user is now subscribed or the article is shared, which removes the
        // subscribe overlay on the next pass.
        if (user.hasValidSubscription() || mIsSharedWithMe) {
            populateArticle(mArticleId);
        }
    }

    @Subscribe
    public void onTimerFinished(ReadsUpdateCall.ReadUpdateTimer.TimerFinishedEvent event) {
        // Counts a read only for this article, and only while no blocking overlay is shown.
        if (event.getId() == mArticleId && mBlockingView == null) {
            // Increments the read count for this article.
            new ReadsUpdateCall().incrementReadCount(mArticleId);
        }
    }

    /**
     * Exposed to page JavaScript so a text block's WebView can report its own content height back
     * to Java.
     */
    private static class WebViewHeightMeasurer {
        // Name under which this object is exposed to the page's JavaScript
        private static final String TAG ="WebViewHeightMeasurer";
        /**
         * Script URL that calls processHeight on the object registered under TAG with the body's
         * offsetHeight in CSS pixels.
         */
        private static final String measuringUrl =
                "javascript:window." + TAG + ".processHeight(document.querySelector('body').offsetHeight);";

        @JavascriptInterface
        public void processHeight(String domHeight) {
            // JavaScript interface calls do not arrive on the main thread, so the result is posted
            // to the main looper before any view is touched.
            new Handler(Looper.getMainLooper()).post(
                    () -> onHeightMeasured(getPixelHeight(Float.parseFloat(domHeight))));
        }

        public void onHeightMeasured(int height) {
            // To be overridden if needed.
        }

        /**
         * Converts CSS pixels, treated as dp, to device pixels with the system display metrics;
         * for example, 250 at a density of 2.0 gives 500.
         */
        private int getPixelHeight(float dipHeight) {
            Resources r = Resources.getSystem();
            return Math.round(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    dipHeight,
                    r.getDisplayMetrics()));
        }
    }

}
