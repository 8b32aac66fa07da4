package com.netease.nrtc.sdk.audio;

import com.netease.nrtc.engine.rawapi.RtcAgcConfig;

/**
 * 音频3A算法中的AGC(Automatic Gain Control, 自动增益控制)配置
 */
public class AgcConfig extends RtcAgcConfig {
    

    /**
     * 构造函数
     * @param mode       模式
     * @param comppress  当前增益，单位 db
     * @param target     目标音量 db
     * @param limiterEn  是否启用 Limiter(限幅器)
     */
    public AgcConfig(Integer mode, Integer comppress, Integer target, Boolean limiterEn) {
        // All four arguments are boxed types stored as given, so a null reaches the inherited
        // fields unchanged instead of being replaced by a default.
        this.mode = mode;
        compressionGainDb = comppress;
        targetLevelDbfs = target;
        limiterEnabled = limiterEn;
    }

    /**
     * 设置当前增益(db)
     * @param comppress 当前增益
     */
    public void setCompressionGainBb(Integer comppress) {
        compressionGainDb = comppress;
    }

    /**
     * 是否启用限幅器
     * @param limiterEn 是否启用 Limiter(限幅器)
     */
    public void setLimiterEnabled(Boolean limiterEn) {
        limiterEnabled = limiterEn;

    }

    /**
     * 设置AGC模式
     * @param mode       模式
     */
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    /**
     * 设置目标音量（单位db）
     * @param target 目标音量
     */
    public void setTargetLevelDbfs(Integer target) {
        targetLevelDbfs = target;
    }

    @Override
    public String toString() {
        // Adds nothing over the inherited output; the override only keeps the method declared
        // here.
        return super.toString();
    }
}
