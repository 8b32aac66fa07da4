package com.netease.yunxin.report.sdk;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a zip of the origin files plus the url it got after upload; toJson puts that url under
 * getUrlKey().
 */
public abstract class AbsFileEvent extends AbsEvent {
    // zip文件
    private File zipFile;
    // 重试次数
    private int fileRetriedCount = 0;
    // 文件上传后的url
    private String fileUrl;

    /**
     * 附加json
     */
    protected abstract void extraJson(JSONObject json) throws JSONException;

    /**
     * 获取原始文件列表
     * @return file list
     */
    protected abstract List getOriginFiles();

    /**
     * 重试的次数
     * @return retry count
     */
    private int fileRetryCount() {
        // Reuses the event's general retry limit as the limit for file uploads.
        return retryCount();
    }

    /**
     * 删除原文件
     * @return default false
     */
    protected boolean deleteOriginFile() {
        return false;
    }

    /**
     * 获取文件url的key
     * @return url key
     */
    public String getUrlKey() {
        return "filename";
    }

    /**
     * 重试次数已用完
     * @return 是否重试次数已用完
     */
    boolean fileRetryUseUp() {
        // Strictly greater, so with a limit of 3 a fourth failed file upload is still allowed
        // before the event counts as used up.
        return fileRetriedCount > fileRetryCount();
    }

    /**
     * 文件是否已上传
     * @return 文件是否已上传成功
     */
    boolean fileUploaded() {
        // Any non-null url, including an empty one, counts as uploaded.
        return fileUrl != null;
    }

    /**
     * zip文件
     * @return zip文件
     */
    File getZipFile() {
        return zipFile;
    }

    /**
     * 标记文件重试次数
     */
    void markFileRetry() {
        fileRetriedCount++;
    }

    /**
     * 获取下一次文件重试时间
     * @return 重试时间
     */
    int nextRetryFileTime() {
        return calculateRetryTime(fileRetriedCount);
    }

    /**
     * 设置文件上传结果的url
     * @param url 文件上传后的url
     */
    void setFileUrl(String url) {
        fileUrl = url;
    }

    /**
     * 设置zip文件
     * @param file 文件打包后的zip文件
     */
    void setZipFile(File file) {
        zipFile = file;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // 创建json
        JSONObject json = new JSONObject();
        // 添加文件上传后的url
        json.putOpt(this.getUrlKey(), fileUrl);
        // 扩展json
        extraJson(json);

        return json;
    }
    /**
     * 是否有对应的压缩包
     * @return 是否有压缩包
     */
    boolean zipFileExists() {
        return zipFile != null && zipFile.exists();
    }
}
