/*
 * Implements the audio/video call manager on top of an RTC engine: it keeps every known chat in
 * chatInfos, at most one current chat in chatInfo, and two-way maps between accounts and numeric
 * uids. call2, joinRoom2 and accept2 send signalling requests through AVChatService and pass the
 * results to their callback objects, while joinChannel builds an RtcConfig from the current chat
 * and joins the engine's channel. Incoming chats are posted to the main-thread Handler, which
 * registers the remote observers and may start a 45-second timeout. removeSession undoes this for
 * one chat and unregisters the observers once no chat remains. Work that waits for a uid (queued
 * runnables and remote audio callbacks) runs in updateAccountMapping and is dropped on join or
 * when the current chat is cleared, and the many engine-forwarding methods do nothing or return
 * false, -1 or 0 while no engine exists.
 */
package com.netease.nimlib.avchat;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.netease.nimlib.avchat.protocol.request.video.ChatRequestInfo;
import com.netease.nimlib.avchat.config.FeatureSupport;
import com.netease.nimlib.avchat.config.RtcConfigParser;
import com.netease.nimlib.avchat.config.ServerConfigLoader;
import com.netease.nimlib.biz.TaskDispatcher;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatNetDetector;
import com.netease.nimlib.sdk.avchat.AVChatRoomServerCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.IAVChatPlayAudioCallBack;
import com.netease.nimlib.sdk.avchat.IAVChatRemoteAudioCallBack;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nimlib.util.storage.StorageType;
import com.netease.nimlib.util.storage.StorageUtils;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class AVChatManagerImpl extends AVChatManager {
    private final String tag = "AVChatManager";
    /**
     * The current chat, or null when idle, in which case getCurrentChatId returns 0. Only
     * setCurrentChat sets it, and only when it is null. clearCurrentChat resets it.
     */
    AVChatDataImpl chatInfo;
    /**
     * Every chat this manager still tracks, including incoming chats that have not been answered,
     * keyed by chat id. removeSession drops entries from it, and once it is empty all timeouts are
     * cancelled and the remote observers are unregistered.
     */
    private Map<Long, AVChatDataImpl> chatInfos = new ConcurrentHashMap();
    /**
     * Set from the result of the engine's joinChannel and set to false by leaveChannel; nothing
     * shown here reads it.
     */
    private boolean joined;
    /**
     * TimeoutTask runnables posted on mainHandler, kept here so that removeTimeout can cancel one
     * chat's task and removeAllTimeouts can cancel all of them.
     */
    private List<TimeoutTask> timeoutTasks = new CopyOnWriteArrayList();
    /**
     * Incoming chat ids already seen by handleIncomingCall. A repeated notification for the same
     * id then does not register observers again or start a second timeout. removeSession forgets
     * the id.
     */
    private List<Long> incomingChatIds = new ArrayList();
    /**
     * Account-to-uid half of the mapping. updateAccountMapping fills it together with
     * uidToAccount, and clearCurrentChat clears both together, so the two always hold the same
     * pairs.
     */
    private Map<String, Long> accountToUid = new ConcurrentHashMap();
    private Map<Long, String> uidToAccount = new ConcurrentHashMap();
    /**
     * uid to account for each successful startAVRecording. disableRtc clears it, and
     * stopAVRecording does not remove entries.
     */
    LongSparseArray<String> recordingAccounts = new LongSparseArray();
    /**
     * Lets exactly one accept or reject be sent per current chat: whichever of accept2 or
     * hangUpChat flips it from false to true sends its request. For example, if accept2 has
     * already claimed it, a later hang-up of the same incoming chat sends hangUp instead of
     * reject. clearCurrentChat sets it back to false.
     */
    private final AtomicBoolean answerInProgress = new AtomicBoolean(false);
    /**
     * Outstanding call request. While it or joinFuture is non-null, call2 and joinRoom2 report
     * busy with code 9. hangUp2(0, ...) aborts it.
     */
    AbortableFuture callFuture;
    /**
     * Outstanding join-by-name request. leaveRoom2 aborts it and clears it.
     */
    AbortableFuture joinFuture;
    /**
     * SystemClock.elapsedRealtime taken at the start of accept2, call2 and joinRoom2, then passed
     * to the engine's joinChannel along with the config.
     */
    private long callStartTime;
    /**
     * Server-side recording and live-mode settings cached by applyParameters. joinChannel reads
     * the three record flags, each ANDed with the parsed config's isRecordEnabled, and the mode.
     * joinRoom2 reads sessionLiveMode.
     */
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;
    private int serverRecordMode = 0;
    private boolean sessionLiveMode = false;

    /**
     * Adapts a RequestCallback to an AVChatCallback. Each outcome goes to the null-tolerant
     * callbackSuccess, callbackFailed or callbackException helpers, so a null callback is allowed,
     * as muteLocalAudio passes. Log lines are written only when operationName is non-empty.
     */
    class ChatRequestCallback implements RequestCallback {
        private AVChatCallback callback;
        private String operationName;

        ChatRequestCallback(AVChatCallback callback, String operationName) {
            this.callback = callback;
            this.operationName = operationName;
        }

        /**
         * Success is always reported with a null result, whatever the request returned.
         */
        public void handleVoidSuccess(Void t) {
            AVChatManagerImpl.this.callbackSuccess(this.callback, null);
            if (!TextUtils.isEmpty(this.operationName)) {
                Logger.info(AVChatManagerImpl.this.tag, this.operationName + " success");
            }
        }

        @Override
        public void onSuccess(Object t) {
            handleVoidSuccess((Void) t);
        }

        @Override
        public void onFailed(int code) {
            AVChatManagerImpl.this.callbackFailed(this.callback, code);
            if (!TextUtils.isEmpty(this.operationName)) {
                Logger.error(AVChatManagerImpl.this.tag, this.operationName + " failed, code=" + code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            AVChatManagerImpl.this.callbackException(this.callback, exception);
            if (!TextUtils.isEmpty(this.operationName)) {
                Logger.info(AVChatManagerImpl.this.tag, this.operationName + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    /**
     * Fires 45 seconds after postTimeoutTask or addTimeoutTask posts it, unless it is cancelled
     * first. It removes the session before notifying timeoutObservers, so observers receive the
     * chat id of a chat this manager has already dropped. removeSession also takes this task out
     * of timeoutTasks.
     */
    class TimeoutTask implements Runnable {
        private long chatId;

        TimeoutTask(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public void run() {
            Logger.info(AVChatManagerImpl.this.tag, "notify timeout [" + this.chatId + "]");
            AVChatManagerImpl.this.removeSession(this.chatId);
            AVChatManagerImpl.this.notifyObservers(AVChatManagerImpl.this.timeoutObservers, Long.valueOf(this.chatId));
        }
    }

    /**
     * These lists are copy-on-write, so notifyObservers iterates a snapshot, and an observer that
     * unregisters inside onEvent does not disturb the loop.
     */
    List<AVChatStateObserverLite> stateObservers = new CopyOnWriteArrayList();
    List<Observer> onlineAckObservers = new CopyOnWriteArrayList();
    List<Observer> hangUpObservers = new CopyOnWriteArrayList();
    List<Observer> controlObservers = new CopyOnWriteArrayList();
    List<Observer> calleeAckObservers = new CopyOnWriteArrayList();
    private List<Observer<Long>> timeoutObservers = new CopyOnWriteArrayList();
    /**
     * Becomes true on the first observeTimeoutNotification registration and stays true after
     * unregistering. Unregistering only cancels timeouts that are already pending.
     */
    private boolean timeoutEnabled = false;
    /**
     * Replaced with a freshly parsed config on every joinChannel.
     */
    RtcConfig rtcConfig = new RtcConfig();
    /**
     * Cleared whenever a chat becomes current and whenever the current chat is cleared.
     */
    Vector<Long> channelMembers = new Vector();
    /**
     * uid to runnables waiting until that uid has an account mapping. Every access synchronises on
     * this map itself.
     */
    private final HashMap<Long, ArrayList<Runnable>> pendingRunnables = new HashMap();
    /**
     * Account to remote audio callback, waiting until the account gets a uid. Every access
     * synchronises on this map.
     */
    private final Map<String, IAVChatRemoteAudioCallBack> pendingRemoteAudio = new HashMap();
    private List<Observer> incomingCallObservers = new CopyOnWriteArrayList();
    /**
     * Internal observers that registerRemoteObservers registers and unregisters as one group with
     * the SDK observer services.
     */
    private Observer uidMappingObserver = new UidMappingObserver(this);
    private Observer calleeAckObserver = new CalleeAckObserver(this);
    private Observer onlineAckObserver = new OnlineAckObserver(this);
    private Observer onlineStatusObserver = new OnlineStatusObserver(this);
    private Observer hangUpObserver = new HangUpObserver(this);
    private Observer controlObserver = new ControlObserver(this);
    private AVChatNetworkProxy networkProxy;
    /**
     * Bound to the main looper of the context given to the constructor. Timeouts, incoming chats
     * and the keep-calling task all run on this thread.
     */
    Handler mainHandler;
    /**
     * Posted by scheduleKeepCalling. clearCurrentChat removes this task and pendingCallTask from
     * the handler.
     */
    Runnable keepCallingTask = new KeepCallingTask(this);
    Runnable pendingCallTask = new PendingCallTask(this);
    /**
     * Null until enableRtc succeeds and null again after disableRtc, which is why nearly every
     * engine call is guarded by a null check.
     */
    IRtcEngine rtcEngine;
    /**
     * Passed to IRtcEngine.create, so engine events reach this manager through it.
     */
    IRtcEventHandler rtcEventHandler = new RtcEventDispatcher(this);
    AVChatVideoFrame lastVideoFrame;

    /**
     * Narrows a lite observer to the full interface and returns null when it is only a lite
     * observer, so callers must check for null before using it.
     */
    AVChatStateObserver asStateObserver(AVChatStateObserverLite p) {
        if (p instanceof AVChatStateObserver) {
            return (AVChatStateObserver) p;
        }
        return null;
    }

    /**
     * Copies each field of the caller's addresses into the engine's type. When the caller supplies
     * none, it falls back to RtcPrivatizationConfig for the context. Any non-null result also sets
     * the custom net-detect server, so detection uses the same address. A null result from the
     * fallback is passed to the engine as is.
     */
    private RtcServerAddresses toRtcServerAddresses(AVChatServerAddresses sourceAddresses, Context context) {
        RtcServerAddresses addresses;
        if (sourceAddresses != null) {
            addresses = new RtcServerAddresses();
            addresses.compatServer = sourceAddresses.compatServer;
            addresses.functionServer = sourceAddresses.functionServer;
            addresses.netDetectServer = sourceAddresses.netDetectServer;
            addresses.roomServer = sourceAddresses.roomServer;
            addresses.statisticsServer = sourceAddresses.statisticsServer;
            addresses.nosLbsServer = sourceAddresses.nosLbsServer;
            addresses.nosDefaultUploadSever = sourceAddresses.nosDefaultUploadSever;
            addresses.nosTokenServer = sourceAddresses.nosTokenServer;
            addresses.reLoginConfigServer = sourceAddresses.reLoginConfigServer;
            addresses.reportServer = sourceAddresses.reportServer;
        } else {
            addresses = RtcPrivatizationConfig.getServerAddress(context);
        }
        if (addresses != null) {
            AVChatNetDetector.setCustomNetDetectServer(addresses.netDetectServer);
        }
        return addresses;
    }

    /**
     * Returns obj unchanged. Otherwise it throws a NullPointerException whose message is
     * String.valueOf(message), so a null message becomes the text "null".
     */
    private static <T> T requireNonNull(T obj, Object message) {
        if (obj != null) {
            return obj;
        }
        throw new NullPointerException(String.valueOf(message));
    }

    /**
     * Tears down in order: stop preview, disable video, leave the channel, then disableRtc
     * disposes the engine. An exception from any step skips the steps after it and is only logged,
     * never thrown to the caller.
     */
    private void leaveAndDestroy() {
        Logger.info(this.tag, "leaveAndDestroyRtc");
        try {
            stopVideoPreview();
            disableVideo();
            leaveChannel();
            disableRtc();
        } catch (Exception e) {
            Logger.warn(this.tag, "leaveAndDestroyRtc ex: " + e.getMessage());
        }
    }

    /**
     * Acts only when the relogin config's channel equals the current chat id. A relogin for any
     * other channel, or one arriving with no current chat, is logged and ignored. The ReloginTask
     * receives a new ChatRequestInfo built from the current chat id.
     */
    void handleRelogin(int reason, RtcConfig config) {
        if (config == null || this.chatInfo == null || config.channel != this.chatInfo.getChatId()) {
            Logger.error(this.tag, "relogin callback , but not current , reason : " + reason);
        } else {
            TaskDispatcher.getInstance().dispatch(new ReloginTask(this, new ChatRequestInfo(this.chatInfo.getChatId()), config, reason));
        }
    }

    /**
     * Cancels the chat's timeout and drops its entry first. Then, if this was the current chat or
     * no chat is current, it clears the current chat state and leaves the channel. Example: with
     * chats 10 (current) and 20 tracked, removeSession(20) keeps chat 10 current and the observers
     * stay registered. A later removeSession(10) empties chatInfos, so all timeouts are cancelled
     * and the observers are unregistered.
     */
    void removeSession(long chatId) {
        Logger.info(this.tag, "remove session " + chatId);
        removeTimeout(chatId);
        removeChatInfo(chatId);
        if (this.chatInfo == null || this.chatInfo.getChatId() == chatId) {
            clearCurrentChat();
            leaveChannel();
        }
        if (this.chatInfos.isEmpty()) {
            Logger.info(this.tag, "pending chat info is empty!");
            removeAllTimeouts();
            registerRemoteObservers(false);
        }
        // Boxing the id selects remove(Object). A primitive long would not select remove(int
        // index).
        this.incomingChatIds.remove(Long.valueOf(chatId));
    }

    /**
     * An unknown chat id is treated as already gone and reported as success. A chat with an empty
     * session id is rejected when it is incoming and answerInProgress can still be claimed, and
     * hung up otherwise. A chat with a session id is refused with an exception and kept, since
     * leaveRoom2 is the path that removes it.
     */
    private void hangUpChat(long chatId, AVChatCallback callback) {
        AVChatDataImpl p = (AVChatDataImpl) this.chatInfos.get(Long.valueOf(chatId));
        if (p == null) {
            callbackSuccess(callback, null);
            Logger.info(this.tag, "hangUp2 error, chat info is null ");
        } else if (TextUtils.isEmpty(p.getSessionId())) {
            ChatRequestCallback requestCallback;
            if (p.isIncoming() && this.answerInProgress.compareAndSet(false, true)) {
                NIMClient.getService(AVChatService.class).reject(p, LbsTurnDetector.getInstance().getResultsJson()).setCallback(new ChatRequestCallback(callback, "reject"));
            } else {
                AVChatService service = NIMClient.getService(AVChatService.class);
                requestCallback = new ChatRequestCallback(callback, "hang up");
                service.hangUp(chatId).setCallback(requestCallback);
            }
            // The session is removed right after the request is sent, not in its callback, so
            // local state is gone even if the reject or hang-up request later fails.
            removeSession(chatId);
        } else {
            callbackException(callback, new RuntimeException("hangUp2 error, chat is meeting "));
            Logger.info(this.tag, "hangUp2 error, chat is meeting ");
        }
    }

    /**
     * Appends the runnable to the uid's list, creating the list on first use. runPendingRunnables
     * runs the list in insertion order once uidToAccount contains that uid. add at index size() is
     * a plain append.
     */
    void addPendingRunnable(long uid, Runnable runnable) {
        synchronized (this.pendingRunnables) {
            ArrayList<Runnable> pendingRunnables = (ArrayList) this.pendingRunnables.get(Long.valueOf(uid));
            if (pendingRunnables == null) {
                pendingRunnables = new ArrayList();
                this.pendingRunnables.put(Long.valueOf(uid), pendingRunnables);
            }
            pendingRunnables.add(pendingRunnables.size(), runnable);
        }
    }

    /**
     * Each of these three helpers skips a null callback, so internal callers can pass null when
     * nobody needs the outcome.
     */
    void callbackFailed(AVChatCallback callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    void callbackSuccess(AVChatCallback callback, Object result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    void callbackException(AVChatCallback callback, Throwable e) {
        if (callback != null) {
            callback.onException(e);
        }
    }

    /**
     * Wraps one key in a parameter set, caches any server-recording value from it even when no
     * engine exists, and forwards the raw parameters to the engine when there is one.
     */
    private void setRtcParameter(AVChatParameters.Key key, Object value) {
        AVChatParameters parameters = new AVChatParameters();
        parameters.set(key, value);
        applyParameters(parameters);
        if (this.rtcEngine != null) {
            this.rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    /**
     * Copies a cached field only for keys present in the raw map, so a set with one key leaves the
     * others untouched. Example: parameters holding only key_server_record_mode = 1 change
     * serverRecordMode to 1 and keep all three boolean flags as they were.
     */
    private void applyParameters(AVChatParameters parameters) {
        RtcParameters rawParameters = parameters.getRawParameters();
        if (rawParameters.containsKey("key_server_audio_record")) {
            this.serverAudioRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rawParameters.containsKey("key_server_video_record")) {
            this.serverVideoRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rawParameters.containsKey("key_server_record_speaker")) {
            this.serverRecordSpeaker = parameters.getBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rawParameters.containsKey("key_server_record_mode")) {
            this.serverRecordMode = parameters.getInteger(AVChatParameters.KEY_SERVER_RECORD_MODE);
        }
        if (rawParameters.containsKey("key_session_live_mode")) {
            this.sessionLiveMode = parameters.getBoolean(AVChatParameters.KEY_SESSION_LIVE_MODE);
        }
    }

    private void removePendingRunnables(Long uid) {
        if (uid != null) {
            synchronized (this.pendingRunnables) {
                this.pendingRunnables.remove(uid);
            }
        }
    }

    void removePendingRemoteAudio(String account) {
        if (!TextUtils.isEmpty(account)) {
            synchronized (this.pendingRemoteAudio) {
                this.pendingRemoteAudio.remove(account);
            }
        }
    }

    /**
     * Sends the Pair (action, content) through a specialised parameter key. A null content becomes
     * "none", and an empty action sends nothing. Without an engine only applyParameters runs, and
     * it does not cache this key.
     */
    private void reportFeatureStatistics(String action, String content) {
        if (!TextUtils.isEmpty(action)) {
            if (content == null) {
                content = "none";
            }
            setRtcParameter(AVChatParameters.Key.createSpecializedKey("key_sdk_feature_statistics"), Pair.create(action, content));
        }
    }

    /**
     * A null list or observer is ignored. Registering the same observer twice adds it twice, so it
     * is notified twice. Each unregister removes one occurrence.
     */
    private void updateObserverList(List list, Observer observer, boolean register) {
        if (list != null && observer != null) {
            if (register) {
                list.add(observer);
            } else {
                list.remove(observer);
            }
        }
    }

    /**
     * Calls each observer synchronously on the caller's thread, in registration order. An
     * exception thrown by one observer propagates to the caller and the observers after it are not
     * called.
     */
    void notifyObservers(List list, Object value) {
        if (list != null && !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                ((Observer) it.next()).onEvent(value);
            }
        }
    }

    /**
     * Merges the new pairs into both maps without dropping earlier ones, then runs queued
     * runnables and registers queued remote audio callbacks for any account or uid that is now
     * known. Example: {"alice": 1001} adds alice→1001 and 1001→alice, runs every runnable queued
     * for uid 1001 and registers any callback queued for alice.
     */
    void updateAccountMapping(Map<String, Long> mapping) {
        this.accountToUid.putAll(mapping);
        for (String account : mapping.keySet()) {
            this.uidToAccount.put((Long) mapping.get(account), account);
        }
        runPendingRunnables();
        registerPendingRemoteAudio();
    }

    /**
     * All six internal observers change together. handleIncomingCall passes true. removeSession,
     * once no chat is left, and forceInterrupt pass false.
     */
    void registerRemoteObservers(boolean register) {
        Logger.info(this.tag, "register remote observer " + register);
        NIMClient.getService(AVChatObserver.class).observeCalleeAckNotification(this.calleeAckObserver, register);
        NIMClient.getService(AVChatObserver.class).observeHangUpNotification(this.hangUpObserver, register);
        NIMClient.getService(AVChatObserver.class).observeControlNotification(this.controlObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(this.onlineStatusObserver, register);
        NIMClient.getService(AVChatObserver.class).observeUserAccountUidMappingNotification(this.uidMappingObserver, register);
        NIMClient.getService(AVChatObserver.class).observeOnlineAckNotification(this.onlineAckObserver, register);
    }

    /**
     * Reports failure code -1 to the callback and logs tips when there is no current chat.
     */
    boolean checkChatExists(AVChatCallback callback, String tips) {
        boolean exists = this.chatInfo != null;
        if (!exists) {
            callbackFailed(callback, -1);
            Logger.error(this.tag, tips);
        }
        return exists;
    }

    /**
     * Only the two reason codes shown have a message. Any other reason gives an empty string.
     */
    static String getAudioMixingMessage(int reason) {
        switch (reason) {
            case 3102:
                return "audio mixing error";
            case 3104:
                return "audio mixing finished";
            default:
                return "";
        }
    }

    /**
     * The current chat is cleared before leaveAndDestroy, so the disableRtc inside it finds no
     * chat and sends no hang-up request. Entries in chatInfos are left in place.
     */
    final void forceInterrupt() {
        Logger.error(this.tag, "force interrupted!!");
        removeAllTimeouts();
        registerRemoteObservers(false);
        clearCurrentChat();
        leaveAndDestroy();
    }

    // Schedules a timeout for the chat when timeout observers are registered.
    void addTimeoutTask(long chatId) {
        // The task runs 45000 ms, or 45 seconds, after posting unless removeTimeout or
        // removeAllTimeouts cancels it first. Nothing is scheduled while timeoutEnabled is false.
        if (this.timeoutEnabled) {
            TimeoutTask task = new TimeoutTask(chatId);
            this.timeoutTasks.add(task);
            this.mainHandler.postDelayed(task, 45000);
        }
    }

    /**
     * The first notification for a chat id registers the remote observers, starts its timeout and
     * records the id. A repeat for the same id only overwrites the chatInfos entry and notifies
     * incomingCallObservers again. A null chat is logged and dropped.
     */
    void handleIncomingCall(AVChatDataImpl p) {
        Logger.info(this.tag, "notify incoming call " + currentThreadInfo());
        if (p == null) {
            Logger.error(this.tag, "chat is null!");
            return;
        }
        if (!this.incomingChatIds.contains(Long.valueOf(p.getChatId()))) {
            registerRemoteObservers(true);
            postTimeoutTask(p.getChatId());
            this.incomingChatIds.add(Long.valueOf(p.getChatId()));
        }
        this.chatInfos.put(Long.valueOf(p.getChatId()), p);
        notifyObservers(this.incomingCallObservers, p);
        Logger.info(this.tag, "received incoming call, chat info = " + p.toString());
    }

    /**
     * Returns at once. The chat is handled later on the main thread by IncomingChatTask.
     */
    public void postIncomingChat(AVChatDataImpl p) {
        this.mainHandler.post(new IncomingChatTask(this, p));
    }

    /**
     * Posts keepCallingTask 5000 ms later, but only when the current chat has a non-empty user
     * list. It reads chatInfo without a null check, so a current chat must exist when it is
     * called.
     */
    final void scheduleKeepCalling() {
        if (this.chatInfo.getUserList() != null && this.chatInfo.getUserList().size() > 0) {
            this.mainHandler.postDelayed(this.keepCallingTask, 5000);
        }
    }

    /**
     * Same scheduling as addTimeoutTask: a 45-second TimeoutTask, tracked in timeoutTasks, and
     * only while timeoutEnabled is true.
     */
    private void postTimeoutTask(long chatId) {
        if (this.timeoutEnabled) {
            TimeoutTask task = new TimeoutTask(chatId);
            this.timeoutTasks.add(task);
            this.mainHandler.postDelayed(task, 45000);
        }
    }

    /**
     * Sends nothing unless there is a current chat with a non-empty user list. The request's
     * result goes to KeepCallingCallback.
     */
    final void sendKeepCallingNotify() {
        if (this.chatInfo != null && this.chatInfo.getUserList() != null && !this.chatInfo.getUserList().isEmpty()) {
            NIMClient.getService(AVChatService.class).sendKeepCallingNotifyToIOS(this.chatInfo).setCallback(new KeepCallingCallback(this));
        }
    }

    private void removeChatInfo(long chatId) {
        Logger.info(this.tag, "remove chat info " + chatId);
        this.chatInfos.remove(Long.valueOf(chatId));
    }

    /**
     * Removes each tracked task from the handler and then empties the list, so no timeout for any
     * chat can fire afterwards.
     */
    private void removeAllTimeouts() {
        Logger.info(this.tag, "remove all timeout");
        Iterator it = this.timeoutTasks.iterator();
        while (it.hasNext()) {
            this.mainHandler.removeCallbacks((TimeoutTask) it.next());
        }
        this.timeoutTasks.clear();
    }

    /**
     * The do-while walks the tasks until one matches chatId, and leaves task null when the
     * iterator runs out. Only the first matching task is removed and cancelled, so if two tasks
     * were posted for one chat the second one still fires.
     */
    void removeTimeout(long chatId) {
        TimeoutTask task;
        Logger.info(this.tag, "remove timeout: " + chatId);
        Iterator it = this.timeoutTasks.iterator();
        do {
            if (!it.hasNext()) {
                task = null;
                break;
            }
            task = (TimeoutTask) it.next();
        } while (task.chatId != chatId);
        if (task != null) {
            this.timeoutTasks.remove(task);
            this.mainHandler.removeCallbacks(task);
        }
    }

    // Stores the chat and makes it current unless another chat is already active.
    boolean setCurrentChat(AVChatDataImpl chat) {
        // The chat is stored in chatInfos even when false is returned, so a chat that cannot
        // become current is still tracked. When it does become current, the members are reset and
        // its extras seed the account mapping, which also flushes queued work.
        this.chatInfos.put(Long.valueOf(chat.getChatId()), chat);
        if (this.chatInfo != null) {
            return false;
        }
        this.chatInfo = chat;
        this.channelMembers.clear();
        updateAccountMapping(chat.getExtras());
        return true;
    }

    /**
     * Returns null for a uid with no known account.
     */
    final String getAccountByUid(long uid) {
        return (String) this.uidToAccount.get(Long.valueOf(uid));
    }

    /**
     * Returns false without side effects when there is no engine or no current chat. Otherwise it
     * parses the local extra and then the remote extra into a new RtcConfig and fills in ids, the
     * token and the optional proxy. Parameter errors are logged without stopping the join. The
     * method returns true only when the engine's joinChannel returns 0.
     */
    final boolean joinChannel() {
        Logger.info(this.tag, "join channel " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "join channel error, rtc engine is null");
            return false;
        } else if (this.chatInfo == null) {
            Logger.error(this.tag, "join channel error, chat info is null");
            return false;
        } else {
            RtcConfigParser configParser = new RtcConfigParser();
            configParser.parseConfig(this.chatInfo.getLocalExtra());
            configParser.parseConfig(this.chatInfo.getRemoteExtra());
            this.rtcConfig = configParser.getRtcConfig();
            this.rtcConfig.userId = this.chatInfo.getPeerUid();
            this.rtcConfig.channel = this.chatInfo.getChatId();
            this.rtcConfig.userType = 2;
            this.rtcConfig.peerUserType = 2;
            // The token is the bytes of the chat id written in decimal; for chat id 12345 it is
            // the bytes of the string "12345".
            this.rtcConfig.encryptToken = Long.toString(this.chatInfo.getChatId()).getBytes();
            this.rtcConfig.encrypt_type = 0;
            RtcParameters parameters = new RtcParameters();
            parameters.setBoolean("key_session_multi_mode", this.chatInfo.isAcked());
            // Server recording is requested only when it was enabled through parameters and the
            // parsed config also allows it. If either is false, the engine gets false.
            parameters.setBoolean("key_server_audio_record", this.serverAudioRecord && configParser.isRecordEnabled());
            parameters.setBoolean("key_server_video_record", this.serverVideoRecord && configParser.isRecordEnabled());
            parameters.setBoolean("key_server_record_speaker", this.serverRecordSpeaker && configParser.isRecordEnabled());
            parameters.setInteger("key_server_record_mode", this.serverRecordMode);
            HashMap<String, Object> testEncryptConfig = ServerConfigLoader.loadConfig(NimClientContext.getContext());
            // The test encryption settings are applied only when the loader returns exactly two
            // entries. A null or any other size leaves them unset.
            if (testEncryptConfig != null && testEncryptConfig.size() == 2) {
                parameters.setInteger("key_video_encrypt_type", (Integer) testEncryptConfig.get("nrtc_stream_enc_type"));
                parameters.setString("key_video_encrypt_key", (String) testEncryptConfig.get("nrtc_stream_enc_key"));
                Logger.info(this.tag, "inner test encrypt " + testEncryptConfig);
            }
            try {
                this.rtcEngine.setParameters(parameters);
            } catch (Exception e) {
                Logger.error(this.tag, "join channel, set parameters exception: " + e.getMessage());
            }
            if (this.networkProxy != null) {
                RtcNetworkProxy rtcNetworkProxy = new RtcNetworkProxy();
                rtcNetworkProxy.scheme = this.networkProxy.scheme;
                rtcNetworkProxy.userName = this.networkProxy.userName;
                rtcNetworkProxy.userPassword = this.networkProxy.userPassword;
                rtcNetworkProxy.host = this.networkProxy.host;
                rtcNetworkProxy.port = this.networkProxy.port;
                this.rtcConfig.networkProxy = rtcNetworkProxy;
            }
            boolean ok = false;
            try {
                // joined is assigned only when joinChannel returns normally. An
                // IllegalArgumentException leaves joined unchanged and ok false.
                if (this.rtcEngine.joinChannel(this.rtcConfig, this.callStartTime) == 0) {
                    ok = true;
                }
                this.joined = ok;
            } catch (IllegalArgumentException e2) {
                Logger.error(this.tag, "join channel exception: " + e2.getMessage());
            }
            if (ok) {
                Logger.info(this.tag, "join  channel success, " + this.chatInfo.toString());
            } else {
                Logger.error(this.tag, "join channel failed!!");
            }
            // Queued runnables and remote audio callbacks are discarded whether or not the join
            // succeeded, so work queued before joining never runs.
            clearPendingRunnables();
            clearPendingRemoteAudio();
            return ok;
        }
    }

    /**
     * joined becomes false whatever the engine returns. With no engine, only a warning is logged
     * and joined is not touched.
     */
    final void leaveChannel() {
        Logger.info(this.tag, "leave channel " + currentThreadInfo());
        if (this.rtcEngine != null) {
            boolean ok = this.rtcEngine.leaveChannel() == 0;
            this.joined = false;
            Logger.info(this.tag, "leave channel " + ok);
            return;
        }
        Logger.warn(this.tag, "leave channel error, rtc engine is null!!");
    }

    private String getLogDirectory() {
        return StorageUtils.getDirectoryByType(StorageType.TYPE_LOG);
    }

    private void clearRecordingAccounts() {
        this.recordingAccounts.clear();
    }

    /**
     * Cancels the keep-calling and pending-call runnables, empties the members and both uid maps,
     * drops queued work and unsets the current chat. It then releases answerInProgress so the next
     * chat can be accepted or rejected. chatInfos and timeouts are not touched here.
     */
    private void clearCurrentChat() {
        Logger.info(this.tag, "remove current chat info");
        if (this.keepCallingTask != null) {
            this.mainHandler.removeCallbacks(this.keepCallingTask);
        }
        if (this.pendingCallTask != null) {
            this.mainHandler.removeCallbacks(this.pendingCallTask);
        }
        this.channelMembers.clear();
        this.accountToUid.clear();
        this.uidToAccount.clear();
        clearPendingRunnables();
        clearPendingRemoteAudio();
        this.chatInfo = null;
        this.answerInProgress.set(false);
    }

    /**
     * Checks every uid in uidToAccount, not only those just added. It runs each queued runnable on
     * the caller's thread while holding the lock, then empties that uid's list. Runnables for uids
     * that are still unknown stay queued.
     */
    private void runPendingRunnables() {
        synchronized (this.pendingRunnables) {
            if (this.pendingRunnables.isEmpty()) {
                return;
            }
            for (Long longValue : this.uidToAccount.keySet()) {
                ArrayList<Runnable> pendingRunnables = (ArrayList) this.pendingRunnables.get(Long.valueOf(longValue.longValue()));
                if (!(pendingRunnables == null || pendingRunnables.isEmpty())) {
                    Iterator it = pendingRunnables.iterator();
                    while (it.hasNext()) {
                        ((Runnable) it.next()).run();
                    }
                    pendingRunnables.clear();
                }
            }
        }
    }

    /**
     * Registers each queued callback whose account now has a uid, wrapping it in a
     * RemoteAudioCallbackAdapter. The entry is removed through the iterator, which is the removal
     * allowed during iteration, and unmatched accounts stay queued. rtcEngine is used without a
     * null check; registerRemoteAudioCallBack queues entries only after checking the engine.
     */
    private void registerPendingRemoteAudio() {
        synchronized (this.pendingRemoteAudio) {
            if (this.pendingRemoteAudio.isEmpty()) {
                return;
            }
            Iterator iterator = this.pendingRemoteAudio.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IAVChatRemoteAudioCallBack> entry = (Map.Entry) iterator.next();
                Long uid = getUidByAccount((String) entry.getKey());
                if (uid != null) {
                    this.rtcEngine.registerRemoteAudioCallBack(uid, new RemoteAudioCallbackAdapter((IAVChatRemoteAudioCallBack) entry.getValue(), (String) entry.getKey()));
                    iterator.remove();
                }
            }
        }
    }

    private void clearPendingRunnables() {
        synchronized (this.pendingRunnables) {
            this.pendingRunnables.clear();
        }
    }

    private void clearPendingRemoteAudio() {
        synchronized (this.pendingRemoteAudio) {
            this.pendingRemoteAudio.clear();
        }
    }

    /**
     * Produces a log suffix of the form " @[name=<thread name>, id=<thread id>]".
     */
    private static String currentThreadInfo() {
        return " @[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    /**
     * Private, so InstanceHolder creates the only instance. The Handler is bound to the given
     * context's main looper.
     */
    private AVChatManagerImpl(Context context) {
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * The start time is taken before the chat is looked up. An unknown chat id fails with -1. The
     * timeout is removed before any other check, so it will not fire even if the accept is then
     * refused. A chat with a session id fails with -2. If answerInProgress is already set, no
     * request is sent and the callback is not invoked.
     */
    @Override
    public void accept2(long chatId, AVChatCallback callback) {
        Logger.info(this.tag, "accept2 " + chatId + currentThreadInfo());
        this.callStartTime = SystemClock.elapsedRealtime();
        AVChatDataImpl p = (AVChatDataImpl) this.chatInfos.get(Long.valueOf(chatId));
        if (p == null) {
            callbackFailed(callback, -1);
            Logger.info(this.tag, "accept error, chat info is null ");
            return;
        }
        removeTimeout(chatId);
        if (TextUtils.isEmpty(p.getSessionId())) {
            if (getCurrentChatId() != 0) {
                callbackFailed(callback, 9);
                Logger.info(this.tag, "accept2 busy");
            } else if (this.rtcEngine == null) {
                Logger.error(this.tag, "accept2 error, rtc engine is null");
                callbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            } else if (this.answerInProgress.compareAndSet(false, true)) {
                // The accept request carries the LBS turn detection results as JSON. Its outcome,
                // including joining, goes to AcceptRequestCallback.
                NIMClient.getService(AVChatService.class).accept(p, LbsTurnDetector.getInstance().getResultsJson()).setCallback(new AcceptRequestCallback(this, p, callback, chatId));
            }
        } else {
            callbackFailed(callback, -2);
            Logger.info(this.tag, "accept error, chat is meeting ");
        }
    }

    /**
     * Without feature 16 the call fails with -10. It fails with 9 when a chat is current or a call
     * or join request is still outstanding, and with an exception when there is no engine. The
     * future is kept so that hangUp2 with id 0 can abort the call before it gets a response.
     */
    @Override
    public void call2(String account, AVChatType type, AVChatNotifyOption notifyOption, AVChatCallback callback) {
        if (notifyOption != null && notifyOption.forceKeepCalling) {
            reportFeatureStatistics("feature_statistics_keep_calling", null);
        }
        Logger.info(this.tag, "call2 " + currentThreadInfo());
        this.callStartTime = SystemClock.elapsedRealtime();
        if (FeatureSupport.isSupported(16)) {
            if (getCurrentChatId() != 0 || this.callFuture != null || this.joinFuture != null) {
                callbackFailed(callback, 9);
                Logger.info(this.tag, "call2 busy");
            } else if (this.rtcEngine == null) {
                Logger.error(this.tag, "call2 error, rtc engine is null");
                callbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            } else {
                this.callFuture = NIMClient.getService(AVChatService.class).call(account, type, notifyOption, LbsTurnDetector.getInstance().getResultsJson());
                this.callFuture.setCallback(new CallRequestCallback(this, callback, type, account));
            }
        } else {
            callbackFailed(callback, -10);
        }
    }

    @Override
    public void createRoom(String channelName, String optionalInfo, AVChatCallback callback) {
        createRoom(channelName, optionalInfo, null, callback);
    }

    @Override
    public void createRoom(String channelName, String optionalInfo, List userIds, AVChatCallback callback) {
        Logger.info(this.tag, "createRoom " + channelName + currentThreadInfo());
        if (FeatureSupport.isSupported(16)) {
            NIMClient.getService(AVChatService.class).createChannelByName(channelName, true, optionalInfo, userIds).setCallback(new CreateRoomCallback(this, callback));
        } else {
            callbackFailed(callback, -10);
        }
    }

    @Override
    public boolean disableRtc() {
        Logger.info(this.tag, "disable rtc " + currentThreadInfo());
        if (this.chatInfo != null) {
            Logger.warn(this.tag, "disable rtc , but not hangup " + currentThreadInfo());
            hangUpChat(this.chatInfo.getChatId(), null);
        }
        if (this.rtcEngine != null) {
            this.rtcEngine.dispose();
            this.rtcEngine = null;
        } else {
            Logger.warn(this.tag, "rtc engine is already disabled!!!");
        }
        clearRecordingAccounts();
        return this.rtcEngine == null;
    }

    @Override
    public boolean disableVideo() {
        Logger.info(this.tag, "disable video " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        }
        this.rtcEngine.disableVideo();
        if (this.chatInfo != null) {
            this.chatInfo.setChatType(AVChatType.AUDIO);
        }
        return true;
    }

    @Override
    public boolean enableAudienceRole(boolean enable) {
        Logger.info(this.tag, "enable audience role " + enable + currentThreadInfo());
        if (this.rtcEngine == null || this.rtcEngine.setRole(enable ? 1 : 0) != 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean enableRtc() {
        return enableRtc(new AVChatEngineConfig.Builder().build());
    }

    @Override
    public boolean enableRtc(int osType) {
        return enableRtc(new AVChatEngineConfig.Builder().osType(osType).build());
    }

    @Override
    public boolean enableRtc(int osType, boolean lowEnergy) {
        return enableRtc(new AVChatEngineConfig.Builder().osType(osType).lowEnergy(lowEnergy).build());
    }

    @Override
    public boolean enableRtc(int osType, boolean lowEnergy, AVChatServerAddresses customServerAddresses) {
        return enableRtc(new AVChatEngineConfig.Builder().osType(osType).lowEnergy(lowEnergy).serverAddresses(customServerAddresses).build());
    }

    @Override
    public boolean enableRtc(AVChatEngineConfig engineConfig) {
        Logger.info(this.tag, "enableRtc " + currentThreadInfo());
        String error = "";
        if (this.rtcEngine == null) {
            Context applicationContext = NimClientContext.getContext();
            if (applicationContext != null) {
                try {
                    this.rtcEngine = IRtcEngine.create(applicationContext, NimClientContext.getAppKey(), getLogDirectory(), engineConfig.isLowEnergy(), engineConfig.getOsType(), toRtcServerAddresses(engineConfig.getServerAddresses(), NimClientContext.getContext()), this.rtcEventHandler);
                } catch (Exception e) {
                    Logger.error(this.tag, "rtc engine create throw exception, e=" + e.getMessage());
                }
            } else {
                error = "enable rtc error: applicationContext is null!!";
            }
        } else {
            error = "rtc engine is already enabled!!!";
        }
        if (!TextUtils.isEmpty(error)) {
            Logger.warn(this.tag, error);
        }
        if (this.rtcEngine != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean enableRtc(AVChatServerAddresses customServerAddresses) {
        return enableRtc(new AVChatEngineConfig.Builder().serverAddresses(customServerAddresses).build());
    }

    @Override
    public boolean enableVideo() {
        Logger.info(this.tag, "enable video " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        }
        this.rtcEngine.enableVideo();
        if (this.chatInfo != null) {
            this.chatInfo.setChatType(AVChatType.VIDEO);
        }
        return true;
    }

    @Override
    public int getConnectStatus() {
        if (this.rtcEngine == null) {
            return 0;
        }
        return this.rtcEngine.getConnectStatus();
    }

    @Override
    public long getCurrentChatId() {
        if (this.chatInfo == null) {
            return 0;
        }
        return this.chatInfo.getChatId();
    }

    @Override
    public AVChatNetworkProxy getNetworkProxy() {
        return this.networkProxy;
    }

    @Override
    public Object getParameter(AVChatParameters.Key key) {
        AVChatParameters input = new AVChatParameters();
        input.setRequestKey(key);
        AVChatParameters result = getParameters(input);
        if (result == null || !result.containsKey(key)) {
            return null;
        }
        return result.get(key);
    }

    @Override
    public AVChatParameters getParameters(AVChatParameters in) {
        Logger.info(this.tag, "get parameters " + currentThreadInfo());
        requireNonNull(this.rtcEngine, "rtc engine is null");
        if (this.rtcEngine != null) {
            AVChatParameters result = new AVChatParameters();
            result.setRawParameters(this.rtcEngine.getParameters(in != null ? in.getRawParameters() : null));
            return result;
        }
        return null;
    }

    @Override
    public Long getUidByAccount(String account) {
        if (account == null) {
            return null;
        }
        return (Long) this.accountToUid.get(account);
    }

    @Override
    public void hangUp2(long chatId, AVChatCallback callback) {
        Logger.info(this.tag, "hangUp2 " + chatId + " " + currentThreadInfo());
        if (chatId != 0) {
            hangUpChat(chatId, callback);
        } else if (this.callFuture != null) {
            Logger.info(this.tag, "hang up before call has response, now abort call and hang up automatically");
            // The callback is detached before aborting so the call's own callback does not also
            // run.
            this.callFuture.setCallback(null);
            this.callFuture.abort();
            this.callFuture = null;
            callbackSuccess(callback, null);
        } else {
            Logger.info(this.tag, "hang up error, Can not find call with ID 0");
            callbackException(callback, new RuntimeException("Can not find call with ID 0"));
        }
    }

    @Override
    public boolean isAllRemoteAudioMuted() {
        Logger.info(this.tag, "is all remote audio muted " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.remoteAudioStreamMuted(-1);
    }

    @Override
    public boolean isAudienceRole() {
        Logger.info(this.tag, "is audience role" + currentThreadInfo());
        // Role 1 is the value enableAudienceRole(true) sets.
        return this.rtcEngine != null && this.rtcEngine.getRole() == 1;
    }

    @Override
    public boolean isAutoPublishVideo() {
        Logger.info(this.tag, "isAutoPublishVideo " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.isAutoPublishVideo();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        Logger.info(this.tag, "isAutoSubscribeAudio " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.isAutoSubscribeAudio();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        Logger.info(this.tag, "isAutoSubscribeVideo " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.isAutoSubscribeVideo();
        }
        return false;
    }

    @Override
    public boolean isLocalAudioMuted() {
        Logger.info(this.tag, "is local audio muted" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.localAudioStreamMuted();
    }

    @Override
    public boolean isLocalVideoMuted() {
        Logger.info(this.tag, "is local video muted" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.localVideoStreamMuted();
    }

    @Override
    public boolean isMicrophoneMute() {
        Logger.info(this.tag, "is microphone mute" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.isMicrophoneMute();
    }

    @Override
    public boolean isRemoteAudioMuted(String account) {
        Logger.info(this.tag, "is remote audio muted " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "isRemoteAudioMuted # account is null");
            return false;
        }
        return this.rtcEngine != null && this.rtcEngine.remoteAudioStreamMuted(uid.longValue());
    }

    @Override
    public boolean isRemoteVideoMuted(String account) {
        Logger.info(this.tag, "is remote video muted " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "isRemoteVideoMuted # account is null");
            return false;
        }
        return this.rtcEngine != null && this.rtcEngine.remoteVideoStreamMuted(uid.longValue());
    }

    @Override
    public void joinRoom2(String channelName, AVChatType type, AVChatCallback callback) {
        Logger.info(this.tag, "joinRoom2 " + channelName + currentThreadInfo());
        this.callStartTime = SystemClock.elapsedRealtime();
        if (FeatureSupport.isSupported(16)) {
            if (getCurrentChatId() != 0 || this.callFuture != null || this.joinFuture != null) {
                callbackFailed(callback, 9);
                Logger.info(this.tag, "joinRoom2 busy");
            } else if (this.rtcEngine == null) {
                Logger.error(this.tag, "joinRoom2 error, rtc engine is null");
                callbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            } else {
                this.joinFuture = NIMClient.getService(AVChatService.class).joinChannelByName(channelName, this.sessionLiveMode, LbsTurnDetector.getInstance().getResultsJson());
                this.joinFuture.setCallback(new JoinRoomCallback(this, callback, type, channelName));
            }
        } else {
            callbackFailed(callback, -10);
        }
    }

    @Override
    public void leaveRoom2(String channelName, AVChatCallback callback) {
        Logger.info(this.tag, "leaveRoom2 " + channelName + currentThreadInfo());
        if (TextUtils.isEmpty(channelName)) {
            callbackException(callback, new RuntimeException("leave room exception, room name is null"));
            return;
        }
        if (this.joinFuture != null) {
            this.joinFuture.abort();
            this.joinFuture.setCallback(null);
            this.joinFuture = null;
        }
        if (this.chatInfo == null || !channelName.equals(this.chatInfo.getSessionId())) {
            Logger.info(this.tag, "leaveRoom " + channelName + "exception:room " + channelName + " not exist.");
            callbackException(callback, new RuntimeException("room " + channelName + " not exist."));
            return;
        }
        removeSession(this.chatInfo.getChatId());
        callbackSuccess(callback, null);
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        Logger.info(this.tag, "mute all remote audio " + mute + currentThreadInfo());
        if (this.rtcEngine != null) {
            this.rtcEngine.muteRemoteAudioStream(-1, mute);
        }
    }

    @Override
    public void muteLocalAudio(boolean mute) {
        Logger.info(this.tag, "mute local audio" + currentThreadInfo());
        if (this.rtcEngine != null && this.chatInfo != null) {
            this.rtcEngine.muteLocalAudioStream(mute);
            NIMClient.getService(AVChatService.class).sendControlCommand(this.chatInfo.getChatId(), mute ? (byte) 2 : (byte) 1).setCallback(new ChatRequestCallback(null, "mute local audio " + (mute ? "on" : "off")));
        }
    }

    @Override
    public void muteLocalVideo(boolean mute) {
        Logger.info(this.tag, "mute local video" + currentThreadInfo());
        if (this.rtcEngine != null && this.chatInfo != null) {
            this.rtcEngine.muteLocalVideoStream(mute);
            NIMClient.getService(AVChatService.class).sendControlCommand(this.chatInfo.getChatId(), mute ? (byte) 4 : (byte) 3).setCallback(new ChatRequestCallback(null, "mute local video " + (mute ? "on" : "off")));
        }
    }

    @Override
    public void muteRemoteAudio(String account, boolean mute) {
        Logger.info(this.tag, "mute remote audio " + mute + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "muteRemoteAudio # account is null");
        } else if (this.rtcEngine != null) {
            this.rtcEngine.muteRemoteAudioStream(uid.longValue(), mute);
        }
    }

    @Override
    public void muteRemoteVideo(String account, boolean mute) {
        Logger.info(this.tag, "mute remote video " + mute + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "muteRemoteVideo # account is null");
        } else if (this.rtcEngine != null) {
            this.rtcEngine.muteRemoteVideoStream(uid.longValue(), mute);
        }
    }

    @Override
    public void observeAVChatState(AVChatStateObserverLite stateObserverLite, boolean register) {
        Logger.info(this.tag, "observeAVChatState->" + stateObserverLite + "#" + register + currentThreadInfo());
        if (stateObserverLite != null) {
            if (register) {
                this.stateObservers.add(stateObserverLite);
            } else {
                this.stateObservers.remove(stateObserverLite);
            }
        }
    }

    @Override
    public void observeCalleeAckNotification(Observer observer, boolean register) {
        Logger.info(this.tag, "observeCalleeAckNotification->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.calleeAckObservers, observer, register);
    }

    @Override
    public void observeControlNotification(Observer observer, boolean register) {
        Logger.info(this.tag, "observeControlNotification->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.controlObservers, observer, register);
    }

    @Override
    public void observeHangUpNotification(Observer observer, boolean register) {
        Logger.info(this.tag, "observeHangUpNotification->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.hangUpObservers, observer, register);
    }

    @Override
    public void observeIncomingCall(Observer observer, boolean register) {
        Logger.info(this.tag, "observeIncomingCall->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.incomingCallObservers, observer, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer observer, boolean register) {
        Logger.info(this.tag, "observeOnlineAckNotification->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.onlineAckObservers, observer, register);
    }

    @Override
    public void observeTimeoutNotification(Observer observer, boolean register) {
        Logger.info(this.tag, "observeTimeoutNotification->" + observer + "#" + register + currentThreadInfo());
        updateObserverList(this.timeoutObservers, observer, register);
        if (register) {
            this.timeoutEnabled = true;
        } else {
            removeAllTimeouts();
        }
    }

    @Override
    public boolean pauseAudioMixing() {
        Logger.info(this.tag, "pause audio mixing" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.pauseAudioMixing() == 0;
    }

    @Override
    public boolean playAudioEffect(int effectId, int loopbackCycles, boolean reverse, float pitch) {
        Logger.info(this.tag, "play audio effect" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.playAudioEffect(effectId, loopbackCycles, reverse, pitch) == 0;
    }

    @Override
    public void preloadAudioEffect(int effectId, String assetsPath) {
        Logger.info(this.tag, "preload audio effect" + currentThreadInfo());
        if (this.rtcEngine != null) {
            this.rtcEngine.preloadAudioEffect(effectId, assetsPath);
        }
    }

    @Override
    public int publishVideo() {
        Logger.info(this.tag, "publishVideo " + currentThreadInfo());
        int result = -1;
        if (this.rtcEngine != null) {
            result = this.rtcEngine.publishVideo();
        }
        return result;
    }

    @Override
    public int pushExternalAudioData(byte[] buffer, int samplingRate, int channelConfig, int audioFormat, int sampleCount, boolean bypassSystemAudio) {
        if (this.rtcEngine != null) {
            return this.rtcEngine.pushExternalAudioData(buffer, samplingRate, channelConfig, audioFormat, sampleCount, bypassSystemAudio);
        }
        return -1;
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] buffer, int samplingRate, int channelConfig, int sampleCount) {
        if (this.rtcEngine != null) {
            return this.rtcEngine.pushExternalAudioMixingStream(buffer, samplingRate, channelConfig, sampleCount);
        }
        return -1;
    }

    @Override
    public void rate(int score, String suggest) {
        if (this.rtcEngine != null) {
            this.rtcEngine.rate(score, suggest);
        }
    }

    @Override
    public boolean registerPlayAudioCallBack(IAVChatPlayAudioCallBack callBack) {
        Logger.info(this.tag, "registerPlayAudioCallBack , callback : " + callBack + " , " + currentThreadInfo());
        if (this.rtcEngine == null) {
            return false;
        }
        return this.rtcEngine.registerPlayAudioCallBack(callBack);
    }

    @Override
    public boolean registerRemoteAudioCallBack(String account, IAVChatRemoteAudioCallBack callback) {
        Logger.info(this.tag, "registerRemoteAudioCallBack，account : " + account + ", callback : " + callback + " , " + currentThreadInfo());
        if (this.rtcEngine == null || TextUtils.isEmpty(account)) {
            return false;
        }
        Long uid = getUidByAccount(account);
        if (callback != null) {
            if (uid != null) {
                return this.rtcEngine.registerRemoteAudioCallBack(uid, new RemoteAudioCallbackAdapter(callback, account));
            }
            // Registered once the account's uid becomes known
            synchronized (this.pendingRemoteAudio) {
                this.pendingRemoteAudio.put(account, callback);
            }
            return true;
        }
        removePendingRemoteAudio(account);
        if (uid != null) {
            return this.rtcEngine.registerRemoteAudioCallBack(uid, null);
        }
        return true;
    }

    @Override
    public boolean resumeAudioMixing() {
        // True only when an engine exists and returns 0.
        Logger.info(this.tag, "resume audio mixing" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.resumeAudioMixing() == 0;
    }

    @Override
    public boolean seekAudioMixing(long pos) {
        // The position is passed to the engine unchanged.
        Logger.info(this.tag, "seekAudioMixing： " + pos + "  " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.seekAudioMixing(pos) == 0;
    }

    @Override
    public void selectAudioDevice(int device) {
        Logger.info(this.tag, "selectAudioDevice " + device + currentThreadInfo());
        if (this.rtcEngine != null) {
            this.rtcEngine.selectAudioDevice(device);
        }
    }

    @Override
    public void sendControlCommand(long chatId, byte control, AVChatCallback callback) {
        Logger.info(this.tag, "sendControlCommand " + chatId + "#" + control + currentThreadInfo());
        if (chatId == 0) {
            callbackFailed(callback, -1);
            Logger.info(this.tag, "sendControlCommand request failed, chatId error");
            return;
        }
        reportFeatureStatistics("feature_statistics_call_control", null);
        NIMClient.getService(AVChatService.class).sendControlCommand(chatId, control).setCallback(new ControlCommandCallback(this, callback));
        if (control == (byte) 9) {
            removeSession(chatId);
        }
    }

    @Override
    public void setAsMainArea(String account, AVChatRoomServerCallback callback) {
        Logger.info(this.tag, "setAsMainArea " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "setAsMainArea # account is null");
        } else if (this.rtcEngine != null) {
            this.rtcEngine.setAsMainArea(uid, new RoomServerResultHandler(this, callback));
        }
    }

    @Override
    public boolean setAudioMixingPlaybackVolume(float volume) {
        Logger.info(this.tag, "setAudioMixingPlaybackVolume： " + volume + "  " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setAudioMixingPlaybackVolume(volume) == 0;
    }

    @Override
    public boolean setAudioMixingSendVolume(float volume) {
        Logger.info(this.tag, "setAudioMixingSendVolume： " + volume + "  " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setAudioMixingSendVolume(volume) == 0;
    }

    @Override
    public int setAutoPublish(boolean publish, boolean subscribe) {
        Logger.info(this.tag, "setAutoPublish , pub : " + publish + ", sub : " + subscribe + currentThreadInfo());
        if (this.rtcEngine == null) {
            return -1;
        }
        return this.rtcEngine.setAutoPublish(publish, subscribe);
    }

    @Override
    public boolean setChannelProfile(int profile) {
        Logger.info(this.tag, "setChannelProfile " + profile + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        } else if (this.rtcEngine.setChannelProfile(profile) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setExternalAudioMixingStream(boolean mixing, boolean recording, boolean playBack) {
        Logger.info(this.tag, "set external audio mixing stream " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setExternalAudioMixingStream(mixing, recording, playBack) == 0;
    }

    @Override
    public boolean setExternalAudioSource(boolean enable) {
        Logger.info(this.tag, "set external audio source " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setExternalAudioSource(enable) == 0;
    }

    @Override
    public int setLocalVideoSimulcastModel(int mode) {
        Logger.info(this.tag, "setLocalVideoSimulcastModel , mode : " + mode + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.setLocalVideoSimulcastModel(mode);
        }
        return -1;
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        Logger.info(this.tag, "set microphone mute " + mute + currentThreadInfo());
        if (this.rtcEngine != null) {
            this.rtcEngine.setMicrophoneMute(mute);
        }
    }

    @Override
    public void setNetworkProxy(AVChatNetworkProxy networkProxy) {
        this.networkProxy = networkProxy;
    }

    @Override
    public void setParameter(AVChatParameters.Key key, Object value) {
        Logger.info(this.tag, "set parameters " + currentThreadInfo());
        requireNonNull(this.rtcEngine, "rtc engine is null");
        setRtcParameter(key, value);
    }

    @Override
    public void setParameters(AVChatParameters parameters) {
        Logger.info(this.tag, "set parameters " + currentThreadInfo());
        requireNonNull(this.rtcEngine, "rtc engine is null");
        applyParameters(parameters);
        if (this.rtcEngine != null) {
            this.rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    @Override
    public boolean setPlayCapturedAudioVolume(float volume) {
        Logger.info(this.tag, "set play capture audio volume " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setPlayCapturedAudioVolume(volume) == 0;
    }

    @Override
    public int setPublishFallbackOption(int option) {
        Logger.info(this.tag, "setPublishFallbackOption " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.setPublishFallbackOption(option);
        }
        return -1;
    }

    @Override
    public void setSpeaker(boolean enabled) {
        Logger.info(this.tag, "set speaker " + enabled + currentThreadInfo());
        if (this.rtcEngine != null) {
            this.rtcEngine.setSpeakerphoneOn(enabled);
        }
    }

    @Override
    public boolean setVideoQualityStrategy(int strategy) {
        Logger.info(this.tag, "setVideoQualityStrategy " + strategy + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null!!");
            return false;
        } else if (this.rtcEngine.setVideoQualityStrategy(strategy) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean setupLocalVideoRender(IVideoRender render, boolean zOrderOnTop, int zOrderMediaOverlay) {
        Logger.info(this.tag, "setup local video render" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.setupLocalVideoRenderer(render, zOrderMediaOverlay, zOrderOnTop) == 0;
    }

    @Override
    public boolean setupRemoteVideoRender(String account, IVideoRender render, boolean zOrderOnTop, int zOrderMediaOverlay) {
        Logger.info(this.tag, "setup remote video render" + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "setupRemoteVideoRender error: engine is null");
            return false;
        } else if (getUidByAccount(account) == null) {
            Logger.error(this.tag, "setupRemoteVideoRender error: find account is null");
            return false;
        } else if (this.rtcEngine == null || this.rtcEngine.setupRemoteVideoRenderer(render, getUidByAccount(account).longValue(), zOrderMediaOverlay, zOrderOnTop) != 0) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean setupVideoCapturer(AVChatVideoCapturer capturer) {
        Logger.info(this.tag, "setupVideoCapturer " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        } else if (this.rtcEngine.setupVideoCapturer(capturer.asVideoCapturer()) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean speakerEnabled() {
        Logger.info(this.tag, "speaker enabled" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.isSpeakerphoneOn();
    }

    @Override
    public boolean startAVRecording(String account) {
        Logger.info(this.tag, "start av record" + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "startAVRecording # account is null");
            return false;
        }
        boolean ok = this.rtcEngine != null && this.rtcEngine.startAVRecording(uid.longValue()) == 0;
        if (ok) {
            this.recordingAccounts.put(uid.longValue(), account);
        }
        return ok;
    }

    @Override
    public boolean startAudioMixing(String filePath, boolean playback, boolean loopback, int replace, float recordAccountId) {
        Logger.info(this.tag, "start audio mixing " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.startAudioMixing(filePath, playback, loopback, replace, recordAccountId) == 0;
    }

    @Override
    public boolean startAudioRecording() {
        Logger.info(this.tag, "start audio record" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.startAudioRecording() == 0;
    }

    @Override
    public boolean startAudioRecording(int server_mixed) {
        Logger.info(this.tag, "start audio record" + currentThreadInfo() + " type: " + server_mixed);
        return this.rtcEngine != null && this.rtcEngine.startAudioRecording(server_mixed) == 0;
    }

    @Override
    public boolean startPlayCapturedAudio() {
        Logger.info(this.tag, "start play capture audio " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.startPlayCapturedAudio() == 0;
    }

    @Override
    public boolean startVideoPreview() {
        Logger.info(this.tag, "start video preview " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        } else if (this.rtcEngine.startVideoPreview() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean stopAVRecording(String account) {
        Logger.info(this.tag, "stop av record " + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "stopAVRecording # account is null");
            return false;
        }
        return this.rtcEngine != null && this.rtcEngine.stopAVRecording(uid.longValue()) == 0;
    }

    @Override
    public boolean stopAudioMixing() {
        Logger.info(this.tag, "stop audio mixing" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.stopAudioMixing() == 0;
    }

    @Override
    public boolean stopAudioRecording() {
        Logger.info(this.tag, "stop audio record" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.stopAudioRecording() == 0;
    }

    @Override
    public boolean stopPlayAudioEffect(int effectId) {
        Logger.info(this.tag, "stop play audio effect" + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.stopPlayAudioEffect(effectId) == 0;
    }

    @Override
    public boolean stopPlayCapturedAudio() {
        Logger.info(this.tag, "stop play capture audio " + currentThreadInfo());
        return this.rtcEngine != null && this.rtcEngine.stopPlayCapturedAudio() == 0;
    }

    @Override
    public boolean stopVideoPreview() {
        Logger.info(this.tag, "stop video preview " + currentThreadInfo());
        if (this.rtcEngine == null) {
            Logger.error(this.tag, "rtc engine is null");
            return false;
        } else if (this.rtcEngine.stopVideoPreview() == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int subscribeActiveAudio() {
        Logger.info(this.tag, "subscribeActiveAudio " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.subscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int subscribeVideo(String account, int subscribeLevel) {
        Logger.info(this.tag, "subscribeVideo , account : " + account + " , type :" + subscribeLevel + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.info(this.tag, "subscribe video , but find account is null , account = " + account);
            return -1;
        } else if (this.rtcEngine != null) {
            return this.rtcEngine.subscribeVideo(uid.longValue(), subscribeLevel);
        } else {
            return -1;
        }
    }

    @Override
    public boolean takeSnapshot(String account) {
        Logger.info(this.tag, "take snapshot " + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.error(this.tag, "takeSnapshot # account is null");
            return false;
        }
        return this.rtcEngine != null && this.rtcEngine.takeSnapshot(uid.longValue()) == 0;
    }

    @Override
    public int unpublishVideo() {
        Logger.info(this.tag, "unpublishVideo " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.unpublishVideo();
        }
        return -1;
    }

    @Override
    public int unsubscribeActiveAudio() {
        Logger.info(this.tag, "unsubscribeActiveAudio " + currentThreadInfo());
        if (this.rtcEngine != null) {
            return this.rtcEngine.unsubscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int unsubscribeVideo(String account) {
        Logger.info(this.tag, "unsubscribeVideo , account : " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            Logger.info(this.tag, "un subscribe video , but find account is null , account = " + account);
            return -1;
        } else if (this.rtcEngine != null) {
            return this.rtcEngine.unsubscribeVideo(uid.longValue());
        } else {
            return -1;
        }
    }

    // Holds the single manager instance bound to the application context.
    public static class InstanceHolder {
        /**
         * Created on first access to InstanceHolder, and class initialisation guarantees this
         * happens once. NimClientContext.getContext() must already return a context then, because
         * the constructor calls getMainLooper on it.
         */
        public static final AVChatManagerImpl instance = new AVChatManagerImpl(NimClientContext.getContext());
    }
}
