/*
 * Request on service 9, command 13 carrying a channel name, extra info, a record flag and a JSON
 * list of live stream tasks. packRequest builds the JSON with buildLiveTaskJson, logs it and
 * writes it last. An empty string is written when there are no tasks or the JSON cannot be built.
 */
package com.netease.nimlib.avchat.protocol.request.video;

import android.text.TextUtils;

import com.netease.nimlib.biz.request.Session;
import com.netease.nimlib.log.Logger;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.avchat.model.AVChatLiveTaskConfig;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AVChatLiveTaskRequest extends Session {
    private String channelName;
    private String extraInfo;
    private List taskList = null;
    private boolean recordEnabled = false;

    public AVChatLiveTaskRequest(String channelName, boolean enable, String extraInfo, List taskList) {
        this.channelName = channelName;
        this.extraInfo = extraInfo;
        this.recordEnabled = enable;
        this.taskList = taskList;
    }

    /**
     * Produces {"rtmpTasks":[...]} with one object per task; every element must be an
     * AVChatLiveTaskConfig, or the cast throws ClassCastException, which is not caught here.
     */
    private static String buildLiveTaskJson(final List tasks) {
        if (tasks == null || tasks.isEmpty())
            return "";
        JSONArray array = new JSONArray();
        try {
            for (Object item : tasks) {
                AVChatLiveTaskConfig task = (AVChatLiveTaskConfig) item;
                JSONObject jItem = new JSONObject();
                // putOpt skips a null value, so a task without an id, URL or record value omits
                // that key.
                jItem.putOpt("taskId", task.getTaskId());
                jItem.putOpt("streamUrl", task.getPushUrl());
                // The layout mode gets an "M-" prefix, e.g. a layout mode of 2 becomes "M-2".
                jItem.putOpt("layoutMode", "M-" + task.getLayoutMode());
                jItem.putOpt("record", task.isServerRecord());
                // Layout parameters and main picture account are added only when non-empty.
                if (!TextUtils.isEmpty(task.getLayoutPara())) {
                    jItem.put("layoutPara", task.getLayoutPara());
                }
                if (!TextUtils.isEmpty(task.getMainPictureAccount())) {
                    jItem.put("accid", task.getMainPictureAccount());
                }
                array.put(jItem);
            }
            if (array.length() > 0) {
                JSONObject json = new JSONObject();
                json.put("rtmpTasks", array);
                return json.toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.warn("AVChatCreateChannelRequest", "create live config json err ", e);
        }

        return "";
    }

    @Override
    public Packer packRequest() {
        Packer xStream = new Packer();
        xStream.put(channelName);
        xStream.put(extraInfo);
        xStream.put(recordEnabled);
        final String json = buildLiveTaskJson(taskList);
        Logger.debug("AVChatCreateChannelRequest", "create live config json : " + json);
        xStream.put(json);
        return xStream;
    }

    @Override
    public byte getServiceId() {
        return 9;
    }

    @Override
    public byte getCommandId() {
        return 13;
    }
}
