/*
 * Holds a Long statistic with a constructor default and carries it through a Parcel as one long;
 * only null counts as empty, so zero is a real value.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class LongItem extends StatisticItem {
    public LongItem(String name, Long val) {
        super(name, val);
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((Long) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        // getValue falls back to the default for null, so this cast fails only when the default is
        // null as well.
        dest.writeLong((long)getValue());
    }

    @Override
    public Object readValue(Parcel in) {
        return readLong(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((Long) val);
    }

    protected boolean checkNull(Long val){
        return val == null;
    }

    public Long readLong(Parcel in){
        long l = in.readLong();
        return l;
    }
}
