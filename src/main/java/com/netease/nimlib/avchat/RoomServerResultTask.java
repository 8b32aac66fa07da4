/*
 * Runs on the main handler to pass a room-server result code and message to the stored callback,
 * and skips the call when no callback was supplied.
 */
package com.netease.nimlib.avchat;

class RoomServerResultTask implements Runnable {
    final RoomServerResultHandler outer;
    final int code;
    final String message;

    RoomServerResultTask(RoomServerResultHandler outer, int code, String message) {
        this.outer = outer;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        if (outer.callback != null) {
            outer.callback.onResult(code, message);
        }
    }
}
