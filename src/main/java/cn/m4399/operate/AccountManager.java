/*
 * Keeps one shared instance. Its checkAccount first has the provider registry check its cache,
 * then sends an account-status request. On success it copies four real-name fields from the reply
 * into the user model and persists it. Code 10605 calls fetchNotice on a new VipNoticeManager, and
 * any other failure is dropped.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.ProviderRegistry;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.result.ApiResult;

public class AccountManager
{
    /**
     * Created eagerly when the class loads; the private constructor keeps it the only instance.
     */
    private static final AccountManager INSTANCE = new AccountManager();

    private AccountManager()
    {
    }

    public static AccountManager getInstance()
    {
        return INSTANCE;
    }

    public void checkAccount()
    {
        ProviderRegistry.getInstance().checkCache();

        AccountStatusRequest.send(new Callback()
        {
            @Override
            public void onResult(ApiResult result)
            {
                if (result.isSuccess()) {
                    // The player's real-name check, as the server has it.
                    AccountStatusRequest status = (AccountStatusRequest) result.getData();
                    UserModel user = ProviderRegistry.getInstance().getUserModel();
                    user.change(status.idCardState, status.idChecked, status.idCardEditable, status.validateState);
                    user.persist();
                } else if (result.getCode() == 10605) {
                    new VipNoticeManager().fetchNotice();
                }
            }
        });
    }
}
