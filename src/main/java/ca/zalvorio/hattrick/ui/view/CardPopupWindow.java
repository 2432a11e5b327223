/*
 * Shows a modal popup over a card and animates it open: the card is copied to a rounded bitmap
 * that becomes the popup background, the popup scales up, and the favourite, download, share and
 * series icons move into a row across the card. The animations are built only after show() posts
 * to the popup view, because they read the icons' laid-out positions. Tapping download or
 * favourite moves that icon's entry animation out of mAnimations and puts a tap animation in
 * mAlternateAnimations. On dismiss the alternates play forward, the rest play in reverse, and
 * after the last one ends the modal closes and the changed card state is reapplied. Series and
 * share taps close the modal at once and open a dialog or activity.
 */
package ca.zalvorio.hattrick.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import ca.zalvorio.hattrick.App;
import ca.zalvorio.hattrick.R;
import ca.zalvorio.hattrick.api.SetFavouriteCall;
import ca.zalvorio.hattrick.data.abstracts.ContentAbstract;
import ca.zalvorio.hattrick.data.gen.User;
import ca.zalvorio.hattrick.library.EventBridge;
import ca.zalvorio.hattrick.ui.PremiumFeatureDialogFragment;
import ca.zalvorio.hattrick.ui.myseries.MySeriesSelectionDialogFragment;
import ca.zalvorio.hattrick.ui.share.ShareActivity;
import ca.zalvorio.hattrick.util.Analytics;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CardPopupWindow extends ModalPopupWindow {

    private View mCardPopup;
    private ImageView mSeriesIcon;
    private ImageView mShareIcon;
    private ImageView mDownloadIcon;
    private ImageView mFavouriteIcon;

    private ObjectAnimator mFavouriteAnimation;
    private ObjectAnimator mFavouriteTapAnimation;
    private ObjectAnimator mFavouriteOneIconAnimation;
    private ObjectAnimator mFavouriteTwoIconAnimation;
    private ObjectAnimator mDownloadAnimation;
    private ObjectAnimator mDownloadTapAnimation;

    /**
     * Set by a favourite tap and read once the dismiss animations end; if both flags are set, only
     * the favourite state is reapplied to the card.
     */
    private boolean mFavouriteChanged;
    private boolean mDownloadedChanged;

    private HatTrickCardViewAbstract mCard;
    private ContentAbstract mContent;

    /**
     * Entry animations: started forward in show() and reversed on dismiss, which returns the popup
     * and icons to their starting values.
     */
    private List<ObjectAnimator> mAnimations = new ArrayList<>();
    /**
     * Tap animations that replace removed entry animations; on dismiss they are started forward
     * instead of reversed.
     */
    private List<ObjectAnimator> mAlternateAnimations = new ArrayList<>();

    public CardPopupWindow(Context context, int decorView, HatTrickCardViewAbstract card, ContentAbstract content) {
        super(context, decorView);
        init(context, card, content);
    }

    private void init(Context context, final HatTrickCardViewAbstract card, ContentAbstract content) {
        mContent = content;
        mCard = card;

        // Touch interception stays disabled until DismissAnimationListener sees the last dismiss
        // animation end.
        card.setPopupWindow(CardPopupWindow.this);
        card.requestDisallowInterceptTouchEvent(true);

        Bitmap snapshot = createCardSnapshot(card, content);
        mCardPopup = View.inflate(context, R.layout.card_popup, null);
        mCardPopup.setBackground(new BitmapDrawable(App.sAppContext.getResources(), snapshot));

        setupCardPopupView(mCardPopup, card);
        addContentView(mCardPopup, card);
        setOnDismissOverrideListener(new OnDismissOverrideListener() {
            @Override
            public void onDismiss(ModalPopupWindow modalPopupWindow) {
                // The count covers both lists, so the listener calls dismissModal once, after
                // every animation started here has ended.
                DismissAnimationListener dismissAnimationListener = new DismissAnimationListener(card,
                        mAnimations.size() + mAlternateAnimations.size());
                for (ObjectAnimator animation : mAlternateAnimations) {
                    animation.addListener(dismissAnimationListener);
                    animation.start();
                }

                for (ObjectAnimator animation : mAnimations) {
                    animation.addListener(dismissAnimationListener);
                    animation.reverse();
                }
            }
        });
    }

    /**
     * Lays the icons out in a row centred on the card and at half the height of the card's image.
     * For example, with card width 400, iconSize 48, iconMargin 16 and share included: halfSize
     * 24, shareOffset 32, download x 144, favourite x 80, share x 208, series x 272. Download and
     * share then straddle the centre at 200. Without share, shareOffset is 0, download x is 176
     * (centred on 200), favourite 112 and series 240.
     */
    private void setupAnimations(View cardPopup, HatTrickCardViewAbstract card) {
        Resources res = App.sAppContext.getResources();

        int duration = res.getInteger(R.integer.card_popup_animation_duration);

        TypedValue tv = new TypedValue();
        res.getValue(R.dimen.card_popup_scale, tv, true);
        float scale = tv.getFloat();

        res.getValue(R.dimen.card_icon_scale, tv, true);
        float iconScale = tv.getFloat();

        float margin = res.getDimension(R.dimen.icon_margin);
        float iconMargin = res.getDimension(R.dimen.popup_icon_margin);
        float iconSize = res.getDimension(R.dimen.icon_size);

        // Despite its name, this is true when the content is not premium or the signed-in user has
        // a valid subscription; the share animation is added only if at least one team is also
        // stored.
        boolean notPremium = !mContent.getPremium() || User.getSignedInUser().hasValidSubscription();
        boolean hasTeam = App.mDaoSession.getTeamDao().count() > 0;
        boolean includeShare = notPremium && hasTeam;

        float halfSize = iconSize / 2.0f;
        float shareOffset = includeShare ? iconMargin / 2.0f + halfSize : 0.0f;

        int cardCenterX = card.getMeasuredWidth() / 2;
        int iconCenterY = card.getImageView().getBottom() / 2;
        float downloadCoordsX = cardCenterX - shareOffset - halfSize;
        float downloadCoordsY = iconCenterY - halfSize;

        float favouriteCoordsX = downloadCoordsX - iconSize - iconMargin;
        float favouriteCoordsY = iconCenterY - halfSize;

        float shareCoordsX = downloadCoordsX + iconSize + iconMargin;
        float shareCoordsY = iconCenterY - halfSize;

        float seriesCoordsX;

        if (includeShare) {
            seriesCoordsX = shareCoordsX + iconSize + iconMargin;
        } else {
            seriesCoordsX = downloadCoordsX + iconSize + iconMargin;
        }

        float seriesCoordsY = iconCenterY - halfSize;


        ObjectAnimator seriesAnimation = createIconAnimation(mSeriesIcon, duration, seriesCoordsX, seriesCoordsY);
        ObjectAnimator shareAnimation = createIconAnimation(mShareIcon, duration, shareCoordsX, shareCoordsY);
        mDownloadAnimation = createIconAnimation(mDownloadIcon, duration, downloadCoordsX, downloadCoordsY);
        // Tap animations shrink an icon to iconScale at its current laid-out position. The icon
        // fades to 0 if its state was already set when the popup opened, so un-setting it hides
        // the icon.
        mDownloadTapAnimation = createIconTapAnimation(mDownloadIcon, duration, mDownloadIcon.getX(), mDownloadIcon.getY(), card.isDownloaded(), iconScale);
        mFavouriteAnimation = createIconAnimation(mFavouriteIcon, duration, favouriteCoordsX, favouriteCoordsY);
        mFavouriteTapAnimation = createIconTapAnimation(mFavouriteIcon, duration, mFavouriteIcon.getX(), mFavouriteIcon.getY(), card.isFavourite(), iconScale);
        // One-icon target: the favourite icon takes the download icon's x, used when a download is
        // removed while the content is a favourite.
        mFavouriteOneIconAnimation = createIconTapAnimation(mFavouriteIcon, duration, mDownloadIcon.getX(), mFavouriteIcon.getY(), false, iconScale);

        // A scaled icon is narrower by width*(1-iconScale), with half of that on each side, plus
        // half the margin truncated to int. For example, width 48, iconScale 0.5 and margin 10
        // give 12+5 = 17. The two-icon target is then downloadX - 31, which puts the favourite
        // just left of the download icon.
        float marginOffset = mDownloadIcon.getMeasuredWidth() * (1 - iconScale) / 2.0f + (int) (margin / 2.0f);
        mFavouriteTwoIconAnimation = createIconTapAnimation(mFavouriteIcon, duration, mDownloadIcon.getX() - (mDownloadIcon.getMeasuredWidth() - marginOffset) , mFavouriteIcon.getY(), false, iconScale);

        // The popup itself grows to card_popup_scale; it is first in mAnimations, so its reverse
        // shrinks the card back on dismiss.
        final ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(cardPopup,
                PropertyValuesHolder.ofFloat("scaleX", scale),
                PropertyValuesHolder.ofFloat("scaleY", scale));

        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setDuration(duration);

        mAnimations.add(anim);
        mAnimations.add(mFavouriteAnimation);
        mAnimations.add(mDownloadAnimation);
        if (includeShare) {
            mAnimations.add(shareAnimation);
        }
        mAnimations.add(seriesAnimation);
    }

    /**
     * Only end values are given, so each animation starts from the icon's current alpha, position
     * and scale. Reversing it returns the icon to those starting values.
     */
    private ObjectAnimator createIconAnimation(ImageView iconView, int duration, float coordsX, float coordsY) {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                PropertyValuesHolder.ofFloat("alpha", 1.0f),
                PropertyValuesHolder.ofFloat("x", coordsX),
                PropertyValuesHolder.ofFloat("y", coordsY),
                PropertyValuesHolder.ofFloat("scaleX", 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f));

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);

        return animator;
    }

    private ObjectAnimator createIconTapAnimation(ImageView iconView, int duration, float coordsX, float coordsY, boolean selected, float iconScale) {
        final ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(iconView,
                PropertyValuesHolder.ofFloat("alpha", selected ? 0.0f : 1.0f),
                PropertyValuesHolder.ofFloat("x", coordsX),
                PropertyValuesHolder.ofFloat("y", coordsY),
                PropertyValuesHolder.ofFloat("scaleX", iconScale),
                PropertyValuesHolder.ofFloat("scaleY", iconScale));

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);

        return animator;
    }

    /**
     * Favourite and download are turned off only while the card is drawn, so their markers are
     * left out of the snapshot; both are then restored. The copy is masked to a rounded rectangle
     * through a clamped BitmapShader, with the corner radius rounded up to a whole pixel. The
     * intermediate bitmap is recycled and only the rounded one is returned. The card must be
     * measured, because Bitmap.createBitmap throws on a zero width or height.
     */
    private Bitmap createCardSnapshot(HatTrickCardViewAbstract card, ContentAbstract content) {
        final boolean favourite = card.isFavourite();
        final boolean download  = card.isDownloaded();

        card.setFavourite(false);
        card.setDownload(false);

        Bitmap bitmap = Bitmap.createBitmap(card.getMeasuredWidth(), card.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bitmap));

        card.setFavourite(favourite);
        card.setDownload(download);

        Bitmap roundedCorner = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(roundedCorner);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        int cornerRadius = (int) Math.ceil(App.sAppContext.getResources().getDimension(R.dimen.card_corner_radius));

        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

        bitmap.recycle();
        return roundedCorner;
    }

    private void setupCardPopupView(View cardPopup, HatTrickCardViewAbstract card) {
        // The popup takes the card's measured size, so the snapshot background fills it at 1:1
        // before scaling.
        cardPopup.setLayoutParams(new RelativeLayout.LayoutParams(card.getMeasuredWidth(), card.getMeasuredHeight()));

        mSeriesIcon = cardPopup.findViewById(R.id.card_popup_myseries_icon);
        mShareIcon = cardPopup.findViewById(R.id.card_popup_share_icon);
        mDownloadIcon = cardPopup.findViewById(R.id.card_popup_download_icon);
        mFavouriteIcon = cardPopup.findViewById(R.id.card_popup_favorite_icon);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFavouriteIcon.getLayoutParams();

        // The favourite icon sits left of the download icon only when both are set; otherwise it
        // is pinned to the right edge.
        if (card.isDownloaded() && card.isFavourite()) {
            params.addRule(RelativeLayout.LEFT_OF, R.id.card_popup_download_icon);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }

        mFavouriteIcon.setLayoutParams(params);

        Util.trimIconViewRight(mSeriesIcon);
        Util.trimIconViewRight(mShareIcon);
        Util.trimIconViewRight(mDownloadIcon);
        Util.trimIconViewRight(mFavouriteIcon);

        // Icons for unset states start transparent, so at open only the markers already on the
        // card are seen; the entry animations raise every icon to full alpha.
        mDownloadIcon.setAlpha(card.isDownloaded() ? 1.0f : 0.0f);
        mFavouriteIcon.setAlpha(card.isFavourite() ? 1.0f : 0.0f);

        updateFavouriteIcon(card.isFavourite());
        updateDownloadIcon(card.isDownloaded());

        mSeriesIcon.setOnClickListener(new MySeriesClickListener());
        mShareIcon.setOnClickListener(new ShareClickListener());
        mDownloadIcon.setOnClickListener(new DownloadClickListener());
        mFavouriteIcon.setOnClickListener(new FavouriteClickListener());
    }

    private void updateFavouriteIcon(boolean selected) {
        mFavouriteIcon.setBackgroundResource(selected ? R.drawable.card_icon_background : R.drawable.card_icon_background_unselected);
        mFavouriteIcon.setImageResource(selected ? R.drawable.icon_favourite_active_white : R.drawable.icon_favourite_inactive_white);
    }

    private void updateDownloadIcon(boolean selected) {
        mDownloadIcon.setBackgroundResource(selected ? R.drawable.card_icon_background : R.drawable.card_icon_background_unselected);
        mDownloadIcon.setImageResource(selected ? R.drawable.icon_download_active_white : R.drawable.icon_download_inactive_white);
    }

    /**
     * Setup is posted to the popup view, so the icon positions and widths read in setupAnimations
     * come after super.show has attached the view.
     */
    @Override
    public void show(View parent) {
        super.show(parent);
        mCardPopup.post(new Runnable() {
            @Override
            public void run() {
                setupAnimations(mCardPopup, mCard);
                for (ObjectAnimator animation : mAnimations) {
                    animation.start();
                }
            }
        });
    }

    /**
     * Counts down the dismiss animations and finishes the dismissal when the count reaches zero.
     */
    private class DismissAnimationListener implements Animator.AnimatorListener {

        private int mAnimationCount;
        private HatTrickCardViewAbstract mCard;

        public DismissAnimationListener(HatTrickCardViewAbstract card, int count) {
        mCard = card;
        mAnimationCount = count;
        }

        @Override
        public void onAnimationStart(Animator animation) {}
        @Override
        public void onAnimationCancel(Animator animation) {}
        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimationCount--;
            if (mAnimationCount ==0) {
                mCard.requestDisallowInterceptTouchEvent(false);
                dismissModal();
                if (mFavouriteChanged) {
                    // The card re-reads its own state and reapplies it, with true as the second
                    // argument, after the popup is gone.
                    mCard.setFavourite(mCard.isFavourite(), true);
                } else if (mDownloadedChanged) {
                    mCard.setDownload(mCard.isDownloaded(), true);
                }
            }
        }
    }

    /**
     * Closes the modal straight away with dismissModal, which skips the reverse animations.
     * Subscribers then get the series selection dialog for this content; others get the premium
     * dialog. Nothing opens unless the view's context is an AppCompatActivity.
     */
    private class MySeriesClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissModal();
            if (v.getContext() instanceof AppCompatActivity) {
                final AppCompatActivity activity = (AppCompatActivity) v.getContext();
                if(User.getSignedInUser().hasValidSubscription()) {
                    MySeriesSelectionDialogFragment mySeriesSelectionDialogFragment = MySeriesSelectionDialogFragment.newInstance(mContent.getId());
                    mySeriesSelectionDialogFragment.show(activity.getSupportFragmentManager(), mySeriesSelectionDialogFragment.getClass().getName());
                } else {
                    PremiumFeatureDialogFragment.show(activity.getSupportFragmentManager());
                }
            }
        }
    }

    /**
     * Closes the modal at once and opens ShareActivity with the content id, but only when the
     * view's context is an AppCompatActivity.
     */
    private class ShareClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            dismissModal();
            if (v.getContext() instanceof AppCompatActivity) {
                final AppCompatActivity activity = (AppCompatActivity) v.getContext();
                final Intent intent = new Intent(activity, ShareActivity.class);
                intent.putExtra(ShareActivity.EXTRA_CONTENT_ID, mContent.getId());
                activity.startActivity(intent);
            }
        }
    }

    private class DownloadClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Removing a download asks for confirmation first; starting one happens at once. The
            // choice follows the content's flag, not the card's.
            if(mContent.getDownloaded()) {
                deleteDownload(v.getContext());
            } else {
                toggleDownload();
            }
        }

        private void deleteDownload(Context context) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.remove_download_confirm_title);
            builder.setMessage(R.string.remove_download_confirm_message);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    toggleDownload();
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }

        /**
         * On dismiss, the download icon shrinks back at its laid-out spot instead of reversing its
         * move. If the content is a favourite, the favourite icon is swapped too. A new download
         * puts it left of the download icon; a removed download moves it into the download icon's
         * slot.
         */
        private void toggleDownload() {
            mDownloadedChanged = true;
            final boolean selected = !mContent.getDownloaded();
            mAnimations.remove(mDownloadAnimation);
            mAlternateAnimations.add(mDownloadTapAnimation);
            if(selected && mContent.getFavourite()) {
                mAnimations.remove(mFavouriteAnimation);
                mAlternateAnimations.add(mFavouriteTwoIconAnimation);
            } else if(!selected && mContent.getFavourite()) {
                mAnimations.remove(mFavouriteAnimation);
                mAlternateAnimations.add(mFavouriteOneIconAnimation);
            }

            updateDownloadIcon(selected);
            mCard.setDownload(selected);
            // Only a new download is logged to analytics before the service is asked to download;
            // a removal just asks the service to delete.
            if (selected) {
                final Bundle bundle = Analytics.createContentBundle(mContent);
                bundle.putString(Analytics.Param.SOURCE, Analytics.SourceValues.CARD);

                Analytics.logEvent(Analytics.Event.CONTENT_DOWNLOAD, bundle);
                DownloadService.download(mContent.getId());
            } else {
                DownloadService.delete(mContent.getId());
            }
            // dismiss() runs the override listener set in init, which plays the animations chosen
            // above.
            dismiss();
        }
    }

    private class FavouriteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mFavouriteChanged = true;
            // The two-icon target is used only when favouriting downloaded content. Otherwise the
            // icon shrinks at its own spot and fades out if the content was a favourite.
            final boolean selected = !mContent.getFavourite();
            mAnimations.remove(mFavouriteAnimation);
            mAlternateAnimations.add(selected && mContent.getDownloaded() ? mFavouriteTwoIconAnimation : mFavouriteTapAnimation);

            updateFavouriteIcon(selected);
            mCard.setFavourite(selected);

            if (selected) {
                final Bundle bundle = Analytics.createContentBundle(mContent);
                bundle.putString(Analytics.Param.SOURCE, Analytics.SourceValues.CARD);

                Analytics.logEvent(Analytics.Event.CONTENT_FAVORITE, bundle);
            }

            // The card gets the content id as its favourite request id before the call is made,
            // and the call reports through an EventBridge built around that card.
            mCard.setFavouriteRequestId(mContent.getId());
            final SetFavouriteCall call = new SetFavouriteCall(new EventBridge(mCard));
            call.setFavourite(mContent.getId(), selected);
            dismiss();
        }
    }
}
