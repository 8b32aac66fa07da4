/*
 * Gates outgoing awake requests with state kept across calls. awakeUi returns at once when awake
 * is disabled in config. During the process's first 5 s it also returns while the main process is
 * live. It then throttles through the rate limiter and records each request type in a bounded
 * history. Once the 5-minute window has passed, a full history of non-decreasing types with the
 * server granted makes it kill its own process instead of signalling. Otherwise it broadcasts when
 * the push process is unbound, always starts ResponseService, and resets the limiter. reset()
 * clears only the window start and the history.
 */
package com.netease.nimlib.service;

import android.content.Context;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.core.PushChannelManager;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.push.PushProcessHelper;
import com.netease.nimlib.util.BoundedQueue;
import com.netease.nimlib.util.ProcessStateUtil;
import com.netease.nimlib.util.RateLimiter;
import com.netease.nimlib.sdk.util.NIMUtil;

import java.util.List;

/**
 * Push进程唤醒UI进程的控制逻辑
 */
public class UiAwakeManager {

    /**
     * 最大唤醒次数
     */
    private static final int MAX_AWAKE_COUNT = 30;

    /**
     * 计数窗口长度(5分钟)
     */
    private static final int AWAKE_WINDOW = 5 * 60 * 1000;

    /**
     * 唤醒频率控制间隔
     */
    private static final long AWAKE_RATE_LIMITER = 2 * 1000L;

    /**
     * 起始计数时间
     */
    private long windowStartTime = 0L;

    /**
     * 启动首次快速唤醒标识
     */
    private boolean fastAwakeDone = false;

    /**
     * 唤醒频率控制阀门
     */
    private RateLimiter awakeRateLimiter = new RateLimiter(AWAKE_RATE_LIMITER, 0);

    /**
     * 唤醒历史记录
     */
    private BoundedQueue awakeHistory = new BoundedQueue(MAX_AWAKE_COUNT);

    /**
     * 是否满足杀死进程的属性
     * <p>
     * 计数窗口已超过5分钟，且记录不少于30条、请求类型非递减
     *
     * @return true-杀死自己
     */
    private boolean shouldKillSelf() {
        // The window starts at the first recorded awake, so no kill is possible within 300000 ms
        // of it.
        if (System.currentTimeMillis() - windowStartTime < AWAKE_WINDOW) {
            return false;
        }
        List<Integer> requestTypes = awakeHistory.toList();
        // The check needs at least 30 recorded entries; fewer always means no kill.
        if (requestTypes != null && requestTypes.size() >= MAX_AWAKE_COUNT) {
            // Starting at 0 makes any negative type fail. For example, [1, 1, 2] passes while [2,
            // 1] returns false at the second entry.
            int preType = 0;
            for (Integer type : requestTypes) {
                if (preType > type) {
                    return false;
                }
                preType = type;
            }
            // Even when the pattern matches, the kill is refused unless the push channel reports
            // the server as granted.
            if (!PushChannelManager.getInstance().isServerGranted()) {
                Logger.warn("unable to kill self, as server is not granted");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 重置数据
     */
    public void reset() {
        // A zero start makes the next awakeUi that passes the limiter open a fresh window.
        windowStartTime = 0L;
        awakeHistory.clear();
    }

    /**
     * 唤醒UI进程
     * <p>
     * 与Ui进程通信
     *
     * @param context     环境
     * @param requestType 请求类型
     */
    public void awakeUi(Context context, int requestType) {
        if (NimClientContext.getConfig().disableAwake) {
            return;
        }

        // 启动首次快速唤醒逻辑
        if (!fastAwakeDone) {
            // push进程存活时长是否超过五秒
            fastAwakeDone = NimClientContext.getRunningTime() > 5 * 1000;
            // Within the first 5000 ms the request is deferred only while the main process is
            // live. Otherwise the fast path is marked done and the request goes ahead at once.
            if (!fastAwakeDone) {
                if (NIMUtil.isMainProcessLive(context)) {
                    Logger.debug("first awake UI should try after process start 5000ms");
                    return;
                } else {
                    fastAwakeDone = true;
                    Logger.debug("fast awake UI, as UI process is not running!");
                }
            }
        }

        // The limiter was built with a 2000 ms interval. A refused request is dropped without
        // being recorded.
        if (!awakeRateLimiter.tryAcquire()) {
            return;
        }

        // Recording happens before the kill check, so the current request counts toward the 30
        // entries and the pattern.
        if (windowStartTime == 0) {
            windowStartTime = System.currentTimeMillis();
        }
        awakeHistory.add(requestType);

        if (shouldKillSelf()) {
            Logger.warn("IPC has broken, push process unable to awake UI, kill self!!!");
            PushProcessHelper.killSelf(context.getApplicationContext());
            return;
        }

        Logger.error("awake UI to bind Push process, pending data... " + requestType);

        // The broadcast is sent only when the push process is not bound, while ResponseService is
        // started on every request that gets this far.
        if (!ProcessStateUtil.isPushProcessBound()) {
            ResponseReceiver.sendAwakeBroadcast(context);
        }
        ResponseService.start(context);

        // 重置频率控制
        awakeRateLimiter.reset();
    }
}
