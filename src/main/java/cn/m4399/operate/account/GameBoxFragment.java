/*
 * Hosts the game box OAuth login without any view of its own. onCreate either starts the game box
 * activity through GameBoxOauthHandler or, when the SDK is not ready, reports a broken state and
 * closes. The game box's reply comes back through onActivityResult to the same handler, which
 * passes the outcome to the login window and finishes the activity.
 */
package cn.m4399.operate.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.OperateConfig2;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.result.ApiResult;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.provider.ProviderRegistry;

public class GameBoxFragment extends OperateFragment {
    private final GameBoxOauthHandler oauthHandler = new GameBoxOauthHandler();

    @Override
    protected int getLayoutId() {
        // Layout id 0 here and a null view from onCreateView leave the fragment with no UI.
        return 0;
    }

    @Override
    protected void initViews() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded for every request code; the handler ignores any code other than its own 520.
        oauthHandler.handleActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final OperateConfig2 config = DeviceInfo.getInstance().getConfig();
        try {
            // A missing config, or a provider that is not ready, takes the broken-state path:
            // animation settings are applied, a toast is shown, the login window gets failed
            // result code 5, and the activity is closed.
            if (config == null || !getProvider().isApplicationReady()) {
                // Without a context, nothing is applied or reported, and the activity is left
                // open.
                if (getContext() == null) {
                    Logger2.info("GameBoxFragment onCreate getContext is null");
                    return;
                }
                final AppContext.AnimationConfig animationConfig
                        = new AppContext.AnimationConfig(getContext().getApplicationContext());
                animationConfig
                        .setGameKey(config == null ? null : config.getGameKey())
                        .setModuleName(ProviderRegistry.moduleName)
                        .setSdkName(ResUtils2.getString(ResUtils2.stringId("m4399_ope_init_prompt_sdk_name")))
                        .setSdkVersion(ProviderRegistry.getSdkVersion())
                        .setBuildType("release")
                        .setFlavor("operate")
                        .setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                        .setEnterAnim(ResUtils2.animId("m4399_ope_support_slide_in_right"))
                        .setExitAnim(ResUtils2.animId("m4399_ope_support_slide_out_left"))
                        .setPopEnterAnim(ResUtils2.animId("m4399_ope_support_slide_in_left"))
                        .setPopExitAnim(ResUtils2.animId("m4399_ope_support_slide_out_right"))
                        .setAnimStyle(ResUtils2.styleId("m4399.Anim.Slide"))
                        .setCompatNotch(config != null && config.isCompatNotch())
                        .setEnabled(true);

                AppContext.apply(animationConfig);
                ToastUtils.show(ResUtils2.stringId("m4399_error_broken_state"));
                LoginWindow.getInstance().handleResult(new ApiResult(5,
                        false, ResUtils2.stringId("m4399_error_broken_state")));
                finishActivity2();
                return;
            }
            final Bundle intent = getArguments();
            // With no arguments, the login is never started and no result reaches the login
            // window.
            if (intent == null) {
                Logger2.info("GameBoxFragment onCreate getArguments is null");
                return;
            }
            // The action string comes from the arguments and falls back to the game center OAuth
            // action when the key is absent.
            oauthHandler.startGameBoxOauth(this, intent.getString("LoginRelayFragment.KEY_ACTION_OAUTH",
                    "com.m4399.gamecenter.action.OAUTH"));
        } catch (Exception e) {
            // Any exception in either path is printed and swallowed, so the login window gets no
            // result from here.
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
