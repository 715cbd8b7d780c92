/*
 * Gives full-screen fragment subclasses the registry returned by ProviderRegistry.getInstance.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.ProviderRegistry;

public abstract class OperateFragment extends AbsFullScreenFragment {

    protected final ProviderRegistry getProvider() {
        return ProviderRegistry.getInstance();
    }
}
