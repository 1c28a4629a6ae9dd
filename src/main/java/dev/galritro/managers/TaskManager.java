package dev.galritro.managers;

import java.util.Map;

/**
 * Scheduled maintenance tasks; HologramManager cleanup calls clearAllCache.
 */
public interface TaskManager {
    void startMaintenanceTasks();
    void cancelAllTasks();
    boolean areTasksRunning();
    String getTaskStatus();
    void restartTask(String taskName);
    void forceSave();
    Map<String, Boolean> getDetailedTaskStatus();
    /** Returns true if a named task is currently active. */
    boolean isTaskActive(String taskName);
    void clearAllCache();
}
