package com.atlassian.sal.api.lifecycle;

/** Stand-in for SAL's LifecycleAware: the host calls onStart once the plug-in is up, onStop when it goes down. */
public interface LifecycleAware {

    void onStart();

    void onStop();
}
