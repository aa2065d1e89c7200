// Stand-in for the Paper server (not the real server): a scheduler driven by the server's ticks. A task
// due in 0 ticks runs on the next tick; async tasks run at once on worker threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;

public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, -1);
    }

    @Override
    public synchronized BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        requireOwner(plugin);
        Task scheduled = new Task(plugin, task, true, period);
        scheduled.nextRun = currentTick + Math.max(1, delay);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        requireOwner(plugin);
        Task scheduled = new Task(plugin, task, false, -1);
        async.execute(() -> {
            if (!scheduled.isCancelled()) task.run();
        });
        return scheduled;
    }

    /** As on the server, every task belongs to a plugin. */
    private static void requireOwner(Plugin plugin) {
        // Only a null plugin is refused, while the real scheduler also rejects null tasks and
        // disabled plugins.
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            // Async tasks are not in this list, so cancelTasks does not mark them cancelled,
            // unlike the real server.
            if (task.owner == plugin) task.cancel();
        }
    }

    /** Host side: runs the sync tasks due on the next tick, in the order they were scheduled. */
    public void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(Task::isCancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) due.add(task);
            }
        }
        for (Task task : due) {
            if (task.isCancelled()) continue;
            // A period of 0 runs once here, while the real scheduler treats it as 1 and repeats
            // every tick.
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                task.cancel();
            }
            // An exception is not caught and logged as on the real server, so it ends this
            // heartbeat.
            task.runnable.run();
        }
    }

    /** Host side: waits for the async tasks already started, then stops the workers. */
    public void shutdown() {
        async.shutdown();
        try {
            async.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private volatile boolean cancelled;
        private long nextRun;

        private Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
