/*
 * Report group whose statistic items come from the annotated methods of MediaStatsModel.
 */
package com.netease.nrtc.monitor.statistics.report;

import com.netease.nrtc.monitor.statistics.report.model.MediaStatsModel;

public class MediaStats extends ReportBase {
    @Override
    protected Class getTargetClass() {
        return MediaStatsModel.class;
    }
}
