/*
 * Every lookup by name ends in find with its resource type, and each section's extra methods only
 * forward to one base method, so a change to a base method reaches all of its aliases. Lookups
 * return ids. The getters that take an id then read through the app context's Resources, which
 * throw Resources.NotFoundException for an id that names no resource. Pixel helpers read the same
 * context's display metrics.
 */
package cn.m4399.operate;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.Locale;

/**
 * The SDK's resources by name, through {@link ResUtils#getResId} on the app context. A name that
 * is not found gives id 0. The several names of each lookup are the ones the SDK's code calls.
 */
public abstract class ResUtils2 {

    /**
     * The only place a type string is attached. Each section passes its own type, such as "string"
     * or "layout", so every alias in a section looks up that section's kind.
     */
    private static int find(String name, String type) {
        return ResUtils.getResId(AppContext.getContext(), name, type);
    }

    public static Resources resources() {
        return AppContext.getContext().getResources();
    }

    public static Resources getResources() {
        return resources();
    }

    // Views

    public static int id(String name) {
        // View ids; the five methods below forward here.
        return find(name, "id");
    }

    public static int viewId(String name) {
        return id(name);
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int getViewId(String name) {
        return id(name);
    }

    public static int findId(String name) {
        return id(name);
    }

    public static int getIdRes(String name) {
        return id(name);
    }

    // Strings

    public static int stringId(String name) {
        return find(name, "string");
    }

    public static int getStringId(String name) {
        return stringId(name);
    }

    public static int string(String name) {
        return stringId(name);
    }

    public static int stringRes(String name) {
        return stringId(name);
    }

    public static int findString(String name) {
        return stringId(name);
    }

    /**
     * Looks up a string resource, through stringId.
     */
    public static int getResId(String name) {
        return stringId(name);
    }

    /**
     * Throws Resources.NotFoundException when the id names no string.
     */
    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String getString(String name) {
        return getString(stringId(name));
    }

    /**
     * Fills the string's format specifiers from args, as String.format does: a resource "%1$d
     * coins" with 5 gives "5 coins".
     */
    public static String getString(int id, Object... args) {
        return resources().getString(id, args);
    }

    /**
     * Returns the text itself, not an id.
     */
    public static String getMessageId(int id) {
        return getString(id);
    }

    /**
     * getText keeps the styling spans of the resource, which getString drops.
     */
    public static CharSequence text(int id) {
        return resources().getText(id);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    /**
     * Formats a literal pattern, not a resource, in the default locale.
     */
    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static String toUpperText(String text) {
        return text == null ? null : text.toUpperCase(Locale.ROOT);
    }

    // Layouts

    public static int layoutId(String name) {
        return find(name, "layout");
    }

    public static int layout(String name) {
        return layoutId(name);
    }

    public static int getLayoutId(String name) {
        return layoutId(name);
    }

    public static int getLayout(String name) {
        return layoutId(name);
    }

    public static int getLayoutRes(String name) {
        return layoutId(name);
    }

    /**
     * Looks up a layout, through layoutId.
     */
    public static int R(String name) {
        return layoutId(name);
    }

    // Drawables

    public static int drawableId(String name) {
        return find(name, "drawable");
    }

    public static int drawable(String name) {
        return drawableId(name);
    }

    public static int getDrawableId(String name) {
        return drawableId(name);
    }

    public static int getDrawableRes(String name) {
        return drawableId(name);
    }

    public static Drawable getDrawable(int id) {
        // Uses the overload with no theme, so theme attributes inside the drawable are not
        // resolved.
        return resources().getDrawable(id);
    }

    public static Drawable getDrawable(String name) {
        return getDrawable(drawableId(name));
    }

    // Colours

    public static int colorId(String name) {
        return find(name, "color");
    }

    public static int color(String name) {
        return colorId(name);
    }

    public static int getColorId(String name) {
        return colorId(name);
    }

    public static int getColorRes(String name) {
        return colorId(name);
    }

    /**
     * Returns the colour's resource id, not the colour. getColor(int) below turns that id into an
     * ARGB value.
     */
    public static int getColor(String name) {
        return colorId(name);
    }

    public static int getColor(int id) {
        return resources().getColor(id);
    }

    public static int color(int id) {
        return getColor(id);
    }

    // Dimensions

    public static int dimenId(String name) {
        return find(name, "dimen");
    }

    public static int dimen(String name) {
        return dimenId(name);
    }

    public static int getDimenId(String name) {
        return dimenId(name);
    }

    public static int getDimen(String name) {
        return dimenId(name);
    }

    public static int dimensionPixelSize(int id) {
        // Rounds to whole pixels and gives at least 1 for a nonzero size. getDimensionPixelOffset
        // below truncates instead, so 1.5 px gives 2 here and 1 there.
        return resources().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelOffset(int id) {
        return resources().getDimensionPixelOffset(id);
    }

    public static int dimenSize(String name) {
        // Turns a name into pixels in one step: a 16dp dimen on a density-3 screen gives 48.
        return dimensionPixelSize(dimenId(name));
    }

    // Styles, animations, arrays

    public static int styleId(String name) {
        return find(name, "style");
    }

    public static int style(String name) {
        return styleId(name);
    }

    public static int getStyleId(String name) {
        return styleId(name);
    }

    public static int getStyle(String name) {
        return styleId(name);
    }

    public static int animId(String name) {
        return find(name, "anim");
    }

    public static int anim(String name) {
        return animId(name);
    }

    public static int getAnimId(String name) {
        return animId(name);
    }

    public static int arrayId(String name) {
        return find(name, "array");
    }

    // Pixels

    public static int dpToPx(float dp) {
        // applyDimension multiplies by density and the cast truncates: 10.5 dp at density 1.5
        // gives 15.75, returned as 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources().getDisplayMetrics());
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dp(float dp) {
        return dpToPx(dp);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int pxToDp(int px) {
        // Float division, then truncation: 100 px at density 3 gives 33.33, returned as 33.
        return (int) (px / resources().getDisplayMetrics().density);
    }

    /**
     * Same value as pxToDp, widened to long.
     */
    public static long scalePixels(int px) {
        return pxToDp(px);
    }

    public static int getScreenWidth() {
        return resources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return resources().getDisplayMetrics().heightPixels;
    }
}
