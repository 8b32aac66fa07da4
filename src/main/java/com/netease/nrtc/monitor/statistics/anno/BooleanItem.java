/*
 * Holds a Boolean statistic whose default comes from the constructor, and moves it through a
 * Parcel as one byte: 1 for true, 0 for false.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class BooleanItem extends StatisticItem {
    public BooleanItem(String name, Boolean val) {
        super(name, val);
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((Boolean) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        dest.writeByte((byte)(((boolean)getValue())?1:0));
    }

    @Override
    public Object readValue(Parcel in) {
        return readBoolean(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((Boolean) val);
    }

    protected boolean checkNull(Boolean val){
        return val == null;
    }

    public Boolean readBoolean(Parcel in){
        byte b = in.readByte();
        // Any byte other than 1 reads back as false, not only 0.
        return b == 1? true:false;
    }

}
