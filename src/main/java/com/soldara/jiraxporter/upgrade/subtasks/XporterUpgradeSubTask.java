/*
 * Contract for one upgrade step, carried out by calling execute.
 */
package com.soldara.jiraxporter.upgrade.subtasks;

public interface XporterUpgradeSubTask {

    public void execute();

}
