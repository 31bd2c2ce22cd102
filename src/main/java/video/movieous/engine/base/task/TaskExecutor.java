/*
 * Runs Task subclasses after their delay on a pool of two scheduler threads that all tasks share.
 * execute only schedules the task, and the private run logs the group and name before calling
 * onRun.
 */
package video.movieous.engine.base.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import video.movieous.engine.base.utils.ULog;

/**
 * Runs each task's onRun on a worker thread, after the task's delay.
 */
public class TaskExecutor {
    /**
     * With only two threads, a third task due at the same moment waits until one of them is free.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2);

    public static void execute(Task task) {
        // The delay counts from this call, and execute returns before onRun starts.
        EXECUTOR.schedule(task::run, task.delayMs, TimeUnit.MILLISECONDS);
    }

    public abstract static class Task {
        private final String name;
        private final long delayMs;
        private final String group;

        public Task(String name, long delayMs, String group) {
            this.name = name;
            this.delayMs = delayMs;
            this.group = group;
        }

        private void run() {
            ULog.i("TaskExecutor", "run task: " + group + "/" + name);
            onRun();
        }

        public abstract void onRun();
    }
}
