/*
 * Uploads one log file through the base file-event handling on CycleEventReporter's cycle, and
 * tags the upload with uid and cid. It returns true from deleteOriginFile, whereas FileRateEvent
 * does not override it.
 */
package com.netease.nrtc.report.logfile;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsFileEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LogFileEvent extends AbsFileEvent {
    private long cid;
    private String filePath;

    public LogFileEvent(long cid, String filePath) {
        this.cid = cid;
        this.filePath = filePath;
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public boolean deleteOriginFile() {
        return true;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        // uid is read from EngineConfig2 when the JSON is built, while cid was fixed at
        // construction.
        json.putOpt("uid", EngineConfig2.sessionStartTime);
        json.putOpt("cid", cid);
    }

    @Override
    public List getOriginFiles() {
        List list = new ArrayList();
        list.add(filePath);
        return list;
    }
}
