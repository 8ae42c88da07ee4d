package com.atlassian.sal.api.upgrade;

import java.util.Collection;

import com.atlassian.sal.api.message.Message;

/** Stand-in for SAL's PluginUpgradeTask: the host runs the tasks of a plug-in in build-number order. */
public interface PluginUpgradeTask {

    int getBuildNumber();

    String getShortDescription();

    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
