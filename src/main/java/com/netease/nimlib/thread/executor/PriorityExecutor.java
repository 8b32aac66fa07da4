/*
 * Runs Runnables on a thread pool whose queue orders waiting work by priority, then by submission
 * order. execute and executeWithPriority wrap each Runnable in a PriorityTask, which the
 * comparator requires, and enqueue passes it to the current pool under the object lock. start
 * builds the pool from the config when none is live; shutdown detaches and stops the pool, and a
 * later start builds a new one. NamedThreadFactory gives the pool threads numbered names.
 */
package com.netease.nimlib.thread.executor;

import android.annotation.TargetApi;
import android.os.Build;

import com.netease.nimlib.log.Logger;

import java.util.Comparator;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityExecutor
  implements Executor
{
  /**
   * Runs each task synchronously on the caller's thread, with no queue or pool.
   */
  public static final Executor DIRECT = new Executor()
  {
    public final void execute(Runnable runnable)
    {
      runnable.run();
    }
  };
  private final String threadName;
  private final PriorityExecutor.ThreadPoolConfig config;
  private ExecutorService executor;
  /**
   * Three core threads, up to five in all, a 30-second keep-alive, and idle core threads may time
   * out.
   */
  public static PriorityExecutor.ThreadPoolConfig HIGH_CONFIG = new PriorityExecutor.ThreadPoolConfig(3, 5, 30000, true);

  /**
   * A single thread that stays alive while idle, since core timeout is off.
   */
  public static PriorityExecutor.ThreadPoolConfig LOW_CONFIG = new PriorityExecutor.ThreadPoolConfig(1, 1, 30000, false);
  /**
   * Casts both elements to PriorityTask, so any other Runnable in the queue would throw
   * ClassCastException; submit only through execute or executeWithPriority.
   */
  Comparator comparator = new Comparator()
  {
    public int compareRunnables(Runnable first, Runnable second)
    {
      return PriorityExecutor.PriorityTask.compareTasks(
          (PriorityExecutor.PriorityTask)first,
          (PriorityExecutor.PriorityTask)second);
    }

    public int compare(Object first, Object second)
    {
      return compareRunnables((Runnable)first, (Runnable)second);
    }
  };

  public PriorityExecutor(String threadName, PriorityExecutor.ThreadPoolConfig config)
  {
    this(threadName, config, true);
  }

  public PriorityExecutor(String threadName, PriorityExecutor.ThreadPoolConfig config, boolean startNow) {
    this.threadName = threadName;
    this.config = config;

    if (startNow)
      start();
  }

  private ExecutorService createExecutor(PriorityExecutor.ThreadPoolConfig poolConfig)
  {
    // The queue starts with capacity 11 and grows as needed. DiscardPolicy drops rejected tasks
    // without throwing.
    ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(poolConfig.corePoolSize, 
      poolConfig.maxPoolSize, poolConfig.keepAliveMillis, TimeUnit.MILLISECONDS, 
      new PriorityBlockingQueue(11, this.comparator), new NamedThreadFactory(this.threadName), new ThreadPoolExecutor.DiscardPolicy());
    setCoreTimeout(poolExecutor, poolConfig.allowCoreTimeout);

    return poolExecutor;
  }

  private void enqueue(Runnable runnable) {
    synchronized (this) {
      // When no pool is live, because it was never started or has been shut down, the task is
      // dropped without notice.
      if ((this.executor != null) && (!this.executor.isShutdown()))
        this.executor.execute(runnable);
    }
  }

  private static final void setCoreTimeout(ThreadPoolExecutor poolExecutor, boolean allow)
  {
    // allowCoreThreadTimeOut exists from API level 9; below that level the setting is skipped.
    if (Build.VERSION.SDK_INT >= 9)
      allowCoreTimeout(poolExecutor, allow);
  }

  @TargetApi(9)
  private static final void allowCoreTimeout(ThreadPoolExecutor poolExecutor, boolean allow)
  {
    poolExecutor.allowCoreThreadTimeOut(allow);
  }

  public void start() {
    synchronized (this) {
      if ((this.executor == null) || (this.executor.isShutdown()))
        this.executor = createExecutor(this.config);
    }
  }

  public void executeWithPriority(Runnable runnable, int priority) {
    enqueue(new PriorityExecutor.PriorityTask(runnable, priority));
  }

  public void execute(Runnable runnable) {
    enqueue(new PriorityExecutor.PriorityTask(runnable, 0));
  }

  public void shutdown() {
    // Detaches the pool under the lock and shuts it down outside the lock. Tasks already queued
    // still run, and new submissions are dropped until start is called again.
    ExecutorService oldExecutor = null;
    synchronized (this) {
      if (this.executor != null) {
        oldExecutor = this.executor;
        this.executor = null;
      }
    }
    if ((oldExecutor != null) && (!oldExecutor.isShutdown()))
      oldExecutor.shutdown();
  }

  public int getQueueSize()
  {
    int i = 0;
    // Reports the live pool's queue length and logs it; returns 0 when no pool exists.
    if ((this.executor != null) && ((this.executor instanceof ThreadPoolExecutor))) {
      Queue queue = ((ThreadPoolExecutor)this.executor).getQueue();
      if (queue != null) {
        i = queue.size();
      }
      Logger.log("response queue size = " + String.valueOf(i));
    }
    return i;
  }

  static class PriorityTask
    implements Runnable
  {
    private static int sequence = 0;
    private Runnable task;
    private int priority;
    private int order;

    public PriorityTask(Runnable task, int priority)
    {
      // order records creation sequence and breaks ties between tasks of equal priority.
      this.order = (sequence++);
      this.task = task;
      this.priority = priority;
    }

    public void run()
    {
      if (this.task != null)
        this.task.run();
    }

    // higher priority first, then submission order
    public static final int compareTasks(PriorityExecutor.PriorityTask first, PriorityExecutor.PriorityTask second)
    {
      // Example: priorities 5 and 0 give 0 - 5 = -5, so the priority-5 task runs first; two
      // priority-0 tasks with order 3 and 7 give -4, so order 3 runs first.
      return first.priority != second.priority ? second.priority - first.priority : first.order - second.order;
    }
  }

  static class NamedThreadFactory
    implements ThreadFactory
  {
    private final ThreadGroup group;
    private final AtomicInteger counter = new AtomicInteger(1);
    private final String namePrefix;

    NamedThreadFactory(String name)
    {
      SecurityManager securityManager = System.getSecurityManager();
      this.group = (securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup());
      // Threads are named name#1, name#2 and so on, counting per factory.
      this.namePrefix = (name + "#");
    }

    public Thread newThread(Runnable runnable)
    {
      // A stack size of 0 leaves the choice to the VM. Inherited daemon status and priority are
      // then reset, so every pool thread is non-daemon at normal priority 5.
      Thread thread = new Thread(this.group, runnable, this.namePrefix + this.counter.getAndIncrement(), 0L);

      if (thread.isDaemon()) {
        thread.setDaemon(false);
      }

      if (thread.getPriority() != 5) {
        thread.setPriority(5);
      }

      return thread;
    }
  }

  public static class ThreadPoolConfig
  {
    public int corePoolSize;
    public int maxPoolSize;
    public int keepAliveMillis;
    /**
     * On API 9 and above, lets core threads exit after keepAliveMillis of idleness.
     */
    public boolean allowCoreTimeout;

    public ThreadPoolConfig(int corePoolSize, int maxPoolSize, int keepAliveMillis, boolean allowCoreTimeout)
    {
      this.corePoolSize = corePoolSize;
      this.maxPoolSize = maxPoolSize;
      this.keepAliveMillis = keepAliveMillis;
      this.allowCoreTimeout = allowCoreTimeout;
    }
  }
}
