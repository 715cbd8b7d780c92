package com.sigmob.windad;

/** Stand-in for Sigmob's start listener, with the method names the game calls. */
public interface OnInitializationListener {
    void OnInitializationSuccess();

    void OnInitializationFail(String error);
}
