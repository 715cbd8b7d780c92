/*
 * Looks up resource ids by name within the context's own package. The typed getters turn a lookup
 * result of 0, meaning not found, into a Resources.NotFoundException carrying the key.
 */
package cn.m4399.operate;

import android.content.Context;
import android.content.res.Resources;

public abstract class ResUtils {

    public static int getIdRes(Context context, String key) {
        int resId = getResId(context, key, "id");
        if (resId == 0) throw new Resources.NotFoundException(key);
        return resId;
    }

    /**
     * Returns 0 when no resource matches; callers of this method must check for 0 themselves.
     */
    public static int getResId(Context context, String key, String defType) {
        return context.getResources()
                .getIdentifier(key, defType, context.getPackageName());
    }

    public static int getDrawableRes(Context context, String key) {
        int resId = getResId(context, key, "drawable");
        if (resId == 0) throw new Resources.NotFoundException(key);
        return resId;
    }

    public static int getAnimRes(Context context, String key) {
        int resId = getResId(context, key, "anim");
        if (resId == 0) throw new Resources.NotFoundException(key);
        return resId;
    }
}
