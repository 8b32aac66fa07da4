/*
 * Crash report event that carries crash ids and the paths of their log files. It is built either
 * from a live Throwable, which computes an id and writes a log through CrashLogs, or from log
 * files already on disk. getOriginFiles lists the crash logs plus originPath, but deleteOriginFile
 * deletes only the crash logs. extraJson adds the session start time and the array of ids.
 */
package com.netease.nrtc.report.crash;

import android.text.TextUtils;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.base.utils.FileUtils;
import com.netease.yunxin.report.sdk.AbsFileEvent;
import com.netease.yunxin.report.sdk.ImmediatelyEventReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashFileEvent extends AbsFileEvent {

    private String originPath;
    private String crashDir;
    private List<String> crashIds = new ArrayList<>();
    private List<String> filePaths = new ArrayList<>();
    private Throwable throwable;

    /**
     * Constructor for a live crash: recordCrash fills crashIds and filePaths from the throwable.
     */
    private CrashFileEvent(String originPath, String crashDir, Throwable throwable) {
        this.originPath = originPath;
        this.crashDir = crashDir;
        this.throwable = throwable;
        recordCrash();
    }

    /**
     * Constructor for logs found on disk: both lists are copied in, and recordCrash returns at
     * once because throwable stays null.
     */
    private CrashFileEvent(String originPath, String crashDir, List<String> crashIds, List<String> filePaths) {
        this.originPath = originPath;
        this.crashDir = crashDir;
        this.crashIds.addAll(crashIds);
        this.filePaths.addAll(filePaths);
        recordCrash();
    }

    static CrashFileEvent create(String originPath, String crashDir, Throwable throwable) {
        return new CrashFileEvent(originPath, crashDir, throwable);
    }

    static CrashFileEvent createFromFiles(String originPath, String crashDir, List<String> crashIds, List<String> filePaths) {
        return new CrashFileEvent(originPath, crashDir, crashIds, filePaths);
    }

    /**
     * Adds nothing when there is no throwable or the id is empty. If writing the log fails, the id
     * is kept but no path is added.
     */
    private void recordCrash() {
        if (throwable == null) return;
        String stackTrace = CrashLogs.stackTraceOf(throwable);
        String crashId = CrashLogs.computeCrashId(stackTrace);
        if (TextUtils.isEmpty(crashId)) return;
        crashIds.add(crashId);
        File file = CrashLogs.writeCrashLog(crashDir, stackTrace, crashId);
        if (file != null) {
            filePaths.add(file.getAbsolutePath());
        }

    }

    @Override
    public List<String> getOriginFiles() {
        // Builds a new list so filePaths is left unchanged, and appends originPath last.
        List<String> files = new ArrayList<>(filePaths);
        files.add(originPath);
        return files;
    }

    @Override
    public boolean deleteOriginFile() {
        // Deletes only the crash log files, never originPath, and returns false in every case.
        FileUtils.deleteFiles(filePaths);
        return false;
    }

    @Override
    public void extraJson(JSONObject objectToFill) throws JSONException {
        // The "uid" field carries the session start time from EngineConfig2.
        objectToFill.put("uid", EngineConfig2.sessionStartTime);
        JSONArray jsonArray = new JSONArray();
        for (String id : crashIds) {
            jsonArray.put(id);
        }
        objectToFill.put("id", jsonArray);
    }

    @Override
    public Class reportClass() {
        return ImmediatelyEventReporter.class;
    }
}
