/*
 * Base for statistic groups: a subclass names an interface, and construction builds one statistic
 * item per recognised annotated method plus a dynamic proxy over that interface. Callers record
 * values by calling the proxy's methods, flush() clears them, and serialize() writes every item's
 * value into a byte array. fillJson() later replays such a byte array against a handler collection
 * of the same group, so writer and reader must walk the items in the same order.
 */
package com.netease.nrtc.monitor.statistics.report;

import android.os.Parcel;

import com.netease.nrtc.monitor.statistics.anno.StatisticFactory;
import com.netease.nrtc.monitor.statistics.anno.StatisticItem;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportBase {
    Map handlers = new HashMap();
    private Object proxy;

    ReportBase() {
        // Runs during base construction, so getTargetClass() is called before subclass fields are
        // initialised and must not depend on them.
        this.initProxy();
    }

    // Each annotated method of the target interface gets a statistic item; calls on the proxy store their arguments in it.
    private void initProxy() {
        Method[] methods = this.getTargetClass().getMethods();
        int methodCount = methods.length;

        for(int i = 0; i < methodCount; ++i) {
            Method method = methods[i];
            Annotation[] annos = method.getDeclaredAnnotations();
            int annoCount = annos.length;

            for(int j = 0; j < annoCount; ++j) {
                Annotation anno = annos[j];
                StatisticItem statisticItem = StatisticFactory.create(anno);
                // Only the first annotation the factory recognises is used; methods with none get
                // no item, and proxy calls to them are ignored.
                if (statisticItem != null) {
                    this.handlers.put(method, statisticItem);
                    break;
                }
            }
        }

        // Proxy.newProxyInstance only accepts interfaces, so getTargetClass() must return one; the
        // handler returns the proxy object itself rather than a computed result.
        this.proxy = Proxy.newProxyInstance(this.getTargetClass().getClassLoader(), new Class[]{this.getTargetClass()}, (obj, method, params) -> {
            StatisticItem statisticItem = (StatisticItem)this.handlers.get(method);
            if (statisticItem != null) {
                statisticItem.setFromArray(params);
            }

            return obj;
        });
    }

    protected abstract Class getTargetClass();

    public Object getProxy() {
        return this.proxy;
    }

    public final void flush() {
        Iterator iterator = this.handlers.values().iterator();

        while(iterator.hasNext()) {
            StatisticItem item = (StatisticItem)iterator.next();
            item.resetValue();
        }

    }

    public Collection getHandlers() {
        return this.handlers.values();
    }

    public static void fillJson(JSONObject json, Collection handlers, byte[] buf, int offset, int size) throws JSONException {
        Parcel in = Parcel.obtain();
        in.unmarshall(buf, offset, size);
        // unmarshall leaves the position at the end of the data, so it is rewound before anything
        // is read.
        in.setDataPosition(0);
        Iterator iterator = handlers.iterator();

        while(iterator.hasNext()) {
            StatisticItem item = (StatisticItem)iterator.next();
            // Each item's array is created on first use and reused on later calls with the same
            // JSON object, so values from repeated frames accumulate under one name.
            JSONArray array = json.optJSONArray(item.getName());
            if (null == array) {
                array = new JSONArray();
                json.put(item.getName(), array);
            }

            item.appendToJson(array, in);
        }

        in.recycle();
    }

    public static byte[] serialize(Collection handlers) {
        Parcel out = Parcel.obtain();
        Iterator iterator = handlers.iterator();

        while(iterator.hasNext()) {
            StatisticItem item = (StatisticItem)iterator.next();
            item.writeValue(out);
        }

        byte[] data = out.marshall();
        out.recycle();
        return data;
    }
}
