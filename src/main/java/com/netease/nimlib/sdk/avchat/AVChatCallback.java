package com.netease.nimlib.sdk.avchat;

/**
 * 网络通话回调
 */
public interface AVChatCallback<T> {

    /**
     * 成功
     *
     * @param param  返回参数
     */
    void onSuccess(T param);

    /**
     * 失败
     *
     * @param code   返回错误码
     */
    void onFailed(int code);

    /**
     * 异常
     *
     * @param exception 返回异常信息
     */
    void onException(Throwable exception);
}
