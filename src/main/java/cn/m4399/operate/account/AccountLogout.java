/*
 * Ends a player's sign-in on both the server and the device. logout tells the server when the
 * given user is valid, closes any online session, optionally clears the stored session and always
 * empties the "key_cloud_ext" preference. logoutAll signs out the current user the same way, then
 * clears the session and the user record, resets the account UI, tells the login listener and
 * reopens the account page.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;

import java.util.Map;

import net.Request;

abstract class AccountLogout {

	/**
	 * Sends the user's state together with that uid's own params; fire() sends it without waiting
	 * for any answer.
	 */
	private static void logoutRemotely(UserModel user) {
		Map<String, String> params = ProviderRegistry.getInstance()
				.userParams(user.uid);
		params.put("state", user.state);

        //通知服务端退出登录
		Request.post()
				.url("https://m.sdkapi.example/openapiv2/oauth-out.html")
				.setBodyParams(params)
				.fire();
	}

	static void logout(UserModel user, boolean quit) {
		if (user.isValid()) {
			logoutRemotely(user);
		}
		if (ProviderRegistry.getInstance().onlineSession() != null) {
			ProviderRegistry.getInstance().onlineSession().close();
		}

		// With quit false the stored session stays, for callers that have already stored a new
		// player there.
		if (quit) {
            //清除当前session
			LoginFlow.clearSession();
		}
		// Runs on every call, even when the user was not valid.
		Prefs.putString("key_cloud_ext", "");
	}

	static void logoutAll(boolean force) {
		UserModel user = ProviderRegistry.getInstance().currentUser();
		if (user.isValid()) {
			if (ProviderRegistry.getInstance().onlineSession() != null) {
				ProviderRegistry.getInstance().onlineSession().close();
			}
			// Unlike logout, this uses the common params, not the per-uid ones.
			Map<String, String> params = ProviderRegistry.getInstance()
					.commonParams();
			params.put("state", user.state);
			Request.post()
					.url("https://m.sdkapi.example/openapiv2/oauth-out.html")
					.setBodyParams(params)
					.fire();
		}

		// Everything from here runs even when no valid user was signed in.
		LoginFlow.clearSession();
		UserRecorder.record(false, new UserInfo());
		ProviderRegistry.getInstance().accountUi().reset();

		DeviceInfo.LoginEventListener listener = DeviceInfo.getInstance().loginListener();
		if (listener != null) {
			listener.onLogout(force);
		}

		AccountLauncher.showAccountPage(ProviderRegistry.getInstance().getActivity());
	}
}
