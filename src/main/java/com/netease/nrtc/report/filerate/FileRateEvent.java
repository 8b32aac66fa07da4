/*
 * Reports a user rating of a file through CycleEventReporter, with the rating clamped to 1..5. The
 * base file event takes the single path from getOriginFiles, and extraJson adds uid, cid, rate and
 * description to its JSON.
 */
package com.netease.nrtc.report.filerate;

import com.netease.nrtc.engine.impl.EngineConfig2;
import com.netease.yunxin.report.sdk.AbsFileEvent;
import com.netease.yunxin.report.sdk.CycleEventReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FileRateEvent extends AbsFileEvent {
    private long cid;
    private String filePath;
    private String description;
    private int rate;

    public FileRateEvent(String filePath, long cid, int rate, String description) {
        this.filePath = filePath;
        this.cid = cid;
        this.rate = clampRate(rate);
        this.description = description;
    }

    @Override
    public Class reportClass() {
        return CycleEventReporter.class;
    }

    @Override
    public void extraJson(JSONObject json) throws JSONException {
        // putOpt skips null values, so a null description is left out rather than sent as null.
        json.putOpt("uid", EngineConfig2.sessionStartTime);
        json.putOpt("cid", cid);
        json.putOpt("rate", rate);
        json.putOpt("description", description);
    }

    @Override
    public List getOriginFiles() {
        List list = new ArrayList();
        list.add(filePath);
        return list;
    }

    /**
     * Forces the rate into 1..5: 0 or -3 become 1, 9 becomes 5, and 3 stays 3.
     */
    private int clampRate(int rate) {
        rate = rate <= 0 ? 1 : rate;
        rate = rate > 5 ? 5 : rate;
        return rate;
    }
}
