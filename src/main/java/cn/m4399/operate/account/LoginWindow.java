package cn.m4399.operate.account;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import cn.m4399.operate.AccountManager;
import cn.m4399.operate.AppUtils;
import cn.m4399.operate.AppContext;
import cn.m4399.operate.Callback;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.InitGate;
import cn.m4399.operate.Logger2;
import cn.m4399.operate.MessageToast;
import cn.m4399.operate.ResUtils2;
import cn.m4399.operate.UserRecorder;
import cn.m4399.operate.account.onekey.cu.CuLoginParams;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

import carrier.OneKeyAuth;
import net.Request;
import cn.m4399.operate.result.ApiResult;

/**
 * Coordinates the login flow and notifies observers with the logged-in user.
 */
class LoginWindow extends Observable {
	private static final LoginWindow sInstance = new LoginWindow();
	private int loginWay;
	private int switchTextId;
	private WeakReference activityRef;
	private ApiResult pendingResult;
	private UserModel previousUser;
	private Callback callback;
	private boolean resultDelivered;

	/**
	 * Requires start() to have set the callback; without one, the result is dropped and observers
	 * are not notified.
	 */
	private void deliverResult(ApiResult pndResult) {
		if (callback == null) {
			Logger2.warn("WARNING: Login callback is NULL!");
			return;
		}
		// Set before the callback runs, so a later loginAfterBind() only dismisses the login UI
		// and does not deliver a second result.
		resultDelivered = true;

		UserModel userModel = (UserModel) pndResult.data();
		int status = pndResult.code();
		// Codes 0, 200 and 100 are all reported as 16; listed codes pass through unchanged; any
		// other code becomes 25.
		if (status == 0 || status == 200 || status == 100) {
			status = 16;
		} else if (status == 22
				|| status == 18
				|| status == 20
				|| status == 23
				|| status == 26
				|| status == 607
				|| status == 608) {
			// keep status
		} else {
			status = 25;
		}
		// The callback is cleared before it is invoked, so each start() delivers at most once,
		// even if onResult re-enters.
		Callback tmp = callback;
		callback = null;
		// Codes 607 and 608 are passed on but always marked unsuccessful, whatever the source
		// result said.
		tmp.onResult(new ApiResult(
				status,
				status != 607 && status != 608 && pndResult.isSuccess(),
				pndResult.message(),
				userModel
		));

		// Observers run after the caller's callback and receive the same UserModel, which may be
		// null.
		setChanged();
		notifyObservers(userModel);
	}

	/**
	 * Shows a banner toast with the user's greeting; any failure is swallowed so that the login
	 * result is unaffected.
	 */
	private void showGreeting(final UserModel user) {
		try {
			final TextView greeting = (TextView) AppContext.inflate(ResUtils2.layout("m4399_ope_banner_login_greeting"));
			// An empty greeting shows no banner at all.
			if (TextUtils.isEmpty(user.greeting)) {
				return;
			}
			greeting.setText(user.greeting);
			greeting.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// The listener removes itself, so the gravity check runs only on the first
					// layout pass.
					greeting.getViewTreeObserver().removeOnPreDrawListener(this);
					if (greeting.getLineCount() > 1) {
						greeting.setGravity(Gravity.LEFT);
					}
					// Returning false skips this frame so the text is redrawn with the adjusted
					// gravity.
					return false;
				}
			});
			final MessageToast toast = MessageToast.create()
					.view(greeting)
					.gravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP)
					.animation(android.R.style.Animation_Toast)
					.width(ResUtils2.dimensionPixelSize(ResUtils2.dimen("m4399_ope_login_banner_width")))
					.duration(1000L);
			// The toast appears 1 s after scheduling and stays for 3 s. Posted to the main thread:
			// the greeting isn't in a window yet, and a view runs what it is posted only once it is.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					toast.show(3000L);
				}
			}, 1000L);
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Does nothing if the activity has been collected or is finishing; the callback is then never
	 * called.
	 */
	private void launchLogin(Callback callback) {
		Activity act = (Activity) activityRef.get();
		if (AppUtils.isActivityAlive(act)) {
			InitGate.getInstance().runWhenReady(act, callback);
		}
	}

	static LoginWindow getInstance() {
		return sInstance;
	}

	void requestLabelIndex(Callback listener) {
		HashMap<String, String> params = ProviderRegistry.getInstance()
				.commonParams();
		params.put("state", ProviderRegistry.getInstance()
				.currentUser().state);
		params.put("key", "sdk_login_window");

		Request.post()
				.url("https://m.sdkapi.example/openapiv2/label-index.html")
				.setBodyParams(params)
				.enqueueAs(AccountCallbackBase.class, listener);
	}

	/**
	 * After a phone bind, runs login again once and delivers the stored pending result.
	 */
	void loginAfterBind() {
		if (resultDelivered) {
			ProviderRegistry.getInstance().loginUi().dismiss();
			return;
		}

		LoginBindPhone.startBindPhone(
				(Activity) activityRef.get(),
				new Callback() {
					@Override
					public void onResult(ApiResult result) {
						// Only a successful bind with code 0 continues to the login step, or no bind
						// page to show (binding off).
						if (result != ApiResult.UNAVAILABLE && (!result.isSuccess() || result.code() != 0)) {
							return;
						}
						launchLogin(new Callback() {
							@Override
							public void onResult(ApiResult result) {
								if (!result.isSuccess()) {
									return;
								}
								UserModel userModel = ProviderRegistry.getInstance().currentUser();

								UserRecorder.record(userModel
										.isValid(), userModel.toUser());

								// For these login ways, the previous player's session is logged out
								// (quit=false keeps the stored session, now the new player's) and the
								// listener is told the account changed.
								if (loginWay == 24
										|| loginWay == 22
										|| loginWay == 21
										|| loginWay == 23
										|| loginWay == 25) {
									AccountLogout.logout(previousUser, false);
									DeviceInfo.LoginEventListener listener = DeviceInfo.getInstance().loginListener();
									if (listener != null) {
										listener.onAccountChanged(loginWay == 22, userModel
												.toUser());
									}
								}
								// The UI is dismissed before delivery, so observers see the login
								// window already closed.
								ProviderRegistry.getInstance().loginUi().dismiss();
								deliverResult(pendingResult);
								showGreeting(userModel);
								AccountManager.getInstance().checkAccount();
								// The player's play time counts from the login on (anti-addiction).
								ProviderRegistry.getInstance().getAntiAddictionGuard().refresh(userModel, false, false, r -> { });
							}
						});
					}
				}
		);
	}

	void start(final Activity activity, int way, Callback callback) {
		// Resets the delivery guard so that this run can report once.
		resultDelivered = false;
		activityRef = new WeakReference<>(activity);
		loginWay = way;
		switchTextId = ResUtils2.string("m4399_ope_account_switch");
		this.callback = callback;

		ProviderRegistry.getInstance().checkCache();
		// The carrier's one-key login comes first where the device has a number; without one, or
		// when the player picks another login way (80201), the login page opens.
		OneKeyAuth.prefetch(activity, new OneKeyAuth.Listener() {
			@Override
			public void onResult(int code, String maskedNumber, String accessCode) {
				if (code != 0) {
					openLoginPage(activity);
					return;
				}
				CuLoginParams.open(activity, maskedNumber, accessCode, new Callback() {
					@Override
					public void onResult(ApiResult result) {
						if (result.isSuccess()) {
							requestOneKeyAccount((String) result.data());
						} else if (result.code() == 80201) {
							openLoginPage(activity);
						} else {
							handleResult(result);
						}
					}
				});
			}
		});
	}

	/** The login page opens in the SDK's screen host; what it logs in comes to handleResult. */
	private void openLoginPage(Activity activity) {
		String gameKey = DeviceInfo.getInstance().getConfig().getGameKey();
		HtmlFragment.builder()
				.setFragmentClass(LoginWebFragment.class)
				.setEntryUrl("https://m.oauth-api.example/openapi/oauth.html?client_id=" + gameKey
						+ "&redirect_uri=https://m.oauth-api.example/openapi/oauth-callback.html")
				.setTitleRes(ResUtils2.stringId("m4399_ope_account_login_title"))
				.showFullscreen(activity, OperateActivity.class);
	}

	/** The account server trades the carrier's access code for the player of that number. */
	private void requestOneKeyAccount(String accessCode) {
		Request.post()
				.url("https://m.oauth-api.example/openapi/oauth-onekey.html")
				.setBodyParams(ProviderRegistry.getInstance().getSdkInfo().with("access_code", accessCode))
				.enqueueAs(AccountResultBase.class, new Callback() {
					@Override
					public void onResult(ApiResult result) {
						handleResult(result.isSuccess() ? new ApiResult(result, ((AccountResultBase) result.data()).user) : result);
					}
				});
	}

	/**
	 * A result that carries a player is a login: the player is kept and the login completes after
	 * the bind step and the session check (loginAfterBind). Any other result is delivered at once.
	 */
	void handleResult(ApiResult result) {
		if (result.isSuccess() && result.data() instanceof UserModel) {
			pendingResult = result;
			previousUser = ProviderRegistry.getInstance().currentUser();
			ProviderRegistry.getInstance().setUserModel((UserModel) result.data());
			loginAfterBind();
			return;
		}
		deliverResult(new ApiResult(result, new UserModel()));
	}
}
