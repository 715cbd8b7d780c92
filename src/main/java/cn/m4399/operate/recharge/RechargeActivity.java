package cn.m4399.operate.recharge;

import android.app.Activity;

/**
 * The SDK's recharge screen. The display-state tracker reloads nothing over it; the recharge
 * pages themselves come with the payment side.
 */
public class RechargeActivity extends Activity {
}
