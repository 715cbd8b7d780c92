/*
 * Holds the settings for a login page. Builder's constructor starts each setting at a default, and
 * build() copies every builder field into a new LoginPageConfig through the private constructor;
 * most getters return the copied value. loginType is read by two getters that choose display text:
 * 1 and 2 pick other wordings, and any other value keeps the stored text. Those two getters write
 * their choice back into the field, so the text also depends on showCheckboxToast and
 * isLoginTextLocalized.
 */
package cn.m4399.operate;

import android.view.View;
import android.widget.ImageView;

public class LoginPageConfig {

    private boolean isPrivacyHidden;

    /**
     * The builder starts this at 52.
     */
    public int getAgreementMarginBottom() {
        return this.agreementMarginBottom;
    }

    /**
     * The builder sets no value, so this is 0.
     */
    public int getAgreementMarginRight() {
        return this.agreementMarginRight;
    }

    /**
     * True by the builder's default.
     */
    public boolean isPrivacyHidden() {
        return this.isPrivacyHidden;
    }

    /**
     * Null by the builder's default.
     */
    public String getPrivacyOperatorText() {
        return this.privacyOperatorText;
    }

    /**
     * The builder starts this at 10.
     */
    public int getAgreementMarginLeft() {
        return this.agreementMarginLeft;
    }

    /**
     * Its constructor sets most settings. The ones it skips keep Java's null, 0 or false:
     * logoImage, sloganText, sloganTextColor, brandText, navBarTitle, navTitleText, navTitleSize,
     * navTitleColor, navBarHeight, navBarBgColor, eventHandler, termsNotCheckedMessage,
     * showCheckboxToast, agreementMarginRight and isPrivacyRequired. Each build() call makes a
     * separate config from the current values.
     */
    public static class Builder {
        private int navBarStyle;
        private boolean checkDefault;
        private View customView;
        private int logoWidth;
        private int logoHeight;
        private String logoImage;
        private int logoGravity;
        private int numberOffsetY;
        private int numberColor;
        private String backButtonImage;
        private int backButtonWidth;
        private int backButtonHeight;
        private ImageView.ScaleType backButtonScaleType;
        private String sloganText;
        private String sloganTextColor;
        private int sloganTextSize;
        private boolean isNumberBold;
        private int numberTextSize;
        private String brandText;
        private int brandTextSize;
        private int loginButtonWidth;
        private int loginButtonHeight;
        private String loginButtonText;
        private boolean isLoginTextLocalized;
        private int loginButtonTextSize;
        private boolean isLoginButtonEnabled;
        private int loginButtonColor;
        private String loginButtonBackground;
        private int loginButtonMarginTop;
        private int sloganMarginTop;
        private int brandMarginTop;
        private int agreementMarginTop;
        private int agreementTextSize;
        private int checkboxWidth;
        private String checkboxCheckedImage;
        private String checkboxUncheckedImage;
        private int checkboxSize;
        private int checkboxMarginLeft;
        private boolean isCheckboxHidden;
        private boolean showCheckboxToast;
        private String termsNotCheckedMessage;
        private String privacyPrefix;
        private String privacyText;
        private String privacySuffix;
        private String privacyUrl;
        private String privacyUrl2;
        private String agreementPrefix;
        private String agreementSuffix;
        private String privacyTermsUrl;
        private String privacyOperatorText;
        private int agreementMarginLeft;
        private boolean isAgreementDefaultChecked;
        private int agreementColor;
        private int agreementHighlightColor;
        private String navBarTitle;
        private String navTitleText;
        private int navTitleSize;
        private int navTitleColor;
        private int navBarHeight;
        private int navBarBgColor;
        private boolean isSloganVisible;
        private int agreementMarginBottom;
        private int sloganMarginLeft;
        private int sloganMarginRight;
        private int sloganMarginBottom;
        private boolean isPrivacyHidden;
        private LoginEventHandler eventHandler;
        private int navBarMarginTop;
        private int navBarMarginLeft;
        private int loginType;
        private boolean isNavBarVisible;
        private boolean isLoginButtonVisible;
        /**
         * The one builder field that code outside this class can set; it starts false.
         */
        public boolean isPrivacyRequired;
        private int agreementMarginRight;

        public Builder() {
            this.navBarStyle = 0;
            this.checkDefault = false;
            this.customView = null;
            this.logoWidth = -1;
            this.logoHeight = -1;
            this.logoGravity = 17;
            this.numberOffsetY = -1;
            this.numberColor = -16742704;
            this.backButtonImage = "return_bg";
            this.backButtonWidth = -2;
            this.backButtonHeight = -2;
            this.backButtonScaleType = ImageView.ScaleType.CENTER;
            this.sloganTextSize = 18;
            this.isNumberBold = false;
            this.numberTextSize = -16742704;
            this.brandTextSize = 0;
            this.loginButtonWidth = 184;
            this.loginButtonHeight = 0;
            // Kept for any loginType other than 1 and 2, the only values that getLoginButtonText
            // replaces it for.
            this.loginButtonText = "本机号码一键登录";
            this.isLoginTextLocalized = true;
            this.loginButtonTextSize = 15;
            this.isLoginButtonEnabled = false;
            this.loginButtonColor = -1;
            this.loginButtonBackground = "umcsdk_login_btn_bg";
            this.loginButtonMarginTop = -1;
            this.sloganMarginTop = 36;
            this.brandMarginTop = 46;
            this.agreementMarginTop = 46;
            this.agreementTextSize = 254;
            this.checkboxWidth = 0;
            this.checkboxCheckedImage = "umcsdk_check_image";
            this.checkboxUncheckedImage = "umcsdk_uncheck_image";
            this.checkboxSize = 9;
            this.checkboxMarginLeft = 9;
            this.isCheckboxHidden = false;
            // The two $$ markers enclose the middle phrase; getPrivacyPrefix returns the string
            // unchanged.
            this.privacyPrefix = "登录即同意$$运营商条款$$并使用本机号码登录";
            this.privacyText = null;
            this.privacySuffix = null;
            this.privacyUrl = null;
            this.privacyUrl2 = null;
            this.agreementPrefix = null;
            this.agreementSuffix = null;
            this.privacyTermsUrl = null;
            this.privacyOperatorText = null;
            this.agreementMarginLeft = 10;
            this.isAgreementDefaultChecked = false;
            this.agreementColor = -10066330;
            this.agreementHighlightColor = -16007674;
            this.isSloganVisible = false;
            this.agreementMarginBottom = 52;
            this.sloganMarginLeft = 52;
            this.sloganMarginRight = 0;
            this.sloganMarginBottom = 30;
            this.isPrivacyHidden = true;
            this.navBarMarginTop = 0;
            this.navBarMarginLeft = -1;
            this.loginType = 0;
            this.isNavBarVisible = true;
            this.isLoginButtonVisible = true;
        }

        /**
         * Copies values, so later changes to the builder's fields do not reach a config already
         * built; object fields such as customView share the same instance.
         */
        public LoginPageConfig build() {
            return new LoginPageConfig(this);
        }

    }

    private int navBarStyle;
    private boolean checkDefault;
    private View customView;
    private int logoWidth;
    private int logoHeight;
    private String logoImage;
    private int logoGravity;
    private int numberOffsetY;
    private int numberColor;
    private String backButtonImage;
    private int backButtonWidth;
    private int backButtonHeight;
    private ImageView.ScaleType backButtonScaleType;
    private int sloganTextSize;
    private boolean isNumberBold;
    private int numberTextSize;
    private int brandTextSize;
    private int loginButtonWidth;
    private int loginButtonHeight;
    private String loginButtonText;
    private boolean isLoginTextLocalized;
    private int loginButtonTextSize;
    private boolean isLoginButtonEnabled;
    private int loginButtonColor;
    private String loginButtonBackground;
    private int loginButtonMarginTop;
    private int sloganMarginTop;
    private int brandMarginTop;
    private int agreementMarginTop;
    private int agreementTextSize;
    private int checkboxWidth;
    private boolean showCheckboxToast;
    private String termsNotCheckedMessage;
    private LoginEventHandler eventHandler;
    private String checkboxCheckedImage;
    private String checkboxUncheckedImage;
    private int checkboxSize;
    private int checkboxMarginLeft;
    private boolean isCheckboxHidden;
    private String privacyPrefix;
    private String privacyText;
    private String privacySuffix;
    private String privacyUrl;
    private String privacyUrl2;
    private String agreementPrefix;
    private String agreementSuffix;
    private String privacyTermsUrl;
    private String privacyOperatorText;
    private int agreementMarginLeft;
    private boolean isAgreementDefaultChecked;
    private int agreementColor;
    private int agreementHighlightColor;
    private boolean isSloganVisible;
    private int agreementMarginBottom;
    private int sloganMarginLeft;
    private int sloganMarginRight;
    private int sloganMarginBottom;
    private int agreementMarginRight;
    private String sloganText;
    private String sloganTextColor;
    private String navBarTitle;
    private String navTitleText;
    private int navTitleSize;
    private int navTitleColor;
    private int navBarHeight;
    private int navBarBgColor;
    private int navBarMarginTop;
    private int navBarMarginLeft;
    private int loginType;
    private boolean isNavBarVisible;
    private boolean isLoginButtonVisible;
    private String brandText;
    /**
     * The only final field; loginButtonText and termsNotCheckedMessage, by contrast, can be
     * rewritten by their own getters.
     */
    private final boolean isPrivacyRequired;

    /**
     * Private, so Builder.build() is the only way to make a config.
     */
    private LoginPageConfig(Builder builder2) {
        this.agreementPrefix = null;
        this.agreementSuffix = null;
        this.privacyTermsUrl = null;
        this.privacyOperatorText = null;
        this.isLoginTextLocalized = true;
        this.navBarStyle = builder2.navBarStyle;
        this.checkDefault = builder2.checkDefault;
        this.customView = builder2.customView;
        this.logoWidth = builder2.logoWidth;
        this.logoHeight = builder2.logoHeight;
        this.logoImage = builder2.logoImage;
        this.logoGravity = builder2.logoGravity;
        this.numberOffsetY = builder2.numberOffsetY;
        this.numberColor = builder2.numberColor;
        this.backButtonImage = builder2.backButtonImage;
        this.backButtonWidth = builder2.backButtonWidth;
        this.backButtonHeight = builder2.backButtonHeight;
        this.backButtonScaleType = builder2.backButtonScaleType;
        this.sloganTextSize = builder2.sloganTextSize;
        this.isNumberBold = builder2.isNumberBold;
        this.numberTextSize = builder2.numberTextSize;
        this.brandTextSize = builder2.brandTextSize;
        this.loginButtonWidth = builder2.loginButtonWidth;
        this.loginButtonHeight = builder2.loginButtonHeight;
        this.loginButtonText = builder2.loginButtonText;
        this.isLoginTextLocalized = builder2.isLoginTextLocalized;
        this.loginButtonTextSize = builder2.loginButtonTextSize;
        this.isLoginButtonEnabled = builder2.isLoginButtonEnabled;
        this.loginButtonColor = builder2.loginButtonColor;
        this.loginButtonBackground = builder2.loginButtonBackground;
        this.loginButtonMarginTop = builder2.loginButtonMarginTop;
        this.sloganMarginTop = builder2.sloganMarginTop;
        this.brandMarginTop = builder2.brandMarginTop;
        this.agreementMarginTop = builder2.agreementMarginTop;
        this.agreementTextSize = builder2.agreementTextSize;
        this.checkboxWidth = builder2.checkboxWidth;
        this.termsNotCheckedMessage = builder2.termsNotCheckedMessage;
        this.showCheckboxToast = builder2.showCheckboxToast;
        this.eventHandler = builder2.eventHandler;
        this.checkboxCheckedImage = builder2.checkboxCheckedImage;
        this.checkboxUncheckedImage = builder2.checkboxUncheckedImage;
        this.checkboxSize = builder2.checkboxSize;
        this.checkboxMarginLeft = builder2.checkboxMarginLeft;
        this.isCheckboxHidden = builder2.isCheckboxHidden;
        this.privacyPrefix = builder2.privacyPrefix;
        this.privacyText = builder2.privacyText;
        this.privacySuffix = builder2.privacySuffix;
        this.privacyUrl = builder2.privacyUrl;
        this.privacyUrl2 = builder2.privacyUrl2;
        this.agreementPrefix = builder2.agreementPrefix;
        this.agreementSuffix = builder2.agreementSuffix;
        this.privacyTermsUrl = builder2.privacyTermsUrl;
        this.privacyOperatorText = builder2.privacyOperatorText;
        this.agreementMarginLeft = builder2.agreementMarginLeft;
        this.isAgreementDefaultChecked = builder2.isAgreementDefaultChecked;
        this.agreementColor = builder2.agreementColor;
        this.agreementHighlightColor = builder2.agreementHighlightColor;
        this.isSloganVisible = builder2.isSloganVisible;
        this.agreementMarginBottom = builder2.agreementMarginBottom;
        this.sloganMarginLeft = builder2.sloganMarginLeft;
        this.sloganMarginRight = builder2.sloganMarginRight;
        this.sloganMarginBottom = builder2.sloganMarginBottom;
        this.isPrivacyHidden = builder2.isPrivacyHidden;
        this.agreementMarginRight = builder2.agreementMarginRight;
        this.sloganText = builder2.sloganText;
        this.sloganTextColor = builder2.sloganTextColor;
        this.navBarTitle = builder2.navBarTitle;
        this.navTitleText = builder2.navTitleText;
        this.navTitleSize = builder2.navTitleSize;
        this.navTitleColor = builder2.navTitleColor;
        this.navBarHeight = builder2.navBarHeight;
        this.navBarBgColor = builder2.navBarBgColor;
        this.navBarMarginTop = builder2.navBarMarginTop;
        this.navBarMarginLeft = builder2.navBarMarginLeft;
        this.loginType = builder2.loginType;
        this.isNavBarVisible = builder2.isNavBarVisible;
        this.isLoginButtonVisible = builder2.isLoginButtonVisible;
        this.brandText = builder2.brandText;
        this.isPrivacyRequired = builder2.isPrivacyRequired;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getSloganTextColor() {
        return this.sloganTextColor;
    }

    /**
     * The builder starts this at 52, the same default as agreementMarginBottom.
     */
    public int getSloganMarginLeft() {
        return this.sloganMarginLeft;
    }

    /**
     * False by the builder's default.
     */
    public boolean isAgreementDefaultChecked() {
        return this.isAgreementDefaultChecked;
    }

    /**
     * 0 by the builder's default.
     */
    public int getSloganMarginRight() {
        return this.sloganMarginRight;
    }

    /**
     * The builder starts this at -2, as it does backButtonHeight.
     */
    public int getBackButtonWidth() {
        return this.backButtonWidth;
    }

    /**
     * The builder starts this at 30.
     */
    public int getSloganMarginBottom() {
        return this.sloganMarginBottom;
    }

    /**
     * True by the builder's default.
     */
    public boolean isLoginButtonVisible() {
        return this.isLoginButtonVisible;
    }

    /**
     * False by the builder's default.
     */
    public boolean isCheckboxHidden() {
        return this.isCheckboxHidden;
    }

    /**
     * When showCheckboxToast is true, each call replaces the stored message by loginType. 1 gives
     * the traditional-Chinese text, 2 the English one and any other value the simplified-Chinese
     * one; when the flag is false, the builder's message comes back unchanged. Example: flag true
     * and loginType 2 return "Please check to agree to the terms of service" and leave it stored.
     * The builder sets neither value, so by default this returns null.
     */
    public String getTermsNotCheckedMessage() {
        if (this.showCheckboxToast)
            this.termsNotCheckedMessage = (this.loginType == 1) ? "請勾選同意服務條款" : ((this.loginType == 2) ? "Please check to agree to the terms of service" : "请勾选同意服务条款");
        return this.termsNotCheckedMessage;
    }

    /**
     * 0 by the builder's default.
     */
    public int getNavBarStyle() {
        return this.navBarStyle;
    }

    /**
     * The builder starts this at 9, the same as checkboxSize.
     */
    public int getCheckboxMarginLeft() {
        return this.checkboxMarginLeft;
    }

    /**
     * The builder starts this at -1.
     */
    public int getNavBarMarginLeft() {
        return this.navBarMarginLeft;
    }

    /**
     * The builder gives this a fixed default name.
     */
    public String getCheckboxCheckedImage() {
        return this.checkboxCheckedImage;
    }

    /**
     * The builder gives this a fixed default name, distinct from the checked one.
     */
    public String getCheckboxUncheckedImage() {
        return this.checkboxUncheckedImage;
    }

    /**
     * The builder starts this at 9.
     */
    public int getCheckboxSize() {
        return this.checkboxSize;
    }

    /**
     * False unless a caller sets the builder's public field before build().
     */
    public boolean isPrivacyRequired() {
        return this.isPrivacyRequired;
    }

    /**
     * The builder starts this at -10066330, returned as the raw int.
     */
    public int getAgreementColor() {
        return this.agreementColor;
    }

    /**
     * 0 by the builder's default.
     */
    public int getNavBarMarginTop() {
        return this.navBarMarginTop;
    }

    /**
     * The builder starts this at -16007674.
     */
    public int getAgreementHighlightColor() {
        return this.agreementHighlightColor;
    }

    /**
     * 0, as the builder sets no value.
     */
    public int getNavTitleColor() {
        return this.navTitleColor;
    }

    /**
     * The builder starts this at -1, as it does logoWidth.
     */
    public int getLogoHeight() {
        return this.logoHeight;
    }

    /**
     * 0, as the builder sets no value.
     */
    public int getNavTitleSize() {
        return this.navTitleSize;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getLogoImage() {
        return this.logoImage;
    }

    /**
     * Null by the builder's default.
     */
    public String getAgreementSuffix() {
        return this.agreementSuffix;
    }

    /**
     * 0, as the builder sets no value.
     */
    public int getNavBarHeight() {
        return this.navBarHeight;
    }

    public CustomLayout getCustomLayout() {
        return null;
    }

    /**
     * Null by the builder's default.
     */
    public String getPrivacyText() {
        return this.privacyText;
    }

    /**
     * Null, as the builder sets no value.
     */
    public LoginEventHandler getEventHandler() {
        return this.eventHandler;
    }

    /**
     * 0, as the builder sets no value.
     */
    public int getNavBarBgColor() {
        return this.navBarBgColor;
    }

    /**
     * The builder starts this at -1.
     */
    public int getLogoWidth() {
        return this.logoWidth;
    }

    /**
     * Null by the builder's default, like privacyUrl2.
     */
    public String getPrivacyUrl() {
        return this.privacyUrl;
    }

    /**
     * The builder gives this a fixed default name.
     */
    public String getLoginButtonBackground() {
        return this.loginButtonBackground;
    }

    /**
     * The builder starts this at 17.
     */
    public int getLogoGravity() {
        return this.logoGravity;
    }

    /**
     * The builder starts this at 36.
     */
    public int getSloganMarginTop() {
        return this.sloganMarginTop;
    }

    /**
     * The builder starts this at 254.
     */
    public int getAgreementTextSize() {
        return this.agreementTextSize;
    }

    /**
     * False by the builder's default.
     */
    public boolean isLoginButtonEnabled() {
        return this.isLoginButtonEnabled;
    }

    /**
     * The builder starts this at 46, the same as agreementMarginTop.
     */
    public int getBrandMarginTop() {
        return this.brandMarginTop;
    }

    /**
     * True by the builder's default.
     */
    public boolean isNavBarVisible() {
        return this.isNavBarVisible;
    }

    /**
     * The builder starts this at 46.
     */
    public int getAgreementMarginTop() {
        return this.agreementMarginTop;
    }

    /**
     * Null by the builder's default.
     */
    public String getPrivacyTermsUrl() {
        return this.privacyTermsUrl;
    }

    /**
     * False by the builder's default.
     */
    public boolean isCheckDefault() {
        return this.checkDefault;
    }

    /**
     * 0 by the builder's default.
     */
    public int getCheckboxWidth() {
        return this.checkboxWidth;
    }

    /**
     * Null by the builder's default.
     */
    public String getPrivacySuffix() {
        return this.privacySuffix;
    }

    /**
     * When isLoginTextLocalized is true, as it is by default, loginType 1 gives the
     * traditional-Chinese text, 2 gives "Login" and any other value keeps the stored text; the
     * choice is written back to the field. Example: loginType 0 returns the builder's default
     * text, and loginType 2 returns "Login". With the flag false, the stored text is returned as
     * it is.
     */
    public String getLoginButtonText() {
        if (this.isLoginTextLocalized)
            this.loginButtonText = (this.loginType == 1) ? "本機號碼登錄" : ((this.loginType == 2) ? "Login" : this.loginButtonText);
        return this.loginButtonText;
    }

    /**
     * The builder starts this at -1.
     */
    public int getLoginButtonColor() {
        return this.loginButtonColor;
    }

    public CustomDialog getCustomDialog() {
        return null;
    }

    /**
     * Null by the builder's default.
     */
    public String getPrivacyUrl2() {
        return this.privacyUrl2;
    }

    /**
     * The builder starts this at 15.
     */
    public int getLoginButtonTextSize() {
        return this.loginButtonTextSize;
    }

    /**
     * False by the builder's default.
     */
    public boolean isNumberBold() {
        return this.isNumberBold;
    }

    /**
     * The builder starts this at -1.
     */
    public int getLoginButtonMarginTop() {
        return this.loginButtonMarginTop;
    }

    /**
     * The builder starts this at -16742704.
     */
    public int getNumberColor() {
        return this.numberColor;
    }

    /**
     * The builder starts this at -2.
     */
    public int getBackButtonHeight() {
        return this.backButtonHeight;
    }

    /**
     * 0 by the builder's default.
     */
    public int getLoginButtonHeight() {
        return this.loginButtonHeight;
    }

    /**
     * The builder starts this at -1.
     */
    public int getNumberOffsetY() {
        return this.numberOffsetY;
    }

    /**
     * Null by default; this is the same View instance the builder held, not a copy.
     */
    public View getCustomView() {
        return this.customView;
    }


    /**
     * False by the builder's default.
     */
    public boolean isSloganVisible() {
        return this.isSloganVisible;
    }

    /**
     * The builder starts this at -16742704.
     */
    public int getNumberTextSize() {
        return this.numberTextSize;
    }

    /**
     * Null by the builder's default.
     */
    public String getAgreementPrefix() {
        return this.agreementPrefix;
    }

    public CustomBar getCustomBar() {
        return null;
    }

    /**
     * 0 by the builder's default.
     */
    public int getBrandTextSize() {
        return this.brandTextSize;
    }

    public CustomFooter getCustomFooter() {
        return null;
    }

    /**
     * The builder starts this at 184.
     */
    public int getLoginButtonWidth() {
        return this.loginButtonWidth;
    }

    public String getPrivacyPrefix() {
        return this.privacyPrefix;
    }

    /**
     * The builder starts this at 18.
     */
    public int getSloganTextSize() {
        return this.sloganTextSize;
    }

    /**
     * 0 by default; getLoginButtonText and getTermsNotCheckedMessage give 1 and 2 their own text
     * and treat every other value alike.
     */
    public int getLoginType() {
        return this.loginType;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getSloganText() {
        return this.sloganText;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getNavBarTitle() {
        return this.navBarTitle;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getNavTitleText() {
        return this.navTitleText;
    }

    /**
     * Null, as the builder sets no value.
     */
    public String getBrandText() {
        return this.brandText;
    }
}
