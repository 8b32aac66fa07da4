/*
 * Holds SDK configuration: the application context, app key, service endpoints, a download URL
 * template and a log callback. Only Builder can create instances. It starts each endpoint at the
 * matching DEFAULT constant, lets callers override any of them, and build() copies the values in
 * through the private fluent setters. Outside the class the values can only be read. NosFacade
 * keeps the built component in a static field and reads its context, download template and log
 * callback.
 */
package com.netease.yunxin.nos.sdk;

import android.content.Context;

public class NosComponent {
    public static final String DOWNLOAD_URL_FORMAT_DEFAULT = "{bucket}.cdn.storage.example/{object}";

    public static final String LBS_LINK_DEFAULT = "https://locator.storage.example/query";

    public static final String TOKEN_URL_DEFAULT = "https://token.service.example/fetch";

    public static final String UPLOAD_LINK_DEFAULT = "https://upload.storage.example";

    public static final String UPLOAD_VERIFY_HOST_DEFAULT = "upload.storage.example";

    private String downloadUrlFormat;

    private String lbsLink;

    private Context mContext;

    private String mAppKey;

    private String uploadDefaultLink;

    private String tokenURL;

    private String uploadVerifyHost;

    private LogCallback logCallback;

    /**
     * Private, so Builder is the only way to get an instance; the endpoint fields stay null until
     * build() chains the setters.
     */
    private NosComponent(Context context, String str) {
        this.mContext = context;
        this.mAppKey = str;
    }

    /**
     * These setters are private and return this so that build() can apply every Builder value in
     * one chained expression.
     */
    private NosComponent downloadUrlFormat(String str) {
        this.downloadUrlFormat = str;
        return this;
    }

    private NosComponent lbsLink(String str) {
        this.lbsLink = str;
        return this;
    }

    private NosComponent logCallback(LogCallback logCallback2) {
        this.logCallback = logCallback2;
        return this;
    }

    private NosComponent tokenURL(String str) {
        this.tokenURL = str;
        return this;
    }

    private NosComponent uploadDefaultLink(String str) {
        this.uploadDefaultLink = str;
        return this;
    }

    private NosComponent uploadVerifyHost(String str) {
        this.uploadVerifyHost = str;
        return this;
    }

    public String getAppKey() {
        return this.mAppKey;
    }

    public Context getContext() {
        return this.mContext;
    }

    public String getDownloadUrlFormat() {
        return this.downloadUrlFormat;
    }

    public String getLbsLink() {
        return this.lbsLink;
    }

    public LogCallback getLogCallback() {
        return this.logCallback;
    }

    public String getTokenURL() {
        return this.tokenURL;
    }

    public String getUploadDefaultLink() {
        return this.uploadDefaultLink;
    }

    public String getUploadVerifyHost() {
        return this.uploadVerifyHost;
    }

    /**
     * Receives SDK log output; setupOnce installs the component's callback as Logger's sink.
     */
    public interface LogCallback {
        void log(int i, String str, String str2);
    }

    public static class Builder {
        private Context mContext;

        private String mAppKey;

        /**
         * These defaults repeat the public DEFAULT constants, so a Builder with no overrides
         * yields exactly those endpoints.
         */
        private String lbsLink = "https://locator.storage.example/query";

        private String uploadDefaultLink = "https://upload.storage.example";

        private String tokenURL = "https://token.service.example/fetch";

        private String uploadVerifyHost = "upload.storage.example";

        /**
         * The template must contain the {bucket} and {object} placeholders and must not be null,
         * because NosFacade.buildFormatUrl calls replace on it.
         */
        private String downloadUrlFormat = "{bucket}.cdn.storage.example/{object}";

        private LogCallback logCallback;

        /**
         * Storing the application context instead of the passed one means the statically held
         * component does not keep an Activity alive; a null context throws here.
         */
        public Builder(Context context, String str) {
            this.mContext = context.getApplicationContext();
            this.mAppKey = str;
        }

        public Builder downloadUrlFormat(String str) {
            this.downloadUrlFormat = str;
            return this;
        }

        public Builder lbsLink(String str) {
            this.lbsLink = str;
            return this;
        }

        public Builder logCallback(LogCallback logCallback2) {
            this.logCallback = logCallback2;
            return this;
        }

        public Builder tokenURL(String str) {
            this.tokenURL = str;
            return this;
        }

        public Builder uploadDefaultLink(String str) {
            this.uploadDefaultLink = str;
            return this;
        }

        public Builder uploadVerifyHost(String str) {
            this.uploadVerifyHost = str;
            return this;
        }

        /**
         * Each call returns a new component with the current Builder values; logCallback may still
         * be null when none was set.
         */
        public NosComponent build() {
            return new NosComponent(this.mContext, this.mAppKey).lbsLink(this.lbsLink).uploadDefaultLink(this.uploadDefaultLink).tokenURL(this.tokenURL).uploadVerifyHost(this.uploadVerifyHost).downloadUrlFormat(this.downloadUrlFormat).logCallback(this.logCallback);
        }
    }

}
