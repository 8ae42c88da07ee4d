/*
 * Keeps one shared registry of bulk export processes, keyed by process id and reached through a
 * lazily created singleton. Three maps work together. tasks holds every registered process until
 * removeTask is called, undergoingTasks marks the processes still running, and progressMap stores
 * their percentage. A process is added with addUndergoingTask before it starts and leaves the
 * running set through completeUndergoingTask, so a finished id that has not been removed reads as
 * 100 percent.
 */
package com.soldara.jiraxporter.component.bulkexport;

import com.soldara.jiraxporter.component.service.exception.BulkExportTaskNotFound;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class BulkExportManager {
    private static final Logger LOGGER = Logger.getLogger(BulkExportManager.class);

    private static BulkExportManager instance;
    private ConcurrentHashMap<String, Integer> progressMap = new ConcurrentHashMap<String, Integer>();
    private ConcurrentHashMap<String, String> undergoingTasks = new ConcurrentHashMap<String, String>();
    private ConcurrentHashMap<String, BulkExportProcess> tasks = new ConcurrentHashMap<String, BulkExportProcess>();

    /**
     * The method is static synchronized, so concurrent first calls create only one instance.
     */
    public synchronized static BulkExportManager getInstance() {
        if (instance == null) {
            instance = new BulkExportManager();
        }
        return instance;
    }

    public synchronized void addUndergoingTask(BulkExportProcess task) {
        if (undergoingTasks == null) {
            undergoingTasks = new ConcurrentHashMap<String, String>();
        }
        if (progressMap == null) {
            progressMap = new ConcurrentHashMap<String, Integer>();
        }
        // putIfAbsent keeps the first process registered under an id, so a second process with the
        // same id is neither stored nor able to reset progress to 0.
        undergoingTasks.putIfAbsent(task.getProcessId(), task.getProcessId());
        tasks.putIfAbsent(task.getProcessId(), task);
        progressMap.putIfAbsent(task.getProcessId(), 0);
    }

    public synchronized void completeUndergoingTask(String taskId) {
        if (undergoingTasks != null) {
            undergoingTasks.remove(taskId);
        }
        if (progressMap != null) {
            progressMap.remove(taskId);
        }
    }

    /**
     * For an unknown id, tasks.get returns null and the resulting exception is only logged.
     * Stopping asks the process to stop and leaves every map unchanged.
     */
    public synchronized void stopTask(String taskId) {
        try {
            BulkExportProcess currentTask = tasks.get(taskId);
            currentTask.forceStopProcess();
        } catch (Exception e) {
            LOGGER.error("Unable to stop BulkExportProcess: " + taskId);
        }
    }

    public synchronized void removeTask(String taskId) {
        if (tasks != null) {
            tasks.remove(taskId);
        }
    }

    public synchronized String getUndergoingTask(String taskId) {
        if (undergoingTasks == null) {
            return null;
        }
        return undergoingTasks.get(taskId);
    }

    public synchronized BulkExportProcess getTask(String taskId) {
        if (tasks == null) {
            return null;
        }
        return tasks.get(taskId);
    }

    /**
     * For example, an id that is completed but not removed returns 100, and an id that was never
     * added or was already removed throws BulkExportTaskNotFound.
     */
    public synchronized int getTaskProgress(String taskId) throws BulkExportTaskNotFound {
        if (getUndergoingTask(taskId) != null) {
            return progressMap.get(taskId).intValue();
        } else {
            if (getTask(taskId) != null) {
                return 100;
            }
        }

        throw new BulkExportTaskNotFound();
    }

    /**
     * Updates for ids outside the running set are dropped, so a late update after completion
     * cannot bring back a progress entry.
     */
    public synchronized void updateTaskProgress(String taskId, int progress) {
        if (getUndergoingTask(taskId) != null) {
            progressMap.put(taskId, progress);
        }
    }

    public synchronized int getNumberOfTasksInProgress() {
        if (undergoingTasks == null) {
            return 0;
        }
        return undergoingTasks.size();
    }
}
