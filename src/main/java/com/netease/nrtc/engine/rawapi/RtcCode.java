/*
 * Collects result codes: top-level values are method return codes, 0 for success and negatives for
 * errors, while nested interfaces hold separate code spaces for connection results, subscribe
 * errors, live events and room server replies. Numbers repeat across these spaces, so a code has
 * meaning only together with the method or callback that produced it.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcCode {
    /**
     * 成功
     */
    int OK = 0;

    /**
     * 失败
     */
    int FAILED = -1;

    /**
     * 无可用缓冲区
     */
    int ERR_NO_AVAILABLE_BUFFER = -100;

    /**
     * 长度超过限制
     */
    int ERR_LENGTH_LIMIT = -600;

    /**
     * 文件不存在
     */
    int ERR_FILE_NOT_EXIST = -701;

    /**
     * 非法参数错误
     */
    int ILLEGAL_ARGUMENT = -400;

    /**
     * 非法状态错误
     */
    int ILLEGAL_STATUS = -500;

    /**
     * 未初始化错误
     */
    int ERR_UNINITIALIZED = -501;

    /**
     * 操作无效
     */
    int ERR_INVALID_OPERATION = -700;

    /**
     * Positive connection codes, such as the res values listed for onReloginCallback; 400 and 417
     * also appear in RoomServerCode with other meanings.
     */
    interface ConnectCode {
        int CONNECT_COMMON_OK = 200;
        /**
         * 连接超时
         */
        int CONNECT_ERROR_TIMEOUT = 101;
        /**
         * 模式不正确，房间不是通信模式
         */
        int CONNECT_ERROR_MODE_INCORRECT = 102;


        /**
         * 直播模式不正确，房间不是直播模式
         */
        int CONNECT_ERROR_LIVE_MODE_INCORRECT = 103;

        /**
         * 直播用户超限
         */
        int CONNECT_ERROR_LIVE_USER_LIMIT = 104;

        /**
         * 直播主播数量超限
         */
        int CONNECT_ERROR_LIVE_HOST_LIMIT = 105;

        /**
         * 主播设置无效
         */
        int CONNECT_ERROR_LIVE_HOST_INVALID = 106;

        /**
         * 设置layout的值超出范围
         */
        int CONNECT_ERROR_LIVE_LAYOUT_ERROR = 208;

        /**
         * 采样率不正确
         */
        int CONNECT_ERROR_SAMPLE_RATE_ILLEGALITY = 301;

        /**
         * 认证失败
         */
        int CONNECT_ERROR_AUTH_FAILED = 401;

        /**
         * 参数非法
         */
        int CONNECT_ERROR_INVALID_PARAMS = 400;

        /**
         * Channel不存在
         */
        int CONNECT_ERROR_INVALID_CHANNEL = 417;

        /**
         * 断开连接
         */
        int CONNECT_ERROR_DISCONNECT_SERVER = 150;
    }

    /**
     * Subscribe errors are written as negative hex and equal -100, -200 and so on down to -700 in
     * steps of 100, so several coincide with top-level codes, for example ACTION_DUPLICATE_ERR and
     * ILLEGAL_ARGUMENT are both -400.
     */
    interface Subscribe {
        int VIDEO_IS_MUTED_ERR = -0x000000064;
        int IS_AUDIENCE_ERR = -0x0000000C8;
        int IS_AUDIO_MODE_ERR = -0x00000012C;
        int ACTION_DUPLICATE_ERR = -0x000000190;
        int MODE_CONFLICT_ERR = -0x0000001F4;
        int FORBID_ACTION = -0x000000258;
        int TYPE_CONFLICT_ERR = -0x0000002BC;
    }

    /**
     * Codes for onLiveEvent, numbered consecutively from 500, the initial state, to 508.
     */
    interface LiveEventCode {
        /**
         * 连接初始状态
         */
        int LIVE_INITIAL = 500;
        /**
         * 非法pip layout设置
         */
        int LIVE_PIP_LAYOUT_ERROR = 501;
        /**
         * 开始连接
         */
        int LIVE_START_CONNECTING = 502;
        /**
         * 连接成功
         */
        int LIVE_CONNECTED = 503;
        /**
         * 连接失败
         */
        int LIVE_CONNECT_FAIL = 504;
        /**
         * 视频推流中
         */
        int LIVE_PUSHING = 505;
        /**
         * 视频推流失败
         */
        int LIVE_PUSH_FAIL = 506;
        /**
         * 内部错误
         */
        int LIVE_INNER_ERROR = 507;
        /**
         * 人数超限
         */
        int LIVE_USER_COUNT_LIMIT = 508;
    }

    /**
     * Room server request codes; only 200 means success, and 400 and 417 are shared with
     * ConnectCode while meaning different things there.
     */
    interface RoomServerCode {
        /**
         * 请求成功
         */
        int ROOM_SERVER_REQUEST_OK = 200;
        /**
         * 请求失败
         */
        int ROOM_SERVER_REQUEST_FAILED = 400;
        /**
         * 请求非法
         */
        int ROOM_SERVER_REQUEST_INVALID = 401;
        /**
         * 房间不存在
         */
        int ROOM_SERVER_REQUEST_CHANNEL_NOT_EXIST = 404;
        /**
         * 用户不在房间里
         */
        int ROOM_SERVER_REQUEST_USER_NOT_EXIST = 405;
        /**
         * 请求数据错误
         */
        int ROOM_SERVER_REQUEST_DATA_ERROR = 417;
        /**
         * 房间内不是直播模式
         */
        int ROOM_SERVER_NOT_LIVE_MODE = 300;
        /**
         * 房间内用户身份不是主播，被拒绝
         */
        int ROOM_SERVER_NOT_ANCHOR = 301;

        /**
         * 服务器错误
         */
        int ROOM_SERVER_REQUEST_SERVER_ERROR = 600;

        /**
         * turn server 错误
         */
        int ROOM_SERVER_REQUEST_TURN_SERVER_ERROR = 500;
    }
}
