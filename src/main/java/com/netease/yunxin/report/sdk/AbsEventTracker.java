/*
 * Holds the events for one tracker in two lists: new events wait in onceList, and events that have
 * gone into a payload wait in retryList until the send result is known. toJson moves ready events
 * from onceList into retryList and serializes the whole retryList. markRetry then clears that list
 * on success, or on failure counts a retry on each event and drops the exhausted ones. File events
 * stay in onceList until their file is uploaded or their file retries run out. The two next-time
 * methods report the soonest pending time.
 */
package com.netease.yunxin.report.sdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbsEventTracker {
    /**
     * Sentinel for "nothing pending"; as the largest int, any real retry time wins the minimum
     * searches below.
     */
    static final int NONE_TIME = Integer.MAX_VALUE;

    private ArrayList onceList = new ArrayList();
    private ArrayList retryList = new ArrayList();

    /**
     *  收集当前待发送的事件，并将其转移至重试列表中
     * @return retry list
     */
    private ArrayList collectAvailableEvents() {
        // Non-file events and uploaded file events move to retryList. A file event whose upload is
        // still pending stays while file retries remain. Once its file retries are used up, it is
        // removed here without being moved, so it is dropped.
        Iterator iter = onceList.iterator();

        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();

            if (item instanceof AbsFileEvent) {
                AbsFileEvent file = (AbsFileEvent) item;
                if (!file.fileUploaded()) {
                    if (!file.fileRetryUseUp()) {
                        // Skips the removal below, so the event stays in onceList for a later
                        // pass.
                        continue;
                    }

                } else {
                    // 文件已上传成功
                    retryList.add(item);

                }

            } else {
                retryList.add(item);
            }

            // Reached both for moved events and for exhausted file events.
            iter.remove();
        }

        // The live retryList is returned, so the payload also carries earlier failed events that
        // still have retries left.
        return retryList;
    }

    /**
     * 将事件转换成JSONArray
     * @param list events
     * @return json array
     * @throws JSONException json转换出错
     */
    protected static JSONArray convertEventToJsonArray(ArrayList list) throws JSONException {
        // Keeps the list order; each element is whatever that event's toJson returns.
        JSONArray arr = new JSONArray();
        Iterator iter = list.iterator();

        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();
            arr.put(item.toJson());
        }

        return arr;
    }

    /**
     * 添加事件至发送列表中
     * @param event report event
     */
    void addEvent(IEvent event) {
        onceList.add(event);
    }

    public void clear() {
        onceList.clear();
        retryList.clear();
    }

    /**
     * 收集json数据
     * @param list 事件列表
     * @return json
     * @throws JSONException json转换出错
     */
    protected Object collectJson(ArrayList list) throws JSONException {
        // A single event is sent as its own object rather than a one-element array. Callers reach
        // this with a non-empty list, because toJson filters out the empty case.
        if (list.size() == 1) {
            // 如果事件列表中只有一个事件，则发送单个事件
            return ((IEvent) list.get(0)).toJson();
        } else {
            // 直接将事件列表转化为JsonArray发送
            return convertEventToJsonArray(list);
        }
    }

    /**
     * 获取事件名称
     * @return event name
     */
    protected abstract String eventName();
    /**
     * 查找所有需要上传文件的事件
     * @return event list
     */
    ArrayList findAllNeedUploadFileEvent() {
        // Returns every file event still in onceList, whether or not its file is uploaded yet.
        ArrayList result = new ArrayList();
        Iterator iter = onceList.iterator();

        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();
            if (item instanceof AbsFileEvent) {
                result.add((AbsFileEvent) item);
            }
        }

        return result;
    }

    /**
     * 标记重试
     * @param isFailed 失败与成功，成功去清空列表，失败则恢复再试
     */
    void markRetry(boolean isFailed) {
        // On success every sent event is forgotten; onceList is untouched, so events added since
        // the payload was built stay queued.
        if (!isFailed) {
            // 没有失败，清空case列表
            retryList.clear();
            return;
        }

        // 对需要重试的事件统一标注重试次数，并移除无需重试的事件
        Iterator iter = retryList.iterator();

        // On failure each sent event gets one retry counted, and it is removed as soon as its own
        // retryUseUp reports true.
        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();
            item.markRetry();

            if (item.retryUseUp()) {
                iter.remove();
            }
        }
    }

    /**
     * 获取下一次文件重试的时间
     * @return 下一次重试时间
     */
    int nextRetryFileTime() {
        // Besides computing the minimum, this pass also drops file events whose file retries are
        // used up.
        if (onceList.isEmpty()) {
            return NONE_TIME;
        }

        int result = NONE_TIME;

        Iterator iter = onceList.iterator();
        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();

            if (item instanceof AbsFileEvent) {
                AbsFileEvent fileEvent = (AbsFileEvent) item;
                if (fileEvent.fileRetryUseUp()) {
                    // 文件、文件相关的事件上传失败，但是重试次数已达上限
                    iter.remove();

                } else {
                    // Takes the minimum across pending file events; for example, times 5000 and
                    // 2000 give 2000, and no file events give NONE_TIME.
                    int retryTime = fileEvent.nextRetryFileTime();
                    if (result > retryTime) {
                        result = retryTime;
                    }
                }

            }
        }

        return result;
    }

    int nextRetryTime() {
        // Minimum nextRetryTime over events awaiting resend, or NONE_TIME when there are none.
        if (retryList.isEmpty()) {
            return NONE_TIME;
        }

        int result = NONE_TIME;

        Iterator iter = retryList.iterator();
        while (iter.hasNext()) {
            IEvent item = (IEvent) iter.next();
            int retryTime = item.nextRetryTime();
            if (result > retryTime) {
                result = retryTime;
            }
        }

        return result;
    }

    Object toJson() throws JSONException {
        // 收集待上传事件信息
        ArrayList list = collectAvailableEvents();

        // Null tells the caller there is nothing to send.
        if (list == null || list.isEmpty()) {
            // 待上传事件为空，直接返回null
            return null;
        }

        return collectJson(list);
    }
}
