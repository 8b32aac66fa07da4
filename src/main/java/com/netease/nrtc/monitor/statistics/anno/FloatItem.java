/*
 * Holds a Float statistic with a constructor default and writes it to and reads it from a Parcel
 * as one float; only null counts as empty.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

public class FloatItem extends StatisticItem {
    public FloatItem(String name, Float val) {
        super(name, val);
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((Float) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        // getValue swaps a null value for the default, so this unboxing throws only when the
        // default is null too.
        dest.writeFloat((float)getValue());
    }

    @Override
    public Object readValue(Parcel in) {
        return readFloat(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((Float) val);
    }

    protected boolean checkNull(Float val){
        return val == null;
    }

    public Float readFloat(Parcel in){
        return in.readFloat();
    }
}
