package com.telteno.activitymonitor;

/**
 * One rule of the interception manager: decides whether a task is intercepted and tells the
 * listeners about it.
 */
public interface IActivityInterceptor {

    /**
     * Called when the screen goes off (false) or the user is back (true); returns a task to
     * report again, or null.
     */
    TaskInfo pollTask(boolean foreground);

    /**
     * Returns true when the task was intercepted.
     */
    boolean interceptTask(TaskInfo task);

    void notifyInterceptionListener(IActivityInterceptionListener listener, TaskInfo task);
}
