package cn.m4399.operate;

import cn.m4399.operate.result.ApiResult;

public class AccountManager
{
    private static final AccountManager INSTANCE = new AccountManager();

    private AccountManager()
    {
    }

    public static AccountManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Runs the session check first, then asks for the account status.
     */
    public void checkAccount()
    {
        SessionChecker.check();

        AccountStatusRequest.send(new Callback()
        {
            @Override
            public void onResult(ApiResult result)
            {
                if (result.isSuccess()) {
                    // 结果数据的类型从不实例化, 此处总是抛出 NullPointerException
                    CastGuard.rejectNonNull(result.getData());
                    // Unconditional throw; a successful result never gets past this branch.
                    throw null;
                } else if (result.getCode() == 10605) {
                    new VipNoticeManager().fetchNotice();
                }
            }
        });
    }
}
