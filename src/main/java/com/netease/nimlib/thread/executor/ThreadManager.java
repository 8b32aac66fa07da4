/*
 * Hands out Handlers bound to named HandlerThreads, starting each thread on its first request and
 * keeping it in threadMap for reuse. It also supplies Handlers for the main looper. Each
 * getHandler call builds a new Handler over the shared looper, so every handler for one name runs
 * on the same thread.
 */
package com.netease.nimlib.thread.executor;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.HashMap;

public final class ThreadManager
{
  private static Handler mainHandler;
  private static ThreadManager ins = null;
  private final HashMap<String, HandlerThread> threadMap;

  public static Handler getMainHandler(Context context)
  {
    if (mainHandler == null) {
      // Created once from the first context passed in; later calls return it whatever context they
      // pass.
      mainHandler = new Handler(context.getMainLooper());
    }
    return mainHandler;
  }

  public static Handler newMainHandler(Context context) {
    return new Handler(context.getMainLooper());
  }

  private ThreadManager()
  {
    this.threadMap = new HashMap();
  }

  private HandlerThread getThread(String name) {
    // Holding the map lock makes lookup, replacement and start a single step, so concurrent
    // callers for one name get the same thread.
    synchronized (this.threadMap) {
      HandlerThread thread = (HandlerThread)this.threadMap.get(name);
      // a thread without a looper has quit and gets replaced
      if (thread != null && thread.getLooper() == null) {
        this.threadMap.remove(name);
        thread = null;
      }
      if (thread == null) {
        // The map key stays the raw name, so an empty name and "DEFAULT" get two threads that
        // share the name NIM-HT-DEFAULT.
        thread = new HandlerThread(threadNameOf(name));
        thread.start();
        this.threadMap.put(name, thread);
      }
      return thread;
    }
  }

  public static synchronized ThreadManager getInstance() {
    if (ins == null) {
      ins = new ThreadManager();
    }
    return ins;
  }

  private static String threadNameOf(String name) {
    return "NIM-HT-" + (TextUtils.isEmpty(name) ? "DEFAULT" : name);
  }

  public final Handler getDefaultHandler() {
    return getHandler("DEFAULT");
  }

  public final Handler getHandler(String name) {
    // HandlerThread.getLooper waits until the started thread has prepared its looper.
    return new Handler(getThread(name).getLooper());
  }

  public final Handler getMiscHandler() {
    return getHandler("MISC");
  }
}
