/*
 * Carries the reporting configuration: context, app key, SDK type, SDK version, device ID, upload
 * server, log callback and JSON template assembler. Instances come only from Builder.build,
 * because the constructor is private. build copies the builder's values and, in dev mode, switches
 * the server scheme from https to http.
 */
package com.netease.yunxin.report.sdk;

import android.content.Context;

import org.json.JSONObject;

public class ReportComponent {
    // 默认上传地址
    private static final String REPORTER_SERVER
            = "https://stats.example/statics/report/common/form";

    private Context context;
    private String appKey;
    private String sdkType;
    private String server;
    private String sdkVersion;
    private String deviceID;

    private LogCallback logCallback;

    private IAssembler assembler;

    /**
     * Private, so construction goes through Builder.
     */
    private ReportComponent(Context context, String appKey, String sdkType, String sdkVersion, String deviceID) {
        this.context = context;
        this.appKey = appKey;
        this.sdkType = sdkType;
        this.sdkVersion = sdkVersion;
        this.deviceID = deviceID;
    }

    /**
     * Private, like server below, so only build sets them.
     */
    private ReportComponent logCallback(LogCallback logCallback) {
        this.logCallback = logCallback;
        return this;
    }

    private ReportComponent server(String server) {
        this.server = server;
        return this;
    }

    /**
     * 更新上传json模板生成器
     * @param assembler 上传json模板生成器
     * @return this
     */
    public ReportComponent assembler(IAssembler assembler) {
        // Public, unlike the other setters, so the assembler can be replaced after build.
        this.assembler = assembler;
        return this;
    }

    public String getAppKey() {
        return appKey;
    }

    public IAssembler getAssembler() {
        return assembler;
    }

    public Context getContext() {
        return context;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public LogCallback getLogCallback() {
        return logCallback;
    }

    public String getSdkType() {
        return sdkType;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getServer() {
        return server;
    }

    public static class Builder {
        private Context context;
        private String appKey;
        private String sdkType;
        private String sdkVersion;
        private String deviceID;

        /**
         * Used unless server() overrides it.
         */
        private String server = REPORTER_SERVER;
        private boolean dev = false;

        private LogCallback logCallback;

        private IAssembler assembler;

        public Builder(Context context, String appKey, String sdkType, String sdkVersion, String deviceID) {
            // Stores the application context, so the component does not keep the caller's
            // shorter-lived context.
            this.context = context.getApplicationContext();
            this.appKey = appKey;
            this.sdkType = sdkType;
            this.sdkVersion = sdkVersion;
            this.deviceID = deviceID;
        }

        public Builder assembler(IAssembler assembler) {
            this.assembler = assembler;
            return this;
        }

        public ReportComponent build() {
            ReportComponent result = new ReportComponent(context, appKey, sdkType, sdkVersion, deviceID);
            if (dev) {
                server = server.replaceFirst("https://", "http://");
            }
            result.server(server).logCallback(logCallback).assembler(assembler);

            return result;
        }

        public Builder dev(boolean dev) {
            this.dev = dev;
            return this;
        }

        public Builder logCallback(LogCallback callback) {
            this.logCallback = callback;
            return this;
        }

        public Builder server(String server) {
            this.server = server;
            return this;
        }
    }

    /**
     * Supplies the common JSON object that uploads are built on.
     */
    public interface IAssembler {
        /**
         * 创建上传使用的json模板
         * @return json模板
         */
        JSONObject createCommonJson();
    }

    /**
     * Receives log output with a level, tag and message.
     */
    public interface LogCallback {
        /**
         * 日志输出回调
         * @param level log level
         * @param tag log tag
         * @param msg log msg
         */
        void log(int level, String tag, String msg);
    }
}
