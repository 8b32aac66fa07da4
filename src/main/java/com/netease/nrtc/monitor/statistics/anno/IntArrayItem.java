/*
 * Holds an int array statistic with no default, written with writeIntArray and read back with
 * createIntArray. Its appendToJson override adds the parcelled array to a JSONArray, either entry
 * by entry or as one nested array, chosen by mode.
 */
package com.netease.nrtc.monitor.statistics.anno;

import android.os.Parcel;

import org.json.JSONArray;

public class IntArrayItem extends StatisticItem {
    // 0: values appended flat, 1: values appended as one nested array
    private int mode;
    public IntArrayItem(String name, int mode) {
        // With a null default, isEmpty stays true until a non-empty array is set.
        super(name, null);
        this.mode = mode;
    }

    @Override
    public void setFromArray(Object[] list) {
        setValue((int[]) list[0]);
    }

    @Override
    public void writeValue(Parcel dest) {
        dest.writeIntArray((int[]) getValue());
    }

    @Override
    public void appendToJson(JSONArray array, Parcel in) {
        int[] vals = readIntArray(in);
        if(vals != null){
            // For {3, 4}, mode 0 adds the entries 3 and 4, mode 1 adds the single entry [3,4], and
            // any other mode adds nothing.
            if(mode == 0){
                for(int val:vals){
                    array.put(val);
                }
            }else if(mode == 1){
                JSONArray sub = new JSONArray();
                for(int val:vals){
                    sub.put(val);
                }
                array.put(sub);
            }
        }
    }

    @Override
    public Object readValue(Parcel in) {
        return readIntArray(in);
    }

    @Override
    protected boolean isEmptyValue(Object val) {
        return checkNull((int[])val);
    }

    protected boolean checkNull(int[] val){
        return val == null || val.length == 0;
    }
    public int[] readIntArray(Parcel in){
        return in.createIntArray();
    }
}
