/*
 * Builds an app-promotion ad card from an AdOrder and can arrange the same child views in several
 * layouts. The constructor copies the order's text, counts and click type into fields and creates
 * the name, icon, title and developer-info views, plus the rating bar and count text for
 * download-type ads. None of these views are added to the card there. onStateChanged adds them
 * later: event 8 builds the tall centred layout in reward mode, and event 4 picks a layout from
 * the card state's ordinal, after which a configured animation plays. onVisibilityChanged stores
 * the flag that decides whether the reward layout shows a "load more" link, and onClick turns taps
 * into either a load-more request on the host activity or a ClickEvent sent to the host.
 */
package com.norvabex.sspsdk.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.widget.rating.StarRatingBar;
import com.norvabex.sspsdk.component.button.DownloadButtonView;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;
import com.norvabex.sspsdk.component.webview.ApkFileUtils;
import com.norvabex.sspsdk.component.webview.WebTextViewFactory;
import com.norvabex.sspsdk.constant.AdType;
import com.norvabex.sspsdk.constant.CardState;
import com.norvabex.sspsdk.constant.ClickArea;
import com.norvabex.sspsdk.core.download.DownloadClickListener;
import com.norvabex.sspsdk.core.ad.AdOrder;
import com.norvabex.sspsdk.core.event.ClickEvent;
import com.norvabex.sspsdk.util.DataUtils;
import com.norvabex.sspsdk.util.ViewUtils;
import com.norvabex.sspsdk.ssp.activity.QyTrueViewActivity;

/**
 * The constructor needs an AdOrder and an AdViewState, so this view can only be built in code and
 * cannot be inflated from XML; the lint suppression covers that.
 */
@SuppressLint("ViewConstructor")
public class AppCardView extends BaseCardView {
    
    /**
     * Child views created by the init methods. They are not attached until a layout in
     * onStateChanged or layoutContent adds them with its own LayoutParams.
     */
    private TextView nameText;
    private TextView titleText;
    private QYNiceImageView iconView;

    /**
     * Null unless the order has app info. Most layouts test it to decide whether the button or
     * link is anchored above this view or to the card's bottom edge.
     */
    private TextView developerInfoView;
    /**
     * Created only when directDownload is true, like downloadCountsText below; every layout branch
     * that touches either view checks directDownload first.
     */
    private StarRatingBar ratingBar;
    private TextView downloadCountsText;

    
    /**
     * Built lazily the first time the reward layout shows it and reused on later reward layouts,
     * so its listener and expanded touch area are set up only once.
     */
    private TextView loadMoreText;

    /**
     * Written only by onVisibilityChanged and read only by layoutContent. The load-more link
     * appears only when this is true and the layout is built with inReward set.
     */
    private boolean rewardAvailable;

    /**
     * Copied from the order once at construction. Each layout re-truncates or reformats these
     * values itself rather than reading the order again.
     */
    private final String buttonText;
    private final String title;
    private final String downloadCount;
    private final int ratingCount;
    private final float score;

    private final String downloadUrl;
    private final String apkName;

    /**
     * The order's click type. directDownload groups DEEPLINK and DIRECT_DOWNLOAD together and
     * controls whether the rating row exists, while the button label logic checks for
     * DIRECT_DOWNLOAD alone.
     */
    private final AdType downloadType;
    private final boolean directDownload;

    /**
     * Null until setActionListener runs. onClick casts it to CardHostView.CardHostListener, so a
     * click that arrives before it is set, or with any other listener type, fails.
     */
    private ActionListener listener;

    @SuppressLint("ClickableViewAccessibility")
    public AppCardView(@NonNull Context context, AdOrder adOrder, AdViewState state) {
        // Reads every value the layouts need up front. Later layouts use only these fields and the
        // views, never the AdOrder.
        super(context, state);
        title = adOrder.getCreativeObject().optString("title");
        // The displayed download count is DataUtils.formatCount applied to the order's random
        // seed, not a value read from the creative.
        downloadCount = DataUtils.formatCount(adOrder.getRandomSeed());
        ratingCount = adOrder.getRandomAmount();
        score = adOrder.getRandomScore();
        apkName = adOrder.getCreativeObject().optString("apkName");
        downloadUrl = adOrder.getClickThroughUrl();
        downloadType = adOrder.getClickType();
        // For example, a DEEPLINK order sets this to true, so the card gets stars and a
        // download-count line even though it is not a plain download.
        directDownload = downloadType == AdType.DEEPLINK
            || downloadType == AdType.DIRECT_DOWNLOAD;
        buttonText = adOrder.getButtonTitle();
        // The id matters because other views constrain to R.id.qy_card_app_developer_info, and
        // onClick uses findViewById with that id to pick the click area.
        if (adOrder.hasAppInfo()) {
            developerInfoView = WebTextViewFactory.create(context, adOrder.getAppInfo());
            developerInfoView.setId(R.id.qy_card_app_developer_info);
        }

        // The views are only constructed here. Until onStateChanged adds them, the card has no
        // children.
        initNameText(adOrder.getAppName());
        initIconView(adOrder.getAppIcon());
        initTitleText();
        // Skipping these for non-download ads leaves ratingBar and downloadCountsText null, so
        // every later use has to stay behind the same directDownload check.
        if (directDownload) {
            initRatingBar();
            initDownloadCountsText();
        }

        // Taps on any part of the card that does not have its own listener reach onClick as a
        // GRAPHIC click.
        setOnClickListener(this);
    }


    /**
     * Builds the single-line count label. Its text and colour are set later by whichever layout
     * shows it, because the wording differs between the download-count and rating-count variants.
     */
    private void initDownloadCountsText() {
        downloadCountsText = new TextView(context);
        downloadCountsText.setId(R.id.qy_card_download_counts_text);
        downloadCountsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        downloadCountsText.setSingleLine();
        downloadCountsText.setGravity(Gravity.CENTER);
        // The label is GONE when ApkFileUtils.isEmpty reports the count string as empty.
        // Constraints in a chain then treat it as collapsed.
        downloadCountsText.setVisibility(
            ApkFileUtils.isEmpty(String.valueOf(downloadCount)) ? GONE : VISIBLE);
    }

    /**
     * Builds a read-only five-star indicator that ignores touches, so taps on it fall through to
     * the card's own click handling.
     */
    private void initRatingBar() {
        ratingBar = new StarRatingBar(context, null);
        ratingBar.setId(R.id.qy_card_score_stars_bar);
        // Only an exact score of 5 shows five full stars; any other score is shown as 4.5. For
        // example, scores of 4.8 and 3.0 both display 4.5 stars.
        ratingBar.setRating(score != 5 ? 4.5f : 5);
        ratingBar.setNumStars(5);
        ratingBar.setIsIndicator(true);
        ratingBar.setVisibility(View.VISIBLE);
        ratingBar.setClickable(false);

        // Both entries use an empty state set, which matches every state. ColorStateList returns
        // the first matching colour, so the star colour is what the tint resolves to.
        final int[][] states = new int[][] { new int[] {}, new int[] {},};
        final int[] colors = new int[] {
            getResources().getColor(R.color.qy_trueview_star_color),
            getResources().getColor(R.color.qy_trueview_star_bg_color), };
        ratingBar.setProgressTintList(new ColorStateList(states, colors));
    }

    /**
     * Creates the title view with the shared id that other views anchor to. Each layout sets its
     * own text, line count and size on it later.
     */
    private void initTitleText() {
        titleText = new TextView(getContext());
        titleText.setId(R.id.qy_card_title_text);
        // Text is set here only for titles longer than 10 characters, cut to the first 10. For
        // example, a 15-character title shows its first 10 characters, while a 6-character title
        // gets no text until a layout sets it.
        if (title.length() > 10) {
            titleText.setText(title.substring(0, 10));
        }
        titleText.setTextColor(
            ContextCompat.getColor(getContext(), R.color.qy_trueview_title_color));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 12));
        titleText.setSingleLine();
        // Visibility depends on the full title, not on the truncated text, so a non-empty short
        // title stays VISIBLE even though no text is set yet.
        titleText.setVisibility(ApkFileUtils.isEmpty(title) ? GONE : VISIBLE);
    }

    /**
     * Requires a non-null app name, because its length is read before anything else. Names longer
     * than 8 characters are cut; for example, a 12-character name keeps its first 8.
     */
    private void initNameText(String name) {
        nameText = new TextView(context);
        nameText.setId(R.id.qy_card_name_text);
        if (name.length() > 8) {
            name = name.substring(0, 8);
        }
        nameText.setText(name);
        nameText.setTextColor(Color.BLACK);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 16));
        // Fake bold draws a bolder stroke on the current typeface, so no bold font variant has to
        // be loaded.
        nameText.getPaint().setFakeBoldText(true);
        nameText.setSingleLine();
        // This is checked after truncation, so only an empty name hides the view. The layouts then
        // use goneLeftMargin values to keep the neighbouring text aligned.
        nameText.setVisibility(ApkFileUtils.isEmpty(name) ? GONE : VISIBLE);
    }


    /**
     * Each call builds a new DownloadButtonView and replaces the downloadButton field. It must
     * therefore run inside each layout before that layout adds the button, and the sizes passed in
     * are dp values turned into pixels here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initDownloadButton(float buttonWidthDp, float buttonHeightDp, float buttonTextSizeSp) {
        downloadButton = new DownloadButtonView(getContext());
        downloadButton.setId(R.id.qy_card_download_btn);
        downloadButton.setWidth(ViewUtils.dp2px(getContext(), buttonWidthDp));
        downloadButton.setHeight(ViewUtils.dp2px(getContext(), buttonHeightDp));
        downloadButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonTextSizeSp);
        downloadButton.setCornerRadius(ViewUtils.dp2px(getContext(), 4));
        // The ad's own button title is used unless the ad is DIRECT_DOWNLOAD and has developer
        // info. In that case a fixed literal label is shown and a DownloadClickListener bound to
        // the download URL and APK name handles the download itself.
        if (downloadType != AdType.DIRECT_DOWNLOAD || developerInfoView == null) {
            downloadButton.setButtonText(buttonText);
        } else {
            downloadButton.setButtonText("立即下载");
            DownloadClickListener downloadListener = new DownloadClickListener(downloadButton, null);
            downloadListener.setDownloadInfo(downloadUrl, apkName);
            downloadButton.setDownloadListener(downloadListener);
        }

        // The button's clicks also go through onClick, which tells it apart from the rest of the
        // card by reference to pick the BUTTON or DIRECT_ACTION_BTN area.
        downloadButton.setOnClickListener(this);
        downloadButton.setButtonColor(
            ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
        downloadButton.setDownloadingColor(
            ContextCompat.getColor(getContext(), R.color.qy_trueview_downloading_btn_color));
    }

    /**
     * The icon gets its own click listener, so taps on it reach onClick as a GRAPHIC click like
     * the rest of the card.
     */
    private void initIconView(String icon) {
        iconView = new QYNiceImageView(context);
        iconView.setId(R.id.qy_card_icon_img);
        iconView.setImageUrl(icon);
        iconView.setOnClickListener(this);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ViewUtils.setRoundCorner(iconView, ViewUtils.dp2px(context, 12));
        // The 0.5 dp inset keeps the image inside the border drawable set as the background, so
        // the border stays visible as a thin outline around the rounded image.
        iconView
            .setPadding(ViewUtils.dp2px(context, 0.5f), ViewUtils.dp2px(context, 0.5f),
                ViewUtils.dp2px(context, 0.5f), ViewUtils.dp2px(context, 0.5f));
        iconView.setBackgroundDrawable(
            ContextCompat.getDrawable(context, R.drawable.qy_trueview_appicon_border));
    }

    /**
     * Builds the tall centred layout from top to bottom: icon, name, title, the optional stars and
     * count, button, the optional load-more link, and the optional developer info. Each view is
     * tied to the bottom of the one above and the top of the one below, which forms a single
     * vertical chain across the card.
     */
    private void layoutContent(boolean inReward) {
        final ConstraintSet constraintSet = new ConstraintSet();

        // The icon is the head of the chain, so the CHAIN_SPREAD style set on it spreads the whole
        // column evenly across the card's height.
        ConstraintLayout.LayoutParams imageLayoutParams = new ConstraintLayout.LayoutParams(
            ViewUtils.dp2px(context, 100), ViewUtils.dp2px(context, 100));
        imageLayoutParams.topToTop = LayoutParams.PARENT_ID;
        imageLayoutParams.bottomToTop = R.id.qy_card_name_text;
        imageLayoutParams.leftToLeft = LayoutParams.PARENT_ID;
        imageLayoutParams.rightToRight = LayoutParams.PARENT_ID;
        imageLayoutParams.verticalChainStyle = LayoutParams.CHAIN_SPREAD;
        addView(iconView, imageLayoutParams);

        // This layout overrides the 16 dp scaled size set at creation with a fixed 26 dp, so the
        // name does not follow the text scaling helper here.
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
        nameText.getPaint().setFakeBoldText(true);
        nameText.setTextColor(Color.BLACK);
        ConstraintLayout.LayoutParams textParams = new ConstraintLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.leftToLeft = LayoutParams.PARENT_ID;
        textParams.rightToRight = LayoutParams.PARENT_ID;
        textParams.topToBottom = R.id.qy_card_icon_img;
        textParams.bottomToTop = R.id.qy_card_title_text;
        addView(nameText, textParams);

        // The full title replaces any 10-character truncation from initTitleText, wrapped to at
        // most two centred lines across the zero-width (match-constraint) span between the parent
        // edges.
        titleText.setText(title);
        titleText.setSingleLine(false);
        titleText.setMaxLines(2);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        ConstraintLayout.LayoutParams titleTextParams = new ConstraintLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextParams.leftToLeft = LayoutParams.PARENT_ID;
        titleTextParams.rightToRight = LayoutParams.PARENT_ID;
        titleTextParams.topToBottom = R.id.qy_card_name_text;
        // Without the rating row the title chains straight to the button. This keeps the chain
        // unbroken when ratingBar and downloadCountsText were never created.
        titleTextParams.bottomToTop = directDownload
            ? R.id.qy_card_score_stars_bar : R.id.qy_card_download_btn;
        addView(titleText, titleTextParams);

        if (directDownload) {
            ratingBar.setMinimumWidth(ViewUtils.dp2px(context, 24.0f));
            ratingBar.setStarSpacing(ViewUtils.dp2px(context, 10.0f));
            // The width of 0 with both side constraints and the 58 dp side margins makes the bar
            // fill the space between the margins, capped at 160 dp by matchConstraintMaxWidth.
            ConstraintLayout.LayoutParams ratingBarParams = new ConstraintLayout.LayoutParams(
                0, ViewUtils.dp2px(context, 24.0f));
            ratingBarParams.matchConstraintMaxWidth = ViewUtils.dp2px(context, 160.0f);
            ratingBarParams.setMargins(ViewUtils.dp2px(context, 58f), 0, ViewUtils.dp2px(context, 58f), 0);
            ratingBarParams.leftToLeft = LayoutParams.PARENT_ID;
            ratingBarParams.rightToRight = LayoutParams.PARENT_ID;
            ratingBarParams.topToBottom = R.id.qy_card_title_text;
            ratingBarParams.bottomToTop = R.id.qy_card_download_counts_text;
            addView(ratingBar, ratingBarParams);

            downloadCountsText.setText(downloadCount + "人已下载");
            downloadCountsText.setTextColor(Color.GRAY);
            ConstraintLayout.LayoutParams downloadCountsParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewUtils.dp2px(context, 18.0f));
            downloadCountsParams.leftToLeft = LayoutParams.PARENT_ID;
            downloadCountsParams.rightToRight = LayoutParams.PARENT_ID;
            downloadCountsParams.topToBottom = R.id.qy_card_score_stars_bar;
            downloadCountsParams.bottomToTop = R.id.qy_card_download_btn;
            addView(downloadCountsText, downloadCountsParams);
        }

        // The button is created before its params reference its id. Any earlier button instance is
        // dropped from the field, and this new one is the view added below.
        initDownloadButton(260, 50, 25);
        ConstraintLayout.LayoutParams btnParams = new ConstraintLayout.LayoutParams(
            ViewUtils.dp2px(context, 260), ViewUtils.dp2px(context, 50));
        btnParams.leftToLeft = LayoutParams.PARENT_ID;
        btnParams.rightToRight = LayoutParams.PARENT_ID;
        // The button's top follows the last row above it: the count text for download-type ads,
        // otherwise the title.
        btnParams.topToBottom = directDownload
            ? R.id.qy_card_download_counts_text : R.id.qy_card_title_text;
        // The bottom anchor picks the next view down in the chain. That is the load-more link when
        // the reward layout is shown with rewardAvailable, otherwise the developer info, or the
        // parent's bottom when there is none.
        if (inReward && rewardAvailable) {
            btnParams.bottomToTop = R.id.qy_card_load_more;
        } else {
            if (developerInfoView == null) {
                btnParams.bottomToBottom = LayoutParams.PARENT_ID;
            } else {
                btnParams.bottomToTop = R.id.qy_card_app_developer_info;
            }
        }
        addView(downloadButton, btnParams);

        // The same condition as above decides whether the link is added at all, so the button's
        // bottomToTop never points at a view that is absent.
        if (inReward && rewardAvailable) {
            if (loadMoreText == null) {
                loadMoreText = new TextView(getContext());
                loadMoreText.setId(R.id.qy_card_load_more);
                loadMoreText.setText("再看一个获取更多奖励 >");
                loadMoreText.setTextColor(ContextCompat.getColor(getContext(), R.color.qy_trueview_dw_btn_color));
                loadMoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 16));
                loadMoreText.setOnClickListener(this);
                // expandTouchArea is called with 60 and 20 for the horizontal and vertical sides,
                // which makes the small link easier to tap than its text bounds alone.
                ViewUtils.expandTouchArea(loadMoreText, 60, 20, 60, 20);
            }
            ConstraintLayout.LayoutParams loadMoreParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loadMoreParams.leftToLeft = LayoutParams.PARENT_ID;
            loadMoreParams.rightToRight = LayoutParams.PARENT_ID;
            loadMoreParams.topToBottom = R.id.qy_card_download_btn;
            if (developerInfoView != null) {
                loadMoreParams.bottomToTop = R.id.qy_card_app_developer_info;
            } else {
                loadMoreParams.bottomToBottom = LayoutParams.PARENT_ID;
            }
            addView(loadMoreText, loadMoreParams);
        }

        if (developerInfoView != null) {
            // In this layout the developer text is tinted through ViewUtils.applyTextColor with
            // the black 30 percent alpha colour, because the tall card has a light background.
            ViewUtils.applyTextColor(developerInfoView, getResources().getColor(R.color.qy_text_color_black_30alpha));
            ConstraintLayout.LayoutParams developParams = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            developParams.leftMargin = developParams.rightMargin = ViewUtils.dp2px(context, 7f);
            developParams.leftToLeft = LayoutParams.PARENT_ID;
            developParams.rightToRight = LayoutParams.PARENT_ID;
            // The developer info closes the chain under whichever view sits just above it, the
            // load-more link or the button, and is pinned to the parent's bottom.
            developParams.topToBottom = (inReward && rewardAvailable) ? R.id.qy_card_load_more : R.id.qy_card_download_btn;
            developParams.bottomToBottom = LayoutParams.PARENT_ID;
            addView(developerInfoView, developParams);
        }

        constraintSet.applyTo(this);
    }


    /**
     * Handles two events. Event 8 clears the card and builds the reward layout with the reward
     * animation, then returns early. Event 4 adds views for the layout chosen by the state's
     * ordinal and then plays the state animation. Other events are ignored.
     */
    @Override
    public void onStateChanged(int event, CardState cardState) {
        switch (event) {
            // removeAllViews runs first because layoutContent adds the same child instances again,
            // and a view can have only one parent.
            case 8:
                removeAllViews();
                layoutContent(true);
                playDownloadAnimation(cardConfig.getRewardAnimation());
                // Returning here skips the state animation at the end of event 4, so only the
                // reward animation plays.
                return;

            case 4:
                // the card style is chosen by the state's ordinal
                switch (cardState.ordinal()) {
                    // Compact row: a 59 dp icon on the left, name and title stacked between it and
                    // a small button on the right, and the developer info spanning the bottom when
                    // it exists.
                    case 0:
                        Constraints.LayoutParams iconParams =
                            new Constraints.LayoutParams(ViewUtils.dp2px(context, 59),
                                ViewUtils.dp2px(context, 59));
                        iconParams.leftToLeft = R.id.qy_card_view;
                        iconParams.topToTop = R.id.qy_card_view;
                        if (developerInfoView != null) {
                            iconParams.bottomToTop = R.id.qy_card_app_developer_info;
                        } else {
                            iconParams.bottomToBottom = R.id.qy_card_view;
                        }
                        // The 10 dp top and bottom margins give the row its padding above and
                        // below the icon.
                        iconParams.topMargin = iconParams.bottomMargin = ViewUtils.dp2px(context, 10);
                        iconParams.leftMargin = ViewUtils.dp2px(context, 16);
                        addView(iconView, iconParams);

                        Constraints.LayoutParams nameParams =
                            new Constraints.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                        nameParams.topToTop = R.id.qy_card_icon_img;
                        nameParams.leftToRight = R.id.qy_card_icon_img;
                        nameParams.rightToLeft = R.id.qy_card_download_btn;
                        nameParams.bottomToTop = R.id.qy_card_title_text;
                        nameParams.leftMargin = ViewUtils.dp2px(context, 8);
                        nameParams.rightMargin = ViewUtils.dp2px(context, 16);
                        // When the name is GONE, the larger goneLeftMargin of 80 dp keeps the text
                        // column to the right of where the icon sits.
                        nameParams.goneLeftMargin = ViewUtils.dp2px(context, 80);
                        // The name heads a packed vertical chain with the title, so the two lines
                        // sit together against the icon's top and bottom.
                        nameParams.verticalChainStyle = LayoutParams.CHAIN_PACKED;
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                            ViewUtils.scaleTextSize(getContext(), 13));
                        addView(nameText, nameParams);

                        titleText.setSingleLine(false);
                        titleText.setMaxLines(2);
                        titleText.setEms(11);
                        // In this row the title keeps at most its first 22 characters over two
                        // lines. A 30-character title, for example, shows characters 0 to 21.
                        titleText.setText(
                            title.length() > 22 ? title.substring(0, 22) : title);
                        Constraints.LayoutParams textParams =
                            new Constraints.LayoutParams(0, LayoutParams.WRAP_CONTENT);
                        textParams.leftToRight = R.id.qy_card_icon_img;
                        textParams.topToBottom = R.id.qy_card_name_text;
                        textParams.bottomToBottom = R.id.qy_card_icon_img;
                        textParams.rightToLeft = R.id.qy_card_download_btn;
                        textParams.topMargin = ViewUtils.dp2px(context, 8);
                        textParams.leftMargin = ViewUtils.dp2px(context, 8);
                        textParams.rightMargin = ViewUtils.dp2px(context, 16);
                        textParams.goneLeftMargin = ViewUtils.dp2px(context, 80);
                        addView(titleText, textParams);

                        // Creates the small 74 by 28 dp button with 13 dp text. Its params use a
                        // height of -1, which is the MATCH_PARENT constant, constrained to the
                        // icon's top and bottom edges.
                        initDownloadButton(74, 28, 13);
                        ConstraintLayout.LayoutParams btnParams =
                            new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, -1);
                        btnParams.topToTop = R.id.qy_card_icon_img;
                        btnParams.bottomToBottom = R.id.qy_card_icon_img;
                        btnParams.rightToRight = R.id.qy_card_view;
                        btnParams.rightMargin = ViewUtils.dp2px(context, 16);
                        // downloadButton was just assigned by initDownloadButton, so this check
                        // always passes here. The corner radius is narrowed from 4 dp to 2 dp for
                        // the small button.
                        if (downloadButton != null) {
                            downloadButton.setCornerRadius(ViewUtils.dp2px(context, 2));
                        }
                        addView(downloadButton, btnParams);

                        if (developerInfoView != null) {
                            ConstraintLayout.LayoutParams developParams = new ConstraintLayout.LayoutParams(
                                -1, ViewGroup.LayoutParams.WRAP_CONTENT);
                            developParams.bottomToBottom = R.id.qy_card_view;
                            developParams.leftToLeft = R.id.qy_card_view;
                            developParams.rightToRight = R.id.qy_card_view;
                            developParams.topToBottom = R.id.qy_card_icon_img;
                            developParams.leftMargin = ViewUtils.dp2px(context, 10);
                            developParams.bottomMargin = ViewUtils.dp2px(context, 10);
                            developParams.rightMargin = ViewUtils.dp2px(context, 10);
                            addView(developerInfoView, developParams);
                        }
                        break;

                    // Large still-image style: white text over the card, the icon placed 126 dp
                    // from the top, the name beside it, either stars with a rating count or the
                    // title below the name, and a wide button near the bottom.
                    case 1:
                        Guideline guideline = new Guideline(context);
                        guideline.setId(R.id.qy_card_guideline);
                        ConstraintLayout.LayoutParams guidelineParams = new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        guidelineParams.bottomToBottom = R.id.qy_card_view;
                        guidelineParams.topToTop = R.id.qy_card_view;
                        // The guideline sits halfway down the card, positioned by guidePercent 0.5
                        // in the horizontal orientation.
                        guidelineParams.guidePercent = 0.5f;
                        guidelineParams.orientation = LayoutParams.HORIZONTAL;
                        addView(guideline, guidelineParams);

                        // set icon params
                        ConstraintLayout.LayoutParams stillIconParams = new ConstraintLayout.LayoutParams(
                            ViewUtils.dp2px(context, 70), ViewUtils.dp2px(context, 70));
                        stillIconParams.topToTop = R.id.qy_card_view;
                        stillIconParams.leftToLeft = R.id.qy_card_view;
                        stillIconParams.topMargin = ViewUtils.dp2px(context, 126);
                        stillIconParams.leftMargin = ViewUtils.dp2px(context, 48);
                        addView(iconView, stillIconParams);

                        // set name params
                        nameText.setTextColor(Color.WHITE);
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 21));
                        // MATCH_CONSTRAINT_SPREAD lets the name stretch from the icon's right edge
                        // to 48 dp short of the card's right edge.
                        ConstraintLayout.LayoutParams stillNameParams = new ConstraintLayout.LayoutParams(
                            LayoutParams.MATCH_CONSTRAINT_SPREAD, ViewGroup.LayoutParams.WRAP_CONTENT);
                        stillNameParams.leftToRight = R.id.qy_card_icon_img;
                        stillNameParams.rightToRight = R.id.qy_card_view;
                        stillNameParams.topToTop = R.id.qy_card_icon_img;
                        stillNameParams.leftMargin = ViewUtils.dp2px(context, 17);
                        stillNameParams.rightMargin = ViewUtils.dp2px(context, 48);
                        stillNameParams.goneLeftMargin = ViewUtils.dp2px(context, 48);
                        addView(nameText, stillNameParams);

                        // set content params
                        if (directDownload) {
                            ratingBar.setMinimumHeight(ViewUtils.dp2px(context, 12f));
                            ratingBar.setMinimumWidth(ViewUtils.dp2px(context, 12f));
                            ratingBar.setStarSpacing(ViewUtils.dp2px(context, 8f));
                            ConstraintLayout.LayoutParams ratingBarParams = new ConstraintLayout.LayoutParams(
                                ViewUtils.dp2px(context, 85), ViewUtils.dp2px(context, 14));
                            ratingBarParams.leftToRight = R.id.qy_card_icon_img;
                            ratingBarParams.topToBottom = R.id.qy_card_name_text;
                            ratingBarParams.topMargin = ViewUtils.dp2px(context, 20);
                            ratingBarParams.leftMargin = ViewUtils.dp2px(context, 17);
                            addView(ratingBar, ratingBarParams);

                            // This style shows the formatted rating count instead of the download
                            // count, next to the stars and aligned with their bottom edge.
                            downloadCountsText.setText(DataUtils.formatCount(ratingCount) + "个评分");
                            downloadCountsText.setTextColor(Color.WHITE);
                            ConstraintLayout.LayoutParams downloadounterParams = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            downloadounterParams.leftToRight = R.id.qy_card_score_stars_bar;
                            downloadounterParams.bottomToBottom = R.id.qy_card_score_stars_bar;
                            downloadounterParams.leftMargin = ViewUtils.dp2px(context, 12);
                            addView(downloadCountsText, downloadounterParams);

                        } else {
                            // Here the title keeps up to 24 characters in a fixed 162 by 37 dp
                            // box, limited to two lines of at most 12 ems.
                            titleText.setText(title.length() > 24 ? title.substring(0, 24) : title);
                            titleText.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.qy_loading_des_color));
                            titleText.setSingleLine(false);
                            titleText.setMaxLines(2);
                            titleText.setMaxEms(12);
                            titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ViewUtils.scaleTextSize(getContext(), 13));
                            ConstraintLayout.LayoutParams stillComLayoutParams =
                                new ConstraintLayout.LayoutParams(ViewUtils.dp2px(context, 162),
                                    ViewUtils.dp2px(context, 37));
                            stillComLayoutParams.leftToRight = R.id.qy_card_icon_img;
                            stillComLayoutParams.topToBottom = R.id.qy_card_name_text;
                            stillComLayoutParams.topMargin = ViewUtils.dp2px(context, 4);
                            stillComLayoutParams.leftMargin = ViewUtils.dp2px(context, 17);
                            addView(titleText, stillComLayoutParams);
                        }

                        // set download button params
                        initDownloadButton(260, 50, 19);
                        ConstraintLayout.LayoutParams btnConLayoutParams =
                            new ConstraintLayout.LayoutParams(ViewUtils.dp2px(context, 260),
                                ViewUtils.dp2px(context, 49));
                        if (developerInfoView != null) {
                            btnConLayoutParams.bottomToTop = R.id.qy_card_app_developer_info;
                        } else {
                            btnConLayoutParams.bottomToBottom = R.id.qy_card_view;
                        }
                        btnConLayoutParams.rightToRight = R.id.qy_card_view;
                        btnConLayoutParams.leftToLeft = R.id.qy_card_view;
                        // The button sits 80 dp above the developer info when it exists, otherwise
                        // 110 dp above the card's bottom edge.
                        btnConLayoutParams.bottomMargin =
                            ViewUtils.dp2px(context, developerInfoView != null ? 80 : 110);
                        addView(downloadButton, btnConLayoutParams);

                        if (developerInfoView != null) {
                            // The white 30 percent alpha colour suits the light-on-image text
                            // here, unlike the black tint used by layoutContent.
                            developerInfoView.setTextColor(getResources().getColor(R.color.qy_text_color_white_30alpha));
                            ConstraintLayout.LayoutParams stillWebLayoutParams = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            stillWebLayoutParams.bottomToBottom = R.id.qy_card_view;
                            stillWebLayoutParams.leftToLeft = R.id.qy_card_view;
                            stillWebLayoutParams.rightToRight = R.id.qy_card_view;
                            stillWebLayoutParams.bottomMargin = ViewUtils.dp2px(context, 20f);
                            addView(developerInfoView, stillWebLayoutParams);
                        }
                        break;

                    // States 2 and 3 share a short horizontal bar: a square icon filling the
                    // height, the name at the top, a rating line or title below, and a 110 by 36
                    // dp button on the right.
                    case 2:
                    case 3:
                        // set icon params
                        ConstraintLayout.LayoutParams smallIconParams = new ConstraintLayout.LayoutParams(0, 0);
                        smallIconParams.leftToLeft = R.id.qy_card_view;
                        smallIconParams.topToTop = R.id.qy_card_view;
                        smallIconParams.bottomToBottom = R.id.qy_card_view;
                        smallIconParams.leftMargin = ViewUtils.dp2px(context, 15);
                        smallIconParams.topMargin = ViewUtils.dp2px(context, 8.5f);
                        smallIconParams.bottomMargin = ViewUtils.dp2px(context, 8.5f);
                        // Width and height of 0 with top and bottom constraints plus the 1:1 ratio
                        // make the icon a square sized from the card's height minus the 8.5 dp
                        // margins.
                        smallIconParams.dimensionRatio = "H,1:1";
                        addView(iconView, smallIconParams);

                        // set name params
                        ConstraintLayout.LayoutParams smallNameParams = new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        smallNameParams.leftToRight = R.id.qy_card_icon_img;
                        smallNameParams.topToTop = R.id.qy_card_view;
                        smallNameParams.leftMargin = ViewUtils.dp2px(context, 10);
                        smallNameParams.topMargin = ViewUtils.dp2px(context, 13);
                        smallNameParams.goneLeftMargin = ViewUtils.dp2px(context, 16);
                        addView(nameText, smallNameParams);

                        // set content params
                        if (directDownload) {
                            // For download-type ads the title view is reused as a grey fixed
                            // literal label and forced VISIBLE, even if the title was empty. The
                            // stars and download count are then chained to its right.
                            titleText.setTextColor(Color.GRAY);
                            titleText.setText("评价");
                            titleText.setVisibility(View.VISIBLE);
                            ConstraintLayout.LayoutParams rateLabelParams = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            rateLabelParams.leftToRight = R.id.qy_card_icon_img;
                            rateLabelParams.bottomToBottom = R.id.qy_card_view;
                            rateLabelParams.leftMargin = ViewUtils.dp2px(context, 10);
                            rateLabelParams.bottomMargin = ViewUtils.dp2px(context, 16);
                            rateLabelParams.goneLeftMargin = ViewUtils.dp2px(context, 16);
                            addView(titleText, rateLabelParams);

                            ratingBar.setMinimumHeight(ViewUtils.dp2px(context, 12f));
                            ratingBar.setMinimumWidth(ViewUtils.dp2px(context, 12f));
                            ratingBar.setStarSpacing(ViewUtils.dp2px(context, 4f));
                            ConstraintLayout.LayoutParams smallRatingParams = new ConstraintLayout.LayoutParams(
                                ViewUtils.dp2px(context, 85), ViewUtils.dp2px(context, 14));
                            smallRatingParams.leftToRight = R.id.qy_card_title_text;
                            smallRatingParams.topToTop = R.id.qy_card_title_text;
                            smallRatingParams.bottomToBottom = R.id.qy_card_title_text;
                            smallRatingParams.leftMargin = ViewUtils.dp2px(context, 8);
                            addView(ratingBar, smallRatingParams);

                            downloadCountsText.setText(downloadCount + "人已下载");
                            downloadCountsText.setTextColor(Color.GRAY);
                            ConstraintLayout.LayoutParams smallCountParams = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            smallCountParams.topToTop = R.id.qy_card_title_text;
                            smallCountParams.leftToRight = R.id.qy_card_score_stars_bar;
                            smallCountParams.leftMargin = ViewUtils.dp2px(context, 10);
                            addView(downloadCountsText, smallCountParams);
                        } else {
                            // Non-download ads show up to the first 24 characters of the real
                            // title under the name.
                            titleText.setText(title.length() > 24 ? title.substring(0, 24) : title);
                            ConstraintLayout.LayoutParams smallTitleParams = new ConstraintLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            smallTitleParams.leftToRight = R.id.qy_card_icon_img;
                            smallTitleParams.topToBottom = R.id.qy_card_name_text;
                            smallTitleParams.topMargin = ViewUtils.dp2px(context, 11);
                            smallTitleParams.leftMargin = ViewUtils.dp2px(context, 12);
                            addView(titleText, smallTitleParams);
                        }

                        // set download button params
                        initDownloadButton(260, 50, 17);
                        ConstraintLayout.LayoutParams smallBtnParams = new ConstraintLayout.LayoutParams(
                            ViewUtils.dp2px(context, 110), ViewUtils.dp2px(context, 36));
                        smallBtnParams.topToTop = R.id.qy_card_view;
                        smallBtnParams.bottomToBottom = R.id.qy_card_view;
                        smallBtnParams.rightToRight = R.id.qy_card_view;
                        smallBtnParams.rightMargin = ViewUtils.dp2px(context, 20);
                        addView(downloadButton, smallBtnParams);

                        if (developerInfoView != null) {
                            // The developer info is placed to the left of the button at a fixed
                            // 280 dp width and is centred vertically by its top and bottom
                            // constraints.
                            ConstraintLayout.LayoutParams smallDevelopParams = new ConstraintLayout.LayoutParams(
                                ViewUtils.dp2px(context, 280), ViewGroup.LayoutParams.WRAP_CONTENT);
                            smallDevelopParams.bottomToBottom = R.id.qy_card_view;
                            smallDevelopParams.rightToLeft = R.id.qy_card_download_btn;
                            smallDevelopParams.topToTop = R.id.qy_card_view;
                            smallDevelopParams.rightMargin = ViewUtils.dp2px(context, 10);
                            addView(developerInfoView, smallDevelopParams);
                        }
                        break;

                    // These states reuse the tall layout from layoutContent, but without reward
                    // mode, so the load-more link never appears.
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        layoutContent(false);
                        break;

                    default:
                        break;
                }
                // This runs after every ordinal, including ones that add no views, so the state
                // animation always plays for event 4.
                playDownloadAnimation(cardConfig.getStateAnimation());
                break;

            default:
                break;
        }
    }

    /**
     * Only stores the flag and does not relayout. The load-more link appears or disappears the
     * next time the reward layout is built for event 8.
     */
    @Override
    protected void onVisibilityChanged(boolean show) {
        rewardAvailable = show;      
    }

    @Override
    protected void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Routes every click the card receives. The load-more link asks the host activity to load
     * more, and any other view sends a ClickEvent to the host.
     */
    @Override
    public void onClick(View v) {
        // The host chain is cast down to QyTrueViewActivity, so this path requires the listener's
        // host activity to be that activity.
        if (v.getId() == R.id.qy_card_load_more) {
            long clickTime = System.currentTimeMillis();
            ((QyTrueViewActivity) ((CardHostView.CardHostListener) listener).host.activity).loadMore(2);
        } else {
            // The card body and the icon count as GRAPHIC clicks, and only the current download
            // button instance gets a button area.
            ClickArea buttonArea = ClickArea.GRAPHIC;
            if (v == downloadButton) {
                // findViewById searches only views attached under this card. DIRECT_ACTION_BTN is
                // reported only when the current layout actually added the developer info, and
                // BUTTON otherwise.
                buttonArea = findViewById(R.id.qy_card_app_developer_info) != null
                    ? ClickArea.DIRECT_ACTION_BTN
                    : ClickArea.BUTTON;
            }

            // The event carries the clicked view and its on-screen location from
            // DataUtils.getViewLocation, so the host can tell which part was tapped and where.
            ClickEvent clickEvent = new ClickEvent.ClickEventBuilder()
                .setClickArea(buttonArea)
                .setView(v)
                .setViewLocation(DataUtils.getViewLocation(v))
                .build();
            ((CardHostView.CardHostListener) listener).host.onAdClick(clickEvent);
        }
    }
}
