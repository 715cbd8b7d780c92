package cn.m4399.operate.recharge;

import cn.m4399.operate.support.app.AbsActivity;

/** The activity in which the recharge pages (pay result, order history) open. */
public class RechargeActivity extends AbsActivity {
}
