package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/** The activity in which the SDK's pages ({@code AbsFragment}s) open. */
public class OperateActivity extends AbsActivity {
}
