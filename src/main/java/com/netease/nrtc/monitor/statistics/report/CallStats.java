/*
 * Report group whose statistic items come from the annotated methods of CallStatsModel.
 */
package com.netease.nrtc.monitor.statistics.report;

import com.netease.nrtc.monitor.statistics.report.model.CallStatsModel;

public class CallStats extends ReportBase {
    @Override
    protected Class getTargetClass() {
        return CallStatsModel.class;
    }
}
