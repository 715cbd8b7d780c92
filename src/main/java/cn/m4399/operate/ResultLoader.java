package cn.m4399.operate;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

/**
 * The storage permission that the trim editor's saved clips need: SUCCESS once the game holds it
 * (from Android 10 the app's own folder needs none); otherwise the system is asked for it and
 * FAILURE is handed on.
 */
public abstract class ResultLoader {
    public static void load(Callback callback) {
        Activity activity = ProviderRegistry.getInstance().getActivity();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // From Android 10 no grant is checked. Before that, SUCCESS needs WRITE_EXTERNAL_STORAGE
        // to be held already.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(ApiResult.SUCCESS);
        } else {
            // The grant arrives later, in the activity, under request code 0. This call still
            // reports FAILURE, so the caller must ask again after a grant.
            ActivityCompat.requestPermissions(activity, new String[] {permission}, 0);
            callback.onResult(ApiResult.FAILURE);
        }
    }
}
