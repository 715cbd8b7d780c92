package cn.m4399.operate;

import androidx.core.content.FileProvider;

/**
 * The SDK's file provider, {@code <package>.<providerTag>.FileProvider}: its own class, as the
 * manifest's two provider entries (the ad SDK's and this one) can't share one.
 */
public class OperateFileProvider extends FileProvider {
}
