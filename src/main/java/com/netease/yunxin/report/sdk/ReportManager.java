/*
 * Keeps one manager per SDK type in a static map guarded by the class lock. Each manager owns a
 * HandlerThread whose Handler runs all its work in posting order. The work includes two reporters,
 * keyed by class, that share a zip directory emptied at construction. Public calls post onto that
 * thread, and addEvent routes each event to the reporter named by its reportClass. release
 * unregisters the manager, releases the reporters, and after 30 s marks it released and quits the
 * looper.
 */
package com.netease.yunxin.report.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.netease.yunxin.report.util.FileUtils2;
import com.netease.yunxin.report.util.SdkLogger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportManager {
    /**
     * Gives each manager thread a distinct numeric suffix.
     */
    private static final AtomicInteger THREAD_INDEX = new AtomicInteger(0);

    private static final String TAG = "ReportManager";

    /**
     * Maps SDK type to manager; accessed only under the ReportManager.class lock.
     */
    private static HashMap REPORT_MANAGER_MAP = new HashMap();

    private static final int NONE = -1;

    private static final long WAIT_QUIT_TIME = 30*1000;

    private static final String ZIP_DIR_NAME = "report_sdk_zip_";

    // work thread
    private Handler handler;

    // report
    private Map reportMap = new HashMap();

    /**
     * Offset from elapsedRealtime to server time; NONE means no server time has been set.
     */
    private long diffTime = NONE;

    // context
    private ReportComponent reportComponent;
    // release
    private AtomicBoolean released = new AtomicBoolean(false);

    private String threadName;
    ///////////////////////////////////////////////////
    //
    // root api function
    //
    ///////////////////////////////////////////////////
    private ReportManager(ReportComponent reportComponent) {
        this.reportComponent = reportComponent;
        // For SDK type "x", the first manager thread is "report_manager_x_1".
        threadName = "report_manager_"+this.reportComponent.getSdkType()+"_"+THREAD_INDEX.incrementAndGet();
        HandlerThread ht = new HandlerThread(threadName);
        ht.start();
        // Every post through this handler runs serially on the new thread.
        handler = new Handler(ht.getLooper());

        // The directory is prepared before the reporters are created, because both receive it.
        File zipDir = ensureZipDir();

        // Keying by class lets addEvent and setupEventTrackers look reporters up through a Class
        // value.
        reportMap.put(ImmediatelyEventReporter.class, new ImmediatelyEventReporter(handler, zipDir, reportComponent));
        reportMap.put(CycleEventReporter.class, new CycleEventReporter(handler, zipDir, reportComponent));

        // 注册logCallback
        SdkLogger.register(reportComponent);

        logI("create report manager : build info [ branch :master , commit : fea6377 , date : Sun Apr 26 10:34:28 2020 , host : builder@build-host.example ]");
        start();
    }

    public static ReportManager createInstance(String sdkType, ReportComponent reportComponent) {
        // Returns null for an empty type or a null component.
        if (TextUtils.isEmpty(sdkType) || reportComponent == null) {
            return null;
        }

        // The type must match the component's own type, because the map key and the component must
        // agree.
        if (!sdkType.equals(reportComponent.getSdkType())) {
            return null;
        }

        synchronized (ReportManager.class) {
            ReportManager result = (ReportManager) REPORT_MANAGER_MAP.get(sdkType);

            // An existing manager is returned as is; the component passed in this call is ignored.
            if (result != null) {
                return result;
            }

            result = new ReportManager(reportComponent);
            REPORT_MANAGER_MAP.put(sdkType, result);

            return result;
        }
    }

    // 准备 zip file dir
    private File ensureZipDir() {
        Context context = reportComponent.getContext();
        String name = ZIP_DIR_NAME + reportComponent.getSdkType();
        // Uses the app's external files directory, or falls back to a private internal directory
        // when external storage is unavailable or write permission is denied.
        File dir = context.getExternalFilesDir(name);
        if (dir == null || (PackageManager.PERMISSION_DENIED
                == context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getPackageName()))) {
            // 外部目录不可用或无权限
            dir = context.getDir(name, Context.MODE_PRIVATE);
        }

        // 计算文件夹内部是否有文件，如果有文件则全部删除
        String dirPath = dir.getAbsolutePath();

        boolean hasFile = false;

        File dirFile = new File(dirPath);
        // Treats any existing plain file, or any directory with entries, as leftovers to delete
        // before mkdirs recreates the directory.
        if (dirFile.isFile()) {
            hasFile = dirFile.exists();

        } else {
            String[] children = dirFile.list();
            if (children != null && children.length > 0) {
                hasFile = true;
            }
        }

        if (hasFile) {
            // 清空 zip dir
            FileUtils2.deleteRecursively(dir);
        }

        // 创建 zip dir
        dir.mkdirs();

        return dir;
    }

    public static ReportManager getInstance(String sdkType) {
        if (TextUtils.isEmpty(sdkType)) {
            return null;
        }

        synchronized (ReportManager.class) {
            return (ReportManager) REPORT_MANAGER_MAP.get(sdkType);
        }
    }

    private void logE(String msg) {
        SdkLogger.logError(reportComponent.getSdkType(), TAG, "report : "+threadName+" , "+msg);
    }

    private void logI(String msg) {
        SdkLogger.logInfo(reportComponent.getSdkType(), TAG, "report : "+threadName+" , "+msg);
    }

    // 在工作线程执行
    private void runOnWorkThread(Runnable cmd) {
        // After release completes, posts are dropped with only a log line.
        if (released.get()) {
            logI("already release");
            return;
        }

        handler.post(cmd);
    }

    private void runOnWorkThread(Runnable cmd, long delayMillis) {
        if (released.get()) {
            logI("already release");
            return;
        }

        handler.postDelayed(cmd, delayMillis);
    }

    private void setupEventTrackers(Class reportClass, HashMap eventMap) {
        // The reporter lookup and setup happen on the work thread, in order with other posted
        // work.
        runOnWorkThread(() -> {
            AbsEventReport report = (AbsEventReport) reportMap.get(reportClass);
            if (report == null) {
                // never occurred
                logE("setupTrackers err , reportClass is must be ImmediatelyEventReporter or CycleEventReporter");
                return;
            }

            report.setupTrackers(eventMap);
        });
    }

    private void start() {
        // 启动轮询任务
        runOnWorkThread(() -> {
            // Monitoring starts on the work thread.
            for (AbsEventReport report : (Collection<AbsEventReport>) reportMap.values()) {
                report.startMonitor();
            }
        });

        logI("startMonitor");
    }

    /**
     * 添加事件
     * @param event 监控event
     */
    public void addEvent(IEvent event) {
        // Null events are ignored.
        if (event == null) {
            return;
        }

        // work thread
        runOnWorkThread(() -> {
            // The event decides which reporter handles it; an unknown class is logged and the
            // event is discarded.
            AbsEventReport report = (AbsEventReport) reportMap.get(event.reportClass());
            if (report == null) {
                logE("cannot find report , event : "+event);
                return ;
            }

            report.addEvent(event);
        });

    }

    /**
     * 获取事件时间戳
     *
     * @return long类型时间戳，毫秒
     */
    public long getEventTimestamp() {
        // Example: server start 1,000,000 set when elapsedRealtime is 40,000 gives diffTime
        // 960,000; at elapsedRealtime 50,000 this returns 1,010,000.
        if (diffTime != NONE) {
            return SystemClock.elapsedRealtime() + diffTime;

        } else {
            // Falls back to device wall-clock time.
            return System.currentTimeMillis();
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // Removing the map entry first makes getInstance return null right away and lets
        // createInstance build a fresh manager.
        synchronized (ReportManager.class) {
            REPORT_MANAGER_MAP.remove(reportComponent.getSdkType());
            SdkLogger.unregister(reportComponent);
        }

        // Reporters are released on the work thread, after work queued earlier.
        runOnWorkThread(() -> {
            for (AbsEventReport report : (Collection<AbsEventReport>) reportMap.values()) {
                report.release();
            }
        });

        // Deferred by 30 s so that queued tasks can still run; until this runs, released stays
        // false and new posts are still accepted.
        runOnWorkThread(() -> {
            released.set(true);

            if (handler != null) {
                // On API 18 and above, quitSafely still delivers messages already due, while quit
                // discards everything pending.
                if (Build.VERSION.SDK_INT >= 18) {
                    handler.getLooper().quitSafely();

                } else {
                    handler.getLooper().quit();
                }
            }

        }, WAIT_QUIT_TIME);

        logI("release");
    }

    /**
     * 设置服务器启动时间
     * @param serverStartTime 服务器启动时间
     */
    public void setServerStartTime(long serverStartTime) {
        // Non-positive values are ignored and leave the previous offset in place.
        if (serverStartTime <= 0) {
            return;
        }

        this.diffTime = serverStartTime - SystemClock.elapsedRealtime();
    }

    public void setSessionId(String sessionId) {
        // Both reporters receive the same session ID.
        runOnWorkThread(() -> {
            for (AbsEventReport report : (Collection<AbsEventReport>) reportMap.values()) {
                report.setSessionId(sessionId);
            }
        });
        logI("session id " + sessionId);
    }

    /**
     * The trackers go to the cycle reporter; the method below sends them to the immediate one.
     */
    public void setupCycleEventTrackers(HashMap trackers) {
        setupEventTrackers(CycleEventReporter.class, trackers);
    }

    public void setupImmediatelyEventTrackers(HashMap trackers) {
        setupEventTrackers(ImmediatelyEventReporter.class, trackers);
    }
}
