/*
 * Runs network-quality probes against turn and proxy addresses through a native detector and
 * reports loss and round-trip figures to callbacks on the main thread. detectAsync first fetches
 * addresses from the detect endpoint on a new thread, while detectByType and detectWithAddresses
 * take addresses from the caller. All three feed startTasks, which submits one native probe per
 * address combination and records each accepted probe in the tasks map under a process-wide id.
 * The native side later calls onDetectResult with that id, which builds the result, posts it and
 * removes the entry. init2 supplies the app key to the native detector and sets the context that
 * startTasks reads for network type.
 */
package com.netease.nrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;
import com.netease.nrtc.monitor.MonitorEvents;
import com.netease.nrtc.utility.EnvironmentUtil;
import com.netease.nrtc.utility.network.NetworkInfo2;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NetDetector {

    /**
     * Static counter, so ids are unique across every probe in the process; incrementAndGet makes
     * the first id 1.
     */
    private static final AtomicInteger nextTaskId = new AtomicInteger(0);
    /**
     * Published through the double-checked locking in getInstance.
     */
    private static NetDetector instance;

    /**
     * Results are posted through this handler, so callbacks run on the main thread whatever thread
     * the native side reports on.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Context context;
    /**
     * Native handle; 0 means none was created or it has been disposed.
     */
    private long detector;
    private String DETECT_URL = "https://rtc-service.example/nrtc/detect.action";
    private boolean initialized;
    /**
     * Keyed by task id and holds only probes that native detect accepted; every access locks on
     * the map itself.
     */
    @GuardedBy("mTasks")
    private final SparseArray<Task> tasks;

    private NetDetector() {
        // The library must be loaded before the native create() call that follows.
        LibraryUtils.loadLibrary("nrtc_sdk");
        this.detector = this.create();
        this.tasks = new SparseArray<Task>();
        this.initialized = false;
    }

    public static NetDetector getInstance() {
        if (instance == null) {
            synchronized (NetDetector.class) {
                if (instance == null) {
                    instance = new NetDetector();
                }
            }
        }
        return instance;
    }

    /**
     * Failure paths pass a null res, so a bare result holding only the uuid is built and the
     * callback always receives a non-null object. With a null callback nothing is posted.
     */
    private void notifyResult(final IRtcNetDetectHandler callback, final String uuid, final int code, final RtcNetDetectResult res) {
        if (callback != null) {
            mainHandler.post(() -> {
                RtcNetDetectResult result = res;
                if (result == null) {
                    result = new RtcNetDetectResult();
                    result.uuid = uuid;
                }
                callback.onDetectResult(code, result);
            });
        }
    }

    /**
     * Error codes: -1 for no response object, the HTTP status when it is not 200, -2 for an empty
     * body, -3 for malformed JSON and -4 for no turn address. Otherwise the server's own code is
     * used when it is not 200. Only failures are notified here; on success, results arrive later
     * per task through onDetectResult.
     */
    private void runDetect(final String appKey, final IRtcNetDetectHandler cb, final String uuid, final int type, final int checkTimes) {
        int code = 200;
        String url = this.DETECT_URL;
        url += "?appkey=" + appKey;
        HttpStack.HttpStackResponse httpResponse = HttpStack.doPost(url);
        if (httpResponse == null) {
            code = -1;
        } else if (httpResponse.code != 200) {
            code = httpResponse.code;
        } else {
            if (!StringUtils.isEmpty(httpResponse.result)) {
                String ret = httpResponse.result;
                try {
                    JSONObject json = new JSONObject(ret);
                    // optInt yields 0 when "code" is absent, which counts as a failure and is
                    // reported as code 0.
                    code = json.optInt("code");
                    if (code == 200) {
                        JSONArray arrayTurn = json.optJSONArray("turnaddrs");
                        Set<String> tSet = new HashSet<>();
                        if (arrayTurn != null && arrayTurn.length() > 0) {
                            // Only the first entry of each address list is used, so at most one
                            // turn and one proxy address are probed.
                            tSet.add(arrayTurn.getString(0));
                        }
                        JSONArray arrayProxy = json.optJSONArray("proxyaddrs");
                        Set<String> pSet = new HashSet<>();
                        if (arrayProxy != null && arrayProxy.length() > 0) {
                            pSet.add(arrayProxy.getString(0));
                        }

                        Set<Integer> types = new HashSet<>();
                        types.add(type);

                        if (tSet.isEmpty()) {
                            code = -4;
                        } else {
                            // One loop and callingPackage 0; the uuid is attached so cancelDetect
                            // can find these tasks.
                            this.startTasks(tSet, pSet, types, checkTimes, 1, cb, uuid, 0);
                        }
                    }
                } catch (JSONException e) {
                    code = -3;
                }
            } else {
                code = -2;
            }
        }

        if (code != 200) {
            notifyResult(cb, uuid, code, null);
        }
    }

    /**
     * Probe count is ipSet × typeSet × checkLoop × max(1, proxySet size). For example, 2 turn
     * addresses, 1 type, checkLoop 3 and 2 proxies give 2·1·3·2 = 12 native detect calls, each
     * with its own id. An empty proxySet yields one probe per combination with an empty proxy
     * string. An empty ipSet or typeSet, or checkLoop ≤ 0, submits nothing.
     */
    private void startTasks(final Set<String> ipSet, Set<String> proxySet, final Set<Integer> typeSet, final int checkTimes, final int checkLoop, final IRtcNetDetectHandler callback, final String uuid, final int callingPackage) {
        MonitorEvents.record(MonitorEvents.NET_DETECT);

        for (final String ip : ipSet) {
            for (final int type : typeSet) {
                for (int i = checkLoop; i > 0; --i) {
                    if (proxySet.isEmpty()) {
                        final Task task = new Task();
                        task.turnIp = ip;
                        task.proxyIp = "";
                        task.type = type;
                        task.taskId = nextTaskId.incrementAndGet();
                        // Network type and mccmnc are captured when the probe is submitted, not
                        // when its result arrives.
                        task.netType = NetworkInfo2.getNetworkTypeName(NetworkInfo2.getNetworkType(this.context));
                        task.mccmnc = NetworkInfo2.getMccMnc(this.context);
                        task.callback = callback;
                        task.uuid = uuid;
                        // On a non-zero return the task is dropped and never registered, so the
                        // callback hears nothing for that probe.
                        int ret = detect(this.detector, task.taskId, task.type, checkTimes, task.turnIp, task.proxyIp, callingPackage);
                        if (ret == 0) {
                            synchronized (this.tasks) {
                                this.tasks.put(task.taskId, task);
                            }
                            Trace.d("NetDetector", "add detect task:" + task.toString());
                        }
                    } else {
                        for (final String proxy : proxySet) {
                            final Task task = new Task();
                            task.turnIp = ip;
                            task.proxyIp = proxy;
                            task.type = type;
                            task.taskId = nextTaskId.incrementAndGet();
                            task.netType = NetworkInfo2.getNetworkTypeName(NetworkInfo2.getNetworkType(this.context));
                            task.mccmnc = NetworkInfo2.getMccMnc(this.context);
                            task.callback = callback;
                            task.uuid = uuid;
                            // Same submission as the no-proxy branch, once per proxy address.
                            int ret = detect(this.detector, task.taskId, task.type, checkTimes, task.turnIp, task.proxyIp, callingPackage);
                            if (ret == 0) {
                                synchronized (this.tasks) {
                                    this.tasks.put(task.taskId, task);
                                }
                                Trace.d("NetDetector", "add detect task:" + task.toString());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Zeroing the handle turns a second call into a no-op, so dispose runs at most once per
     * handle.
     */
    private void release() {
        if (this.detector != 0L) {
            dispose(this.detector);
            this.detector = 0L;
        }
    }

    private native long create();

    private native void init(long detector, String appkey, String client, long flag);

    private native int detect(long detector, long taskId, int taskType, int checkTimes, String ip, String proxy, int callingPackage);

    private native void dispose(long detector);

    /**
     * Returns the uuid at once; the address fetch and the probes run on a fresh thread. The caller
     * can pass the uuid to cancelDetect.
     */
    public synchronized String detectAsync(final String appKey, final int type, final int checkTimes, final IRtcNetDetectHandler cb) {
        MonitorEvents.record(MonitorEvents.NET_DETECT);

        final String uuid = UUID.randomUUID().toString();
        new Thread(() -> runDetect(appKey, cb, uuid, type, checkTimes)).start();
        return uuid;
    }

    /**
     * Only the first call has any effect; later calls with another key or context are ignored. If
     * create returned 0, native init is skipped but the context is still stored.
     */
    public synchronized void init2(final Context context, String appkey, String clientType) {
        if (!this.initialized) {
            if (this.detector != 0L) {
                long test = 6L;
                // flag 7 for a debuggable build that passes the package check, otherwise 6
                if (EnvironmentUtil.isDebuggable(context) && EnvironmentUtil.isNimOrNrtcPackage(context)) {
                    test = 7L;
                }
                NetDetector.this.init(NetDetector.this.detector, appkey, clientType, test);
            }
            this.context = context;
            this.initialized = true;
        }
    }

    public void setDetectUrl(final String url) {
        // Accepts any non-empty string starting with "http", which also covers "https"; anything
        // else leaves the URL unchanged.
        if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
            this.DETECT_URL = url;
        }
    }

    /**
     * Probes caller-supplied addresses directly without a proxy, in one loop, with a null uuid, so
     * cancelDetect cannot reach these tasks.
     */
    public synchronized void detectByType(final Set<String> ipSet, final int type, final int checkTimes, final int callingPackage, final IRtcNetDetectHandler callback) {
        final Set<String> proxySet = new HashSet<>();
        final Set<Integer> typeSet = new HashSet<Integer>() {
            {
                this.add(type);
            }
        };
        this.startTasks(ipSet, proxySet, typeSet, checkTimes, 1, callback, null, callingPackage);
    }

    /**
     * Like detectByType, but with caller-chosen proxies, types and loop count; callingPackage is 0
     * and the uuid is null.
     */
    public synchronized void detectWithAddresses(final Set<String> ipSet, final Set<String> proxySet, final Set<Integer> typeSet, final int checkTimes, final int checkLoop, final IRtcNetDetectHandler callback) {
        this.startTasks(ipSet, proxySet, typeSet, checkTimes, checkLoop, callback, null, 0);
    }

    /**
     * Clears the callback of only the first registered task whose uuid matches. The native probe
     * keeps running, and when its result arrives the result is dropped and the entry removed. A
     * null or empty uuid does nothing.
     */
    public synchronized void cancelDetect(String uuid) {
        if (StringUtils.isEmpty(uuid)) {
            return;
        }

        synchronized (this.tasks) {
            for (int i = 0; i < this.tasks.size(); ++i) {
                Task task = this.tasks.valueAt(i);
                if (uuid.equals(task.uuid)) {
                    task.callback = null;
                    break;
                }
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        release();
    }

    @Keep
    synchronized void onDetectResult(long taskId, int code, int loss, int rttMax, int rttMin, int rttAvg, int rttMdev, String detail) {
        Task task;
        synchronized (this.tasks) {
            task = this.tasks.get((int) taskId);
        }

        // A missing task or a cancelled callback is only logged.
        if (task != null && task.callback != null) {
            RtcNetDetectResult result = new RtcNetDetectResult();
            result.ip = task.turnIp;
            result.proxyIp = task.proxyIp;
            result.taskType = task.type;
            result.netType = task.netType;
            result.mccmnc = task.mccmnc;
            // The timestamp is the time of the Java-side report, not when the probe started.
            result.timestamp = System.currentTimeMillis();
            result.osType = "AOS";
            result.loss = loss;
            result.rttMax = rttMax;
            result.rttMin = rttMin;
            result.rttAvg = rttAvg;
            result.rttMdev = rttMdev;
            result.detailInfo = detail;
            result.uuid = task.uuid;
            notifyResult(task.callback, task.uuid, code, result);

            Trace.i("NetDetector", "net detect task:" + taskId + " , code:" + code);
        } else {
            Trace.i("NetDetector", "not find task " + taskId + " info or task callback is null!");
        }

        // The entry is removed in every case, so each id is reported at most once and finished
        // probes do not stay in the map.
        synchronized (this.tasks) {
            this.tasks.remove((int) taskId);
        }
    }

    /**
     * Snapshot of one submitted probe; callback stays mutable so cancelDetect can null it.
     */
    class Task {
        public int taskId;
        public String turnIp, proxyIp, netType, mccmnc;
        public IRtcNetDetectHandler callback;
        public String uuid;
        public int type;

        private Task() {
        }

        @Override
        public String toString() {
            return "Task{" +
                    "id=" + this.taskId +
                    ", turn='" + this.turnIp + '\'' +
                    ", proxy='" + this.proxyIp + '\'' +
                    ", type=" + this.type +
                    ", netType='" + this.netType + '\'' +
                    ", mccmnc='" + this.mccmnc + '\'' +
                    '}';
        }
    }
}
