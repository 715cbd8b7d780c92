package cn.m4399.operate;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.result.ApiResult;

/**
 * The game box's (game center's) entry for a shared video: SUCCESS with the component of its
 * activity that takes a sent video, FAILURE when the installed game box has none.
 */
public abstract class GameBoxService {
    public static void connect(Callback callback) {
        // Only the game box's package is asked, for an activity that takes a sent video of any
        // type.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/*").setPackage("com.m4399.gamecenter");
        ResolveInfo info = ProviderRegistry.getInstance().getActivity().getPackageManager().resolveActivity(share, 0);
        // When nothing in that package matches, or the package is missing, the answer is FAILURE.
        if (info == null || info.activityInfo == null) {
            callback.onResult(ApiResult.FAILURE);
        } else {
            callback.onResult(new ApiResult(ApiResult.SUCCESS,
                    new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
        }
    }
}
