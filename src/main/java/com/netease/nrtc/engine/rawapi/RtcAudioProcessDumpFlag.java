/*
 * Dump flags: 0 to 2 are general, and per-module flags sit in separate hundreds.
 */
package com.netease.nrtc.engine.rawapi;

public interface RtcAudioProcessDumpFlag {
    int kApmDisable = 0;
    int kApmAllDump = 1;
    int kApmKeyDump = 2;

    int kApmAecKeyDump = 100;
    int kApmAecDetailDump = 101;

    int kApmAecmKeyDump = 200;

    int kApmNsKeyDump = 300;

    int kApmAgcKeyDump = 400;
}
