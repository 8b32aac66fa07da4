/*
 * Report group built from CustomStatsModel that can also write its current values straight into a
 * JSON object, without the parcel round trip the other groups use.
 */
package com.netease.nrtc.monitor.statistics.report;

import com.netease.nrtc.monitor.statistics.anno.StatisticItem;
import com.netease.nrtc.monitor.statistics.report.model.CustomStatsModel;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtraStats extends ReportBase {
    @Override
    protected Class getTargetClass() {
        return CustomStatsModel.class;
    }

    public void writeJson(JSONObject json) throws JSONException {
        Iterator iterator = this.handlers.values().iterator();

        while(iterator.hasNext()) {
            StatisticItem item = (StatisticItem)iterator.next();
            // Empty items are skipped, so unset values never appear as keys.
            if (!item.isEmpty()) {
                json.put(item.getName(), item.getValue());
            }
        }

    }
}
