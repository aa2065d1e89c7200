package com.brivitec.dev.timbr.scheduler;

import com.brivitec.dev.timbr.TreeCapitator;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Utility class to handle scheduling across different server implementations.
 * Supports Bukkit (Spigot, CraftBukkit), Paper and Folia (via reflection on their scheduler API).
 * 
 * This utility automatically detects which server implementation is running
 * and uses the appropriate scheduler.
 */
public final class SchedulerUtil {
    
    /**
     * Both flags are fixed once at class load and never change afterwards.
     */
    private static final boolean IS_PAPER;
    private static final boolean IS_FOLIA;
    
    static {
        // Check if running Paper (or Folia, which is a Paper fork)
        boolean paper = false;
        // Each probe only tests whether the class can be loaded; no instance is created.
        boolean folia = false;
        
        try {
            Class.forName("io.papermc.paper.thread.PaperAsyncScheduler");
            paper = true;
        } catch (ClassNotFoundException ignored) {
        }
        
        try {
            // Probed independently of the Paper check, so both flags can be true at once.
            Class.forName("io.papermc.paper.thread.FoliaScheduler");
            folia = true;
        } catch (ClassNotFoundException ignored) {
        }
        
        IS_PAPER = paper;
        IS_FOLIA = folia;
    }
    
    // Scheduler implementation instance
    private static SchedulerImplementation IMPL;
    
    static {
        // Initialize the appropriate scheduler implementation
        if (IS_FOLIA) {
            // Folia is tested before Paper because FoliaSchedulerImpl builds on
            // PaperSchedulerImpl. This block runs after the detection block above, as static
            // initializers run in source order, so the flags are already set.
            IMPL = new FoliaSchedulerImpl();
        } else if (IS_PAPER) {
            IMPL = new PaperSchedulerImpl();
        } else {
            IMPL = new BukkitSchedulerImpl();
        }
    }
    
    private SchedulerUtil() {
        // Prevent instantiation
    }
    
    /**
     * Check if the server is running Paper or a Paper fork
     * @return true if Paper detected, false otherwise
     */
    public static boolean isPaper() {
        return IS_PAPER;
    }
    
    /**
     * Check if the server is running Folia
     * @return true if Folia detected, false otherwise
     */
    public static boolean isFolia() {
        return IS_FOLIA;
    }
    
    /**
     * Get a human-readable name for the detected scheduler
     * @return Scheduler name (Folia, Paper, or Bukkit)
     */
    public static String getSchedulerName() {
        // Same precedence as the implementation choice, so the reported name matches the scheduler
        // in use.
        if (IS_FOLIA) return "Folia";
        if (IS_PAPER) return "Paper";
        return "Bukkit";
    }
    
    /**
     * Run a task (on Bukkit, on the server's main thread)
     * @param plugin The plugin instance
     * @param task The task to run
     * @return BukkitTask for tracking
     */
    public static BukkitTask runTask(Plugin plugin, Runnable task) {
        // Every public method delegates to the single implementation chosen at class load.
        return IMPL.runTask(plugin, task);
    }
    
    /**
     * Run a task with a delay
     * @param plugin The plugin instance
     * @param task The task to run
     * @param delayTicks Delay before running
     * @return BukkitTask for tracking
     */
    public static BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return IMPL.runTaskLater(plugin, task, delayTicks);
    }
    
    /**
     * Run a repeating task
     * @param plugin The plugin instance
     * @param task The task to run
     * @param delayTicks Initial delay before first run
     * @param periodTicks Period between runs
     * @return SchedulerTask for tracking
     */
    public static SchedulerTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        return wrap(IMPL.runTaskTimer(plugin, task, delayTicks, periodTicks));
    }
    
    /**
     * Run a task on the region that owns the location (Folia), or on the main thread elsewhere
     * @param plugin The plugin instance
     * @param location The location whose region runs the task
     * @param task The task to run
     * @return SchedulerTask for tracking
     */
    public static SchedulerTask runRegionTask(Plugin plugin, org.bukkit.Location location, Runnable task) {
        return wrap(IMPL instanceof FoliaSchedulerImpl folia
                ? folia.runTask(plugin, location, task) : IMPL.runTask(plugin, task));
    }
    
    /**
     * Run a task on the region where the entity is (Folia), or on the main thread elsewhere
     * @param plugin The plugin instance
     * @param entity The entity the task is about
     * @param task The task to run
     * @return SchedulerTask for tracking
     */
    public static SchedulerTask runEntityTask(Plugin plugin, org.bukkit.entity.Entity entity, Runnable task) {
        return runRegionTask(plugin, entity.getLocation(), task);
    }
    
    private static SchedulerTask wrap(BukkitTask task) {
        return task == null ? null : new SchedulerTask() {
            @Override
            public void cancel() {
                task.cancel();
            }
            
            @Override
            public boolean isCancelled() {
                return task.isCancelled();
            }
        };
    }
    
    /**
     * Run a task asynchronously
     * On Paper, this uses the native async scheduler
     * On Bukkit, this falls back to BukkitScheduler
     * @param plugin The plugin instance
     * @param task The task to run
     */
    public static void runAsync(Plugin plugin, Runnable task) {
        IMPL.runAsync(plugin, task);
    }
    
    /**
     * Run a task asynchronously with exception handling
     * Uncaught exceptions will be passed to the handler
     * @param plugin The plugin instance
     * @param task The task to run
     * @param exceptionHandler Handler for uncaught exceptions
     */
    public static void runAsync(Plugin plugin, Runnable task, Consumer<Throwable> exceptionHandler) {
        IMPL.runAsync(plugin, task, exceptionHandler);
    }
    
    /**
     * Run an async task that returns a CompletableFuture
     * On Paper: uses native PaperAsyncScheduler
     * On Bukkit: runs the supplier on the Bukkit async scheduler
     * @param plugin The plugin instance
     * @param supplier The task supplier to run
     * @param <T> The result type
     * @return CompletableFuture for the task result
     */
    public static <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier) {
        return IMPL.supplyAsync(plugin, supplier);
    }
    
    /**
     * Run an async task; the given executor is currently ignored
     * @param plugin The plugin instance
     * @param supplier The task supplier to run
     * @param executor The executor (unused)
     * @param <T> The result type
     * @return CompletableFuture for the task result
     */
    public static <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier, Executor executor) {
        return IMPL.supplyAsync(plugin, supplier, executor);
    }
    
    /**
     * Run a task asynchronously on the global regionscheduler
     * Used for non-world-specific tasks. The global tasks belong to the running TreeCapitator.
     * @param task The task to run
     */
    public static void runGlobalAsync(Runnable task) {
        IMPL.runGlobalAsync(task);
    }
    
    /**
     * Run a synchronous task on the global region scheduler
     * @param task The task to run
     * @return BukkitTask for tracking
     */
    public static BukkitTask runGlobalTask(Runnable task) {
        return IMPL.runGlobalTask(task);
    }
    
    /**
     * Run a task later on the global region scheduler
     * @param task The task to run
     * @param delayTicks Delay before running
     * @return BukkitTask for tracking
     */
    public static BukkitTask runGlobalTaskLater(Runnable task, long delayTicks) {
        return IMPL.runGlobalTaskLater(task, delayTicks);
    }
    
    /**
     * Run a repeating task on the global region scheduler
     * @param task The task to run
     * @param delayTicks Initial delay before first run
     * @param periodTicks Period between runs
     * @return BukkitTask for tracking
     */
    public static BukkitTask runGlobalTaskTimer(Runnable task, long delayTicks, long periodTicks) {
        return IMPL.runGlobalTaskTimer(task, delayTicks, periodTicks);
    }
    
    /**
     * Check if the current thread is the main server thread
     * On Paper/Folia, uses the native RegionScheduler check
     * On Bukkit, uses Bukkit.isPrimaryThread()
     * @return true if on main thread, false otherwise
     */
    public static boolean isMainThread() {
        return IMPL.isMainThread();
    }
    
    /**
     * Check if the current thread is a region thread
     * Always returns false on Bukkit
     * @return true if on a region thread, false otherwise
     */
    public static boolean isRegionThread() {
        return IMPL.isRegionThread();
    }
    
    /**
     * Interface for scheduler implementation
     */
    private interface SchedulerImplementation {
        BukkitTask runTask(Plugin plugin, Runnable task);
        BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);
        BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);
        
        void runAsync(Plugin plugin, Runnable task);
        void runAsync(Plugin plugin, Runnable task, Consumer<Throwable> exceptionHandler);
        
        <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier);
        <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier, Executor executor);
        
        void runGlobalAsync(Runnable task);
        BukkitTask runGlobalTask(Runnable task);
        BukkitTask runGlobalTaskLater(Runnable task, long delayTicks);
        BukkitTask runGlobalTaskTimer(Runnable task, long delayTicks, long periodTicks);
        
        boolean isMainThread();
        boolean isRegionThread();
    }
    
    /**
     * Bukkit scheduler implementation using traditional BukkitRunnable
     */
    private static class BukkitSchedulerImpl implements SchedulerImplementation {
        
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            return Bukkit.getScheduler().runTask(plugin, task);
        }
        
        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
            return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
        }
        
        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
            return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        }
        
        @Override
        public void runAsync(Plugin plugin, Runnable task) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
        
        @Override
        public void runAsync(Plugin plugin, Runnable task, Consumer<Throwable> exceptionHandler) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    // The handler runs on the same async thread as the task; anything it throws
                    // itself is not caught here.
                    exceptionHandler.accept(t);
                }
            });
        }
        
        @Override
        public <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier) {
            // Completed exactly once by the async task, either with the supplier's value or with
            // whatever it threw, so callers see failures through get or join.
            CompletableFuture<T> future = new CompletableFuture<>();
            
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    future.complete(supplier.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
            
            return future;
        }
        
        @Override
        public <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier, Executor executor) {
            // The executor argument is dropped; work always goes to the Bukkit async scheduler.
            return supplyAsync(plugin, supplier); // Bukkit doesn't distinguish executors
        }
        
        @Override
        public void runGlobalAsync(Runnable task) {
            Bukkit.getScheduler().runTaskAsynchronously(TreeCapitator.getInstance(), task);
        }
        
        @Override
        public BukkitTask runGlobalTask(Runnable task) {
            return new BukkitRunnable() {
                @Override
                public void run() {
                    task.run();
                }
            }.runTask(TreeCapitator.getInstance());
        }
        
        @Override
        public BukkitTask runGlobalTaskLater(Runnable task, long delayTicks) {
            return new BukkitRunnable() {
                @Override
                public void run() {
                    task.run();
                }
            }.runTaskLater(TreeCapitator.getInstance(), delayTicks);
        }
        
        @Override
        public BukkitTask runGlobalTaskTimer(Runnable task, long delayTicks, long periodTicks) {
            return new BukkitRunnable() {
                @Override
                public void run() {
                    task.run();
                }
            }.runTaskTimer(TreeCapitator.getInstance(), delayTicks, periodTicks);
        }
        
        @Override
        public boolean isMainThread() {
            return Bukkit.isPrimaryThread();
        }
        
        @Override
        public boolean isRegionThread() {
            // Always false for this implementation.
            return false; // Bukkit doesn't have region threads
        }
    }
    
    /**
     * Paper scheduler implementation using PaperAsyncScheduler via reflection.
     * Calls fall back to the Bukkit scheduler if the reflective invocation fails.
     */
    private static class PaperSchedulerImpl implements SchedulerImplementation {
        
        // Reflection fields for Paper API
        private final Method getAsyncScheduler;
        private final Method getGlobalRegionScheduler;
        private final Method runTask;
        private final Method runDelayed;
        private final Method runAtFixedRate;
        private final Method execute;
        private final Method executeAsync;
        private final Method submit;
        private final Method isMainThread;
        private final Method isRegionThread;
        
        /**
         * All methods are looked up up front, so a single missing one makes the whole constructor
         * fail.
         */
        PaperSchedulerImpl() {
            try {
                Class<?> bukkitClass = Bukkit.class;
                this.getAsyncScheduler = bukkitClass.getMethod("getAsyncScheduler");
                this.getGlobalRegionScheduler = bukkitClass.getMethod("getGlobalRegionScheduler");
                
                Class<?> asyncSchedulerClass = Class.forName("io.papermc.paper.thread.PaperAsyncScheduler");
                this.runTask = asyncSchedulerClass.getMethod("runTask", Plugin.class, Runnable.class);
                this.runDelayed = asyncSchedulerClass.getMethod("runDelayed", Plugin.class, Runnable.class, long.class, java.util.concurrent.TimeUnit.class);
                this.runAtFixedRate = asyncSchedulerClass.getMethod("runAtFixedRate", Plugin.class, Runnable.class, long.class, long.class, java.util.concurrent.TimeUnit.class);
                this.execute = asyncSchedulerClass.getMethod("execute", Runnable.class);
                this.executeAsync = asyncSchedulerClass.getMethod("executeAsync", Runnable.class);
                this.submit = asyncSchedulerClass.getMethod("submit", java.util.concurrent.Callable.class);
                
                Class<?> regionSchedulerClass = Class.forName("io.papermc.paper.thread.RegionScheduler");
                this.isMainThread = regionSchedulerClass.getMethod("isMainThread");
                this.isRegionThread = regionSchedulerClass.getMethod("isRegionThread");
            } catch (Exception e) {
                // Thrown while SchedulerUtil's static initializer runs, this surfaces as
                // ExceptionInInitializerError, and later uses of SchedulerUtil then fail with
                // NoClassDefFoundError.
                throw new RuntimeException("Failed to initialize Paper scheduler", e);
            }
        }
        
        @Override
        public BukkitTask runTask(Plugin plugin, Runnable task) {
            try {
                // The scheduler object is fetched again on every call and not cached.
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                // Any Exception inside the try, whether from the lookup, the invocation or the
                // BukkitTask cast, sends the task to the Bukkit scheduler instead.
                return (BukkitTask) runTask.invoke(asyncScheduler, plugin, task);
            } catch (Exception e) {
                // Fallback to Bukkit scheduler
                return Bukkit.getScheduler().runTask(plugin, task);
            }
        }
        
        @Override
        public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
            try {
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                return (BukkitTask) runDelayed.invoke(asyncScheduler, plugin, task, delayTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return Bukkit.getScheduler().runTaskLater(plugin, task, delayTicks);
            }
        }
        
        @Override
        public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
            try {
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                return (BukkitTask) runAtFixedRate.invoke(asyncScheduler, plugin, task, delayTicks, periodTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return Bukkit.getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
            }
        }
        
        @Override
        public void runAsync(Plugin plugin, Runnable task) {
            try {
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                execute.invoke(asyncScheduler, task);
            } catch (Exception e) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
            }
        }
        
        @Override
        public void runAsync(Plugin plugin, Runnable task, Consumer<Throwable> exceptionHandler) {
            try {
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                // The cast gives the lambda a target type, since Method.invoke takes plain Object
                // arguments.
                executeAsync.invoke(asyncScheduler, (Runnable) () -> {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        exceptionHandler.accept(t);
                    }
                });
            } catch (Exception e) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        exceptionHandler.accept(t);
                    }
                });
            }
        }
        
        @Override
        public <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier) {
            try {
                Object asyncScheduler = getAsyncScheduler.invoke(null);
                // The Callable cast is needed for the same reason; the Future cast is unchecked,
                // so a wrong result type only shows up when the value is used.
                java.util.concurrent.Future<T> future = (java.util.concurrent.Future<T>) submit.invoke(asyncScheduler, (java.util.concurrent.Callable<Object>) supplier::get);
                // Without an executor this runs on ForkJoinPool.commonPool(), whose thread blocks
                // in future.get() until the submitted task ends. A failure reaches callers wrapped
                // three times: ExecutionException inside RuntimeException inside
                // CompletionException.
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return future.get();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (Exception e) {
                // Same behaviour as BukkitSchedulerImpl.supplyAsync.
                return supplyAsyncBukkitFallback(plugin, supplier);
            }
        }
        
        private <T> CompletableFuture<T> supplyAsyncBukkitFallback(Plugin plugin, Supplier<T> supplier) {
            CompletableFuture<T> future = new CompletableFuture<>();
            
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try {
                    future.complete(supplier.get());
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            });
            
            return future;
        }
        
        @Override
        public <T> CompletableFuture<T> supplyAsync(Plugin plugin, Supplier<T> supplier, Executor executor) {
            // The executor argument is dropped here as well.
            return supplyAsync(plugin, supplier);
        }
        
        @Override
        public void runGlobalAsync(Runnable task) {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                // execute was resolved on PaperAsyncScheduler, and Method.invoke throws
                // IllegalArgumentException when the target is not an instance of that type, which
                // then sends the task to the Bukkit fallback.
                execute.invoke(globalScheduler, task);
            } catch (Exception e) {
                Bukkit.getScheduler().runTaskAsynchronously(TreeCapitator.getInstance(), task);
            }
        }
        
        @Override
        public BukkitTask runGlobalTask(Runnable task) {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                return (BukkitTask) runTask.invoke(globalScheduler, TreeCapitator.getInstance(), task);
            } catch (Exception e) {
                return new BukkitRunnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                }.runTask(TreeCapitator.getInstance());
            }
        }
        
        @Override
        public BukkitTask runGlobalTaskLater(Runnable task, long delayTicks) {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                return (BukkitTask) runDelayed.invoke(globalScheduler, TreeCapitator.getInstance(), task, delayTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return new BukkitRunnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                }.runTaskLater(TreeCapitator.getInstance(), delayTicks);
            }
        }
        
        @Override
        public BukkitTask runGlobalTaskTimer(Runnable task, long delayTicks, long periodTicks) {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                return (BukkitTask) runAtFixedRate.invoke(globalScheduler, TreeCapitator.getInstance(), task, delayTicks, periodTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                return new BukkitRunnable() {
                    @Override
                    public void run() {
                        task.run();
                    }
                }.runTaskTimer(TreeCapitator.getInstance(), delayTicks, periodTicks);
            }
        }
        
        @Override
        public boolean isMainThread() {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                // The cast unboxes the result, so a null return throws and ends in the
                // Bukkit.isPrimaryThread() fallback.
                return (boolean) isMainThread.invoke(globalScheduler);
            } catch (Exception e) {
                return Bukkit.isPrimaryThread();
            }
        }
        
        @Override
        public boolean isRegionThread() {
            try {
                Object globalScheduler = getGlobalRegionScheduler.invoke(null);
                return (boolean) isRegionThread.invoke(globalScheduler);
            } catch (Exception e) {
                // A failed lookup or invocation is reported as not being on a region thread.
                return false;
            }
        }
    }
    
    /**
     * Folia scheduler implementation - extends Paper with region-aware scheduling.
     * Region calls fall back to the non-region methods if the reflective invocation fails.
     */
    private static class FoliaSchedulerImpl extends PaperSchedulerImpl {
        
        private final Method getRegionScheduler;
        private final Method runTaskRegion;
        private final Method runDelayedRegion;
        private final Method runAtFixedRateRegion;
        
        FoliaSchedulerImpl() {
            // The Paper lookups run first and must all succeed before any Folia lookup is tried; a
            // failure in either step aborts construction.
            super();
            
            try {
                Class<?> bukkitClass = Bukkit.class;
                this.getRegionScheduler = bukkitClass.getMethod("getRegionScheduler");
                
                Class<?> foliaSchedulerClass = Class.forName("io.papermc.paper.thread.FoliaScheduler");
                this.runTaskRegion = foliaSchedulerClass.getMethod("runTask", Plugin.class, org.bukkit.Location.class, Runnable.class);
                this.runDelayedRegion = foliaSchedulerClass.getMethod("runDelayed", Plugin.class, org.bukkit.Location.class, Runnable.class, long.class, java.util.concurrent.TimeUnit.class);
                this.runAtFixedRateRegion = foliaSchedulerClass.getMethod("runAtFixedRate", Plugin.class, org.bukkit.Location.class, Runnable.class, long.class, long.class, java.util.concurrent.TimeUnit.class);
            } catch (Exception e) {
                throw new RuntimeException("Failed to initialize Folia scheduler", e);
            }
        }
        
        public BukkitTask runTask(Plugin plugin, org.bukkit.Location location, Runnable task) {
            try {
                Object regionScheduler = getRegionScheduler.invoke(null);
                return (BukkitTask) runTaskRegion.invoke(regionScheduler, plugin, location, task);
            } catch (Exception e) {
                // Falls back to the inherited location-free runTask, which can itself fall back to
                // the Bukkit scheduler, so one call may try up to three schedulers.
                return runTask(plugin, task);
            }
        }
        
        public BukkitTask runTaskLater(Plugin plugin, org.bukkit.Location location, Runnable task, long delayTicks) {
            try {
                Object regionScheduler = getRegionScheduler.invoke(null);
                return (BukkitTask) runDelayedRegion.invoke(regionScheduler, plugin, location, task, delayTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // The location is dropped on this fallback path.
                return runTaskLater(plugin, task, delayTicks);
            }
        }
        
        public BukkitTask runTaskTimer(Plugin plugin, org.bukkit.Location location, Runnable task, long delayTicks, long periodTicks) {
            try {
                Object regionScheduler = getRegionScheduler.invoke(null);
                return (BukkitTask) runAtFixedRateRegion.invoke(regionScheduler, plugin, location, task, delayTicks, periodTicks, java.util.concurrent.TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                // The location is dropped on this fallback path as well.
                return runTaskTimer(plugin, task, delayTicks, periodTicks);
            }
        }
    }
}
