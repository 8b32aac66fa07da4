package com.netease.nimlib.sdk.auth;

import com.netease.nimlib.apt.annotation.NIMService;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;

/**
 * 用户认证服务
 */
@NIMService("用户认证服务")
public interface AuthService {

    /**
     * 登录IM服务器。
     *
     * @param loginInfo 登录信息，详见LoginInfo结构;
     * @return AbortableFuture 登录结果
     */
    AbortableFuture login(LoginInfo loginInfo);

    /**
     * 注销IM服务器
     */
    void logout();

    /**
     * 获取本机设备ID
     *
     * @return 本机设备ID
     */
    String getDeviceID();

    /**
     * 踢掉其他设备
     *
     * @param onlineClient 其他设备
     * @return 踢人结果
     */
    InvocationFuture kickOtherClient(OnlineClient onlineClient);

    /**
     * 获取被踢设备的类型
     *
     * @return 被踢设备的类型
     */
    int getKickedClientType();

    /**
     * 打开登录用户的数据库缓存
     *
     * @param account 需要打开数据库缓存的账号
     * @return 是否成功
     */
    boolean openLocalCache(String account);
}
