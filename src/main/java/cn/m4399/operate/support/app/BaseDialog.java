/*
 * Base for custom dialogs configured by a BaseDialogBuilder. The constructor takes the theme from
 * the builder and converts the width dimension to pixels. onCreate fits the window, sets the
 * layout and cancelability, then calls initViews before initData. show picks the window animation,
 * and the width is re-applied on every focus change. The id-based helpers set text or visibility
 * and skip views that are not found.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.DialogWindowUtils;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.ResUtils2;

public abstract class BaseDialog extends Dialog {
    /**
     * Configuration of the dialog, taken from its builder.
     */
    protected BaseDialogBuilder config;

    /**
     * Pixel width resolved once from config.widthRes; stays 0 when widthRes is not positive.
     */
    private int width;

    public BaseDialog(Context context, BaseDialogBuilder builder) {
        super(context, builder.themeRes);

        // When the context is not alive, config and width are left unset.
        if (!AppUtils.isContextAlive(context)) {
            Logger2.error("Activity used to create dialog is invalid");
            return;
        }

        config = builder;
        if (config.widthRes > 0) {
            width = getContext().getResources().getDimensionPixelOffset(config.widthRes);
        }
    }

    /**
     * Makes the TextView visible as well as setting its text, so setting a title reveals a hidden
     * title view.
     */
    protected final void setTextResById(int id, int strId) {
        TextView node = findViewById(id);
        if (node != null) {
            node.setVisibility(View.VISIBLE);
            node.setText(strId);
        }
    }

    protected void setClickListenerById(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected final void setTextById(int id, CharSequence text) {
        TextView node = findViewById(id);
        if (node != null) {
            node.setVisibility(View.VISIBLE);
            node.setText(text);
        }
    }

    protected final void setVisibleById(int id, boolean bool) {
        View node = findViewById(id);
        if (node != null) {
            node.setVisibility(bool ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The id passed must be that of a ViewStub in the content view; a missing stub is ignored.
     */
    protected final void inflateStub(int layoutId) {
        ViewStub vs = findViewById(layoutId);
        if (vs != null) {
            vs.inflate();
        }
    }

    protected final void setInvisibleById(int id, boolean bool) {
        View node = findViewById(id);
        if (node != null) {
            node.setVisibility(bool ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected abstract void initData();

    protected abstract void initViews();

    /**
     * Runs on every focus change. It overwrites the window's layout width with the resolved pixel
     * width only when widthRes is positive, so a widthRes of -1 keeps the theme's width.
     */
    protected final void applyWidth() {
        if (config.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams p = window.getAttributes();
                p.width = width;
                window.setAttributes(p);
            }
        }
    }

    /**
     * Both setTitle overrides write into the layout's own title TextView, not the window title,
     * and make that view visible.
     */
    @Override
    public final void setTitle(int titleId) {
        setTextResById(ResUtils2.id("m4399_id_tv_dialog_title"), titleId);
    }

    @Override
    public final void setTitle(CharSequence title) {
        setTextById(ResUtils2.id("m4399_id_tv_dialog_title"), title);
    }

    /**
     * Any exception thrown while dismissing is swallowed, so callers need not guard the call.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window is fitted before setContentView. initViews runs before initData, so data can
        // fill views that already exist.
        super.onCreate(savedInstanceState);
        // Fit for any Activity.
        if (AppContext.animationConfig().fitWindow) {
            DialogWindowUtils.fitDialogWindow(this);
        }

        setContentView(config.layoutRes);

        setCancelable(config.cancelable);

        initViews();
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        applyWidth();
    }

    /**
     * An explicit windowAnim always wins. When windowAnim is -1, the shared default animation is
     * applied only if widthRes is -1; otherwise the theme's animation stays. For example, a
     * builder with both fields left at their defaults keeps the theme's animation. Any Throwable
     * thrown while showing is printed, not rethrown.
     */
    @Override
    public void show() {
        // Update window animation config.
        try {
            Window win = getWindow();
            if (win != null) {
                if (config.windowAnim != -1) {
                    win.setWindowAnimations(config.windowAnim);
                } else if (config.widthRes == -1) {
                    win.setWindowAnimations(AppContext.animationConfig().windowAnim);
                }
            }
            super.show();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Package-private fields are read directly. BaseDialog itself uses only layoutRes, cancelable,
     * themeRes, windowAnim and widthRes; the title and button fields are not read here.
     */
    public static class BaseDialogBuilder {
        int layoutRes;
        int titleRes;
        CharSequence title;

        int positiveButtonRes;
        CharSequence positiveText;

        int negativeButtonRes;
        CharSequence negativeText;

        boolean cancelable = false;

        int themeRes = ResUtils2.style("m4399.Theme.Dialog.Base");

        /**
         * -1 means no explicit animation; show treats it that way.
         */
        int windowAnim = -1;
        int widthRes = ResUtils2.dimen("m4399_dialog_width_normal");
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public BaseDialogBuilder setLayoutRes(int layoutRes) {
            this.layoutRes = layoutRes;
            return this;
        }

        /**
         * The Res and Text setters share one listener field per button, so the last call sets that
         * button's listener.
         */
        public BaseDialogBuilder setNegativeButtonRes(int strId, DialogInterface.OnClickListener listener) {
            this.negativeButtonRes = strId;
            this.negativeListener = listener;
            return this;
        }

        public BaseDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public BaseDialogBuilder setNegativeButtonText(CharSequence title, DialogInterface.OnClickListener listener) {
            this.negativeText = title;
            this.negativeListener = listener;
            return this;
        }

        /**
         * Set whether this dialog is cancelable or not. Default
         * is false.
         */
        public BaseDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public BaseDialogBuilder setThemeRes(int styleId) {
            this.themeRes = styleId;
            return this;
        }

        public BaseDialogBuilder setPositiveButtonRes(int strId, DialogInterface.OnClickListener listener) {
            this.positiveButtonRes = strId;
            this.positiveListener = listener;
            return this;
        }

        public BaseDialogBuilder setPositiveButtonText(CharSequence title, DialogInterface.OnClickListener listener) {
            this.positiveText = title;
            this.positiveListener = listener;
            return this;
        }

        public BaseDialogBuilder setTitleRes(int strId) {
            this.titleRes = strId;
            return this;
        }

        public BaseDialogBuilder setWindowAnim(int animRes) {
            this.windowAnim = animRes;
            return this;
        }

        /**
         * Set the width of dialog, looking up resource id in dimens.xml.
         *
         * @param widthRes -1 for default width.
         */
        public BaseDialogBuilder setWidthRes(int widthRes) {
            this.widthRes = widthRes;
            return this;
        }
    }
}
