package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's privacy controller: the game overrides nothing, so it is empty. */
public abstract class TTCustomController {
}
