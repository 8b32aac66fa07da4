package com.netease.nimlib;

import com.netease.nimlib.annotation.PublicApi;

/**
 * NOS 场景的内置 key
 */
@PublicApi
public class NimNosSceneKeyConstant {

    /**
     * 系统内置类型-系统场景
     */
    @PublicApi
    public static final String NIM_SYSTEM_NOS_SCENE = "nim_system_nos_scene";

    /**
     * 系统内置类型-安全场景前缀
     */
    @PublicApi
    public static final String NIM_SECURITY_PREFIX = "nim_security";

    /**
     * 系统内置类型-默认im场景
     */
    @PublicApi
    public static final String NIM_DEFAULT_IM = "nim_default_im";

    /**
     * 系统内置类型-用户头像
     */
    @PublicApi
    public static final String NIM_DEFAULT_PROFILE = "nim_default_profile_icon";
}
