/*
 * Turns SDK logging on or off by reconfiguring Logger with the log storage directory, a fixed
 * argument 4 and SdkState's first flag bit.
 */
package com.netease.nimlib;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.util.storage.StorageType;
import com.netease.nimlib.util.storage.StorageUtils;

class LogSwitch {

    /**
     * For debug
     * @param enable true调试
     * */
    public static void setLogEnabled(boolean enable) {
        Logger.configure(enable, StorageUtils.getDirectoryByType(StorageType.TYPE_LOG),
                4, SdkState.isFlagOneSet());
    }
}
