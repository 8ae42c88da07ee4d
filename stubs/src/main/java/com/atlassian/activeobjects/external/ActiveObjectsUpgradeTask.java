package com.atlassian.activeobjects.external;

/**
 * Stand-in for the Active Objects upgrade task contract: run once when the model version rises.
 */
public interface ActiveObjectsUpgradeTask {

    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
