package cn.m4399.operate.main.comment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.AppUtils2;
import cn.m4399.operate.Callback;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.ProviderRegistry;

import cn.m4399.operate.result.ApiResult;

/**
 * Opens the game detail page of the game center and reports the comment check result.
 */
public class CommentFragment extends OperateFragment {
    @Override
    protected int getLayoutId() {
        // No layout, and onCreateView returns null, so nothing is shown.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Launched from onCreate, before any view exists.
        openGameDetail();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    private void openGameDetail() {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.setPackage("com.m4399.gamecenter");
        ProviderRegistry registry = ProviderRegistry.getInstance();

        intent.putExtra("routerUrl", "gamedetail/activity");
        registry.getLegacyConfig();
        // The game is identified by the host app's package name.
        intent.putExtra("intent.extra.game.package_name", getActivity().getPackageName());
        intent.putExtra("intent.extra.gamedetail.tab", "comment");
        try {
            // Request code 1; onActivityResult looks at neither the code nor the result.
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // Without the game box there is nowhere to comment.
            registry.pendingCallback.onResult(ApiResult.FAILURE);
            finishActivity2();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ActionLauncher.compareVersion(AppUtils2.getGameBoxVersionName(), "6.7.0.0") >= 0) {
            ProviderRegistry.getInstance().commentProvider.checkComment(new Callback() {
                @Override
                public void onResult(ApiResult result) {
                    // Only the recheck's success flag is passed on; its code and message are
                    // dropped.
                    ProviderRegistry.getInstance().pendingCallback.onResult(
                            result.isSuccess() ? ApiResult.SUCCESS : ApiResult.FAILURE);
                }
            });
        } else {
            ProviderRegistry.getInstance().pendingCallback.onResult(ApiResult.SUCCESS);
        }

        // Closes right away; the recheck's answer arrives later through its own callback.
        finishActivity2();
    }
}
