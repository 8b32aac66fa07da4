/*
 * Holds an Integer statistic with a constructor default and carries it through a Parcel as one
 * int; only null counts as empty, so zero is a real value.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class IntItem extends StatisticItem {
    public IntItem(String name, Integer val) {
        super(name, val);
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((Integer) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        // Unboxing throws only if both the stored value and the default are null.
        dest.writeInt((int)getValue());
    }

    @Override
    public Object readValue(Parcel in) {
        return readInt(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((Integer)val);
    }

    protected boolean checkNull(Integer val){
        return val == null;
    }

    public Integer readInt(Parcel in){
        return in.readInt();
    }
}
