package com.netease.nimlib.storage.sqlite;

import android.database.Cursor;

/**
 * What SqlExecutor hands out for a query: the cursor itself; null stays null.
 */
final class CursorUtils {

    static Cursor wrap(Cursor cursor) {
        // Returned as is; callers still close it themselves.
        return cursor;
    }
}
