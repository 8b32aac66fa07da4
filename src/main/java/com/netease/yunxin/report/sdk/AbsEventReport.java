/*
 * Collects events in trackers keyed by event class, posts them as one JSON document to the
 * configured server, and uploads the attachments of file events as zip archives through NosFacade.
 * setupTrackers must fill the map before addEvent can route anything. report builds a body of the
 * form {"common", "event"}, posts it, and checkRetry marks every tracker. On failure it schedules
 * another report on the handler. A failed zip or upload schedules uploadAllFile in the same way.
 * Pending retries are kept in two maps keyed by their execution time, so that retries within 10
 * seconds of each other collapse into one.
 */
package com.netease.yunxin.report.sdk;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.yunxin.nos.sdk.NosComponent;
import com.netease.yunxin.nos.sdk.NosFacade;
import com.netease.yunxin.nos.sdk.UploadCallback;
import com.netease.yunxin.report.util.FileUtils2;
import com.netease.yunxin.report.util.HttpHelper;
import com.netease.yunxin.report.util.SdkLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the class help to report
 */
public abstract class AbsEventReport {

    private static final String UTF_8 = "UTF-8";

    private static final String HEADER_CONTENT_TYPE = "Content-Type";

    private static final String HEADER_KEY_APP_KEY = "appkey";

    private static final String HEADER_SDK_VERSION = "sdkver";
    private static final String HEADER_SDK_TYPE = "sdktype";
    private static final String HEADER_PLATFORM = "platform";

    private static final String CODE_KEY = "code";

    /**
     * Written into the common JSON only when it is non-null and no assembler is set.
     */
    private String sessionId = null;
    /**
     * Looked up with event.getClass(), so an event whose class is a subclass of a registered class
     * finds no tracker.
     */
    private HashMap<Class<?>, AbsEventTracker> trackerMap = new HashMap<>();

    /**
     * Scheduled report retries, keyed by their SystemClock.elapsedRealtime() execution time in ms.
     * A task removes its own key when it runs.
     */
    private LongSparseArray<RetryTask> retryReportTasks = new LongSparseArray<>();

    /**
     * Scheduled file-upload retries, kept with the same keying and removal as retryReportTasks.
     */
    private LongSparseArray<RetryTask> retryFileTasks = new LongSparseArray<>();


    /**
     * Carries its execution time so that the wrapper built in postNextTask can remove its own key
     * from the map before running the action.
     */
    static class RetryTask implements Runnable {
        long innerExecuteTime;
        Runnable innerAction;

        RetryTask(long innerExecuteTime, Runnable innerAction) {
            this.innerExecuteTime = innerExecuteTime;
            this.innerAction = innerAction;
        }

        @Override
        public void run() {
            if (innerAction == null) {
                return;
            }
            innerAction.run();
        }
    }


    protected Handler handler;
    protected ReportComponent reportComponent;
    private String mServer;
    protected boolean released;

    private File zipDir;


    /**
     * The server is read once here, so later changes to the component's server do not affect this
     * instance.
     */
    AbsEventReport(Handler handler, File zipDir, ReportComponent reportComponent) {
        this.handler = handler;
        this.reportComponent = reportComponent;
        this.zipDir = zipDir;
        mServer = reportComponent.getServer();
        NosFacade.setupOnce(new NosComponent.Builder(reportComponent.getContext(), reportComponent.getAppKey()).build(), false);
    }


    protected abstract String tag();

    final String logTag() {
        return tag() + "_AbsEventReport";
    }


    /**
     * released is set before the final report, so addEvent already ignores new events while that
     * report, and any retry it schedules, still runs.
     */
    public void release() {
        released = true;
        report();
    }

    /**
     * Reopens addEvent and clears every tracker. Retry tasks already posted in retryReportTasks
     * and retryFileTasks stay scheduled.
     */
    public void startMonitor() {
        released = false;
        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            entry.getValue().clear();
        }
    }

    public void addEvent(IEvent event) {
        if (event == null || released) {
            return;
        }
        // An event with no tracker for its exact class is logged and dropped, and no file upload
        // is started for it.
        AbsEventTracker trace = trackerMap.get(event.getClass());
        if (trace == null) {
            SdkLogger.logError(reportComponent.getSdkType(), tag(), "cannot find trace , event : " + event);
            return;
        }
        trace.addEvent(event);
        uploadFile(event);
    }

    /**
     * A retry is needed when there is no response, the body is null, the body is not JSON, or
     * "code" is not 200. optInt returns 0 for a missing key, so {"code":200} passes while
     * {"msg":"ok"} retries. Every tracker is told the outcome either way.
     */
    private void checkRetry(HttpHelper.HttpResponse res) {
        boolean needRetry = false;
        if (res != null && res.body != null) {
            try {
                JSONObject json = new JSONObject(res.body);
                int code = json.optInt(CODE_KEY);
                needRetry = code != 200;
            } catch (JSONException e) {
                e.printStackTrace();
                needRetry = true;
            }
        } else {
            needRetry = true;
        }

        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            entry.getValue().markRetry(needRetry);
        }

        if (needRetry) {
            markNextRetryReport();
        }
    }


    private JSONObject createCommonJson() throws JSONException {
        // An assembler replaces the whole common block, including session_id and time.
        if (reportComponent.getAssembler() != null) {
            return reportComponent.getAssembler().createCommonJson();
        }

        JSONObject root = new JSONObject();
        root.put("ver", "2.0");
        root.put("sdk_type", reportComponent.getSdkType());
        ReportManager reportManager = ReportManager.getInstance(reportComponent.getSdkType());
        // Uses the ReportManager's event timestamp when an instance exists for this sdk type, and
        // the wall clock otherwise.
        root.put("time", reportManager != null ? reportManager.getEventTimestamp() : System.currentTimeMillis());
        if (sessionId != null) {
            root.put("session_id", sessionId);
        }
        root.put("device_id", reportComponent.getDeviceID());
        return root;
    }

    /**
     * Puts one entry per tracker whose toJson is non-null, under that tracker's eventName. If two
     * trackers share a name, the one iterated later wins. It returns null when no tracker has
     * data, and report uses that to skip posting.
     */
    private JSONObject createEventJson() throws JSONException {
        JSONObject root = new JSONObject();
        boolean isEventExists = false;
        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker trace = entry.getValue();
            Object eventJsonObj = trace.toJson();
            if (eventJsonObj != null) {
                isEventExists = true;
                root.put(trace.eventName(), eventJsonObj);
            }
        }
        if (isEventExists) {
            return root;
        }
        return null;
    }

    /**
     * When there are no events, report returns before checkRetry, so retry state is untouched. Any
     * exception here (JSON, encoding, network) leaves res null, and checkRetry then treats the
     * attempt as failed and schedules a retry.
     */
    protected void report() {
        HttpHelper.HttpResponse res = null;
        try {

            JSONObject event_json = createEventJson();
            if (event_json == null) {
                return;
            }
            HashMap<String, String> headers = new HashMap<>();
            headers.put(HEADER_CONTENT_TYPE, "application/json;charset=utf-8");
            headers.put(HEADER_KEY_APP_KEY, reportComponent.getAppKey());
            headers.put(HEADER_SDK_TYPE, reportComponent.getSdkType());
            headers.put(HEADER_SDK_VERSION, reportComponent.getSdkVersion());
            headers.put(HEADER_PLATFORM, "Android");

            JSONObject res_json = new JSONObject();
            // putOpt drops the "common" key when the assembler returns null.
            res_json.putOpt("common", createCommonJson());
            res_json.put("event", event_json);

            byte[] data = res_json.toString().getBytes(UTF_8);
            res = HttpHelper.post(mServer, headers, data);


        } catch (Exception e) {
            e.printStackTrace();
            SdkLogger.logError(reportComponent.getSdkType(), logTag(), "reporter exception : " + Log.getStackTraceString(e));
        }
        SdkLogger.logInfo(reportComponent.getSdkType(), logTag(), "reporter result : " + (res != null ? res : "null"));
        checkRetry(res);
    }


    private File createZipFile(AbsFileEvent event) {
        if (!zipDir.exists()) {
            zipDir.mkdirs();
        }
        // The name combines the event's hashCode and the elapsed time in ms, for example
        // "12345_987654.zip".
        String fileName = event.hashCode() + "_" + SystemClock.elapsedRealtime() + ".zip";
        return new File(zipDir, fileName);
    }


    /**
     * Hook for subclasses. By default a successful upload needs no further action here.
     */
    protected void onFileUploadSuccess(AbsFileEvent event) {

    }

    /**
     * Counts a file retry on the event, then schedules uploadAllFile at the earliest file retry
     * time among the trackers.
     */
    protected void onFileUploadFail(AbsFileEvent event) {
        event.markFileRetry();
        markNextRetryFile();
    }


    /**
     * An existing zip is reused, so retries do not zip the files again. An event without origin
     * files throws, and the exception propagates out of addEvent or uploadAllFile. A zip exception
     * counts as an upload failure and schedules a retry. A zip that ends up missing returns false
     * without scheduling one.
     */
    private boolean tryZipFile(AbsFileEvent event) {
        if (event.zipFileExists()) {
            return true;
        }
        List<String> originFiles = event.getOriginFiles();
        if (originFiles == null || originFiles.isEmpty()) {
            throw new RuntimeException("try upload file  , but the event not set files");
        }
        File zipFile = createZipFile(event);
        try {
            FileUtils2.zipFiles(originFiles, zipFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            onFileUploadFail(event);
            return false;
        }
        if (zipFile.exists()) {
            event.setZipFile(zipFile);
            return true;
        }
        return false;
    }

    private void uploadFile(IEvent event) {
        if (!(event instanceof AbsFileEvent)) {
            return;
        }

        AbsFileEvent fileEvent = (AbsFileEvent) event;
        // Events whose file is already uploaded are skipped, so uploadAllFile can call this
        // repeatedly.
        if (fileEvent.fileUploaded()) {
            return;
        }

        if (!tryZipFile(fileEvent)) {
            return;
        }

        String filePath = fileEvent.getZipFile().getAbsolutePath();

        NosFacade.uploadSync(reportComponent.getSdkType(), reportComponent.getSdkVersion(), filePath, filePath, null, new UploadCallback() {
            @Override
            public void onProgress(Object tag, long current, long total) {

            }

            @Override
            public void onFailure(Object tag, int errorCode, String errorMsg) {
                SdkLogger.logError(reportComponent.getSdkType(), logTag(), "file upload failed , event : " + fileEvent.getClass().getSimpleName() + ", code : " + errorCode + ", response : " + errorMsg);
                onFileUploadFail(fileEvent);
            }

            @Override
            public void onSuccess(Object tag, String cmd) {
                // The cmd string is stored as the file URL. Then the zip is deleted, and the
                // origin files are deleted recursively only when the event asks for it.
                fileEvent.setFileUrl(cmd);
                //删除压缩包
                fileEvent.getZipFile().delete();
                //删除源文件
                if (fileEvent.deleteOriginFile()) {
                    List<String> originFiles = fileEvent.getOriginFiles();
                    if (originFiles != null && !originFiles.isEmpty()) {
                        for (String originFile : originFiles) {
                            FileUtils2.deleteRecursively(new File(originFile));
                        }
                    }
                }
                onFileUploadSuccess(fileEvent);
            }

            @Override
            public void onCanceled(Object tag) {

            }
        });
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private void markNextRetryFile() {
        // Integer.MAX_VALUE stays when no tracker offers a smaller time, and postNextTask then
        // posts nothing.
        int next_retry_time = Integer.MAX_VALUE;
        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker trace = entry.getValue();
            int retry_time = trace.nextRetryFileTime();
            if (next_retry_time > retry_time) {
                next_retry_time = retry_time;
            }
        }
        boolean retry = postNextTask(next_retry_time, retryFileTasks, AbsEventReport.this::uploadAllFile);
        SdkLogger.logInfo(reportComponent.getSdkType(), logTag(), retry ? "mark next retry file upload : " + next_retry_time : "not need post next retry file upload : " + next_retry_time);
    }

    /**
     * Picks the smallest nextRetryTime across trackers, so the most urgent tracker decides when
     * the shared report runs.
     */
    private void markNextRetryReport() {
        int next_retry_time = Integer.MAX_VALUE;
        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker trace = entry.getValue();
            int retry_time = trace.nextRetryTime();
            if (next_retry_time > retry_time) {
                next_retry_time = retry_time;
            }
        }
        boolean retry = postNextTask(next_retry_time, retryReportTasks, AbsEventReport.this::report);
        SdkLogger.logInfo(reportComponent.getSdkType(), logTag(), retry ? "mark next retry report: " + next_retry_time : "not need post next retry report : " + next_retry_time);
    }

    /**
     * For example, with a task pending at 100000 ms, a new execute time of 105000 ms differs by
     * 5000 and is dropped, while 112000 ms is posted. Returns the result of handler.postDelayed,
     * or false when nothing was posted.
     */
    private boolean postNextTask(int next_retry_time, LongSparseArray<RetryTask> tasks, Runnable runnable) {
        if (next_retry_time == Integer.MAX_VALUE) {
            return false;
        }
        long execute_time = SystemClock.elapsedRealtime() + next_retry_time;
        boolean canPostRetryReport = true;

        // skip if another task is already scheduled within 10 seconds of this one
        for (int i = 0, len = tasks.size(); i < len; i++) {
            long time = tasks.keyAt(i);
            if (Math.abs(time - execute_time) < 10000L) {
                canPostRetryReport = false;
                break;
            }
        }
        if (!canPostRetryReport) {
            return false;
        }
        RetryTask task = new RetryTask(execute_time, runnable) {
            @Override
            public void run() {
                // Removing the key before running lets the action schedule a fresh retry near the
                // same time without being blocked by this entry.
                tasks.remove(innerExecuteTime);
                super.run();
            }
        };
        tasks.put(execute_time, task);
        return handler.postDelayed(task, next_retry_time);
    }

    /**
     * Resends every file event that any tracker reports as still needing an upload.
     */
    private void uploadAllFile() {
        for (Map.Entry<Class<?>, AbsEventTracker> entry : trackerMap.entrySet()) {
            AbsEventTracker trace = entry.getValue();
            ArrayList<AbsFileEvent> fileEvents = trace.findAllNeedUploadFileEvent();
            for (AbsFileEvent fileEvent : fileEvents) {
                uploadFile(fileEvent);
            }
        }
    }

    /**
     * Replaces the map contents. A null argument leaves the map empty, so every later addEvent
     * logs an error and drops the event.
     */
    public void setupTrackers(HashMap<Class<?>, AbsEventTracker> trackers) {
        trackerMap.clear();
        if (trackers != null) {
            trackerMap.putAll(trackers);
        }
    }


}
