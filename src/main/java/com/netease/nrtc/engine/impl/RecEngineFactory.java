/*
 * Package-private factory that returns a new RecEngine on each call, typed as Recorder.
 */
package com.netease.nrtc.engine.impl;

import com.netease.nrtc.rec.Recorder;
import com.netease.nrtc.rec.impl.RecEngine;

class RecEngineFactory {

    static Recorder createRecEngine() {
        return new RecEngine();
    }
}
