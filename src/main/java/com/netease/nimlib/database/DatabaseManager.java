/*
 * Keeps a single MainDatabase for the current account and context, and creates every table when it
 * first opens one. On each call, getMainDatabase compares the account and context in
 * NimClientContext with the pair it last opened for. On any difference it closes the old database
 * and opens nim/{account}/main.db. The method is synchronized, so concurrent callers on this
 * instance do not each replace the database.
 */
package com.netease.nimlib.database;

import android.content.Context;

import com.netease.nimlib.NimClientContext;
import com.netease.nimlib.storage.model.TableSchema;

/**
 * Opens the logged-in account's database (nim/{account}/main.db), with the tables of messages,
 * sessions, receipts, teams, robots and call records, and opens it anew when the account or the
 * SDK's start (its context) changes.
 */
public class DatabaseManager {

    /**
     * Every table is declared at this one version. TableDefinition's upgrade only issues CREATE
     * TABLE IF NOT EXISTS, so existing tables keep their columns.
     */
    private static final int VERSION = 1;

    /** The columns of a recent session's row (lstmsg, roam_contact). */
    private static final String RECENT_CONTACT = "uid TEXT, sessiontype INTEGER, messageid TEXT, fromuid TEXT,"
            + " msgtype INTEGER, msgstatus INTEGER, content TEXT, attach TEXT, time INTEGER, unreadnum INTEGER,"
            + " extension TEXT, PRIMARY KEY(uid, sessiontype)";

    /** The columns of a team member's row (tuser, super_tuser). */
    private static final String TEAM_MEMBER = "tid TEXT, account TEXT, type INTEGER, nick TEXT, bits INTEGER,"
            + " valid INTEGER, extra TEXT, status INTEGER, PRIMARY KEY(tid, account)";

    private static final DatabaseManager INSTANCE = new DatabaseManager();

    private MainDatabase mainDatabase;
    /**
     * The account and context that the open database belongs to, checked against the current ones
     * on every call.
     */
    private String account;
    private Context context;

    public static DatabaseManager getInstance() {
        return INSTANCE;
    }

    public synchronized MainDatabase getMainDatabase() {
        String current = NimClientContext.getAccount();
        Context currentContext = NimClientContext.getContext();
        // The context is compared by identity, so a new context object reopens the database even
        // for the same account. The current account must be non-null because equals is called on
        // it.
        if (mainDatabase == null || !current.equals(account) || currentContext != context) {
            // Closing first keeps at most one database object held here.
            if (mainDatabase != null) {
                mainDatabase.close();
            }
            mainDatabase = new MainDatabase();
            account = current;
            context = currentContext;
            // For example, if account a was open and b logs in, a's database is closed and
            // nim/b/main.db is opened with the same schemas.
            mainDatabase.open(context, "nim/" + current + "/main.db", null, schemas(), VERSION);
        }
        return mainDatabase;
    }

    /**
     * Builds the schema array anew on each open. Each entry is one table whose full column text
     * sits in a single definition.
     */
    private static TableSchema[] schemas() {
        return new TableSchema[]{
                table("msghistory", "messageid INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, serverid INTEGER,"
                        + " sessionid TEXT, sessiontype INTEGER, fromid TEXT, fromnick TEXT, direct INTEGER,"
                        + " time INTEGER, msgtype INTEGER, status INTEGER, attachstatus INTEGER, content TEXT,"
                        + " attach TEXT, pushcontent TEXT, localext TEXT"),
                table("msg_body", "uuid TEXT PRIMARY KEY, body TEXT"),
                table("msg_index", "uuid TEXT PRIMARY KEY, sessionid TEXT, sessiontype INTEGER, time INTEGER,"
                        + " content TEXT"),
                table("msg_deleted", "uuid TEXT PRIMARY KEY"),
                table("lstmsg", RECENT_CONTACT),
                table("roam_contact", RECENT_CONTACT),
                table("roam_msg_has_more", "sessionid TEXT, sessiontype INTEGER, time INTEGER, serverid INTEGER,"
                        + " PRIMARY KEY(sessionid, sessiontype)"),
                table("send_receipt", "sessionid TEXT PRIMARY KEY, time INTEGER"),
                table("msg_receipt", "account TEXT PRIMARY KEY, time INTEGER, receipt_time INTEGER"),
                table("team_receipt", "msgid TEXT PRIMARY KEY, ackcount INTEGER, unackcount INTEGER"),
                table("team", "id TEXT PRIMARY KEY, name TEXT, info TEXT, touched INTEGER"),
                table("tuser", TEAM_MEMBER),
                table("super_team", "id TEXT PRIMARY KEY, name TEXT, info TEXT, touched INTEGER"),
                table("super_tuser", TEAM_MEMBER),
                table("robot", "account TEXT PRIMARY KEY, botid TEXT, name TEXT, avatar TEXT, intro TEXT,"
                        + " updatetime INTEGER"),
                table("avchat", "record_id INTEGER PRIMARY KEY, channel_id INTEGER, status INTEGER,"
                        + " direction INTEGER, record TEXT"),
        };
    }

    /**
     * Wraps the whole column text in one TableDefinition at VERSION, so each table is created by a
     * single statement.
     */
    private static TableSchema table(String name, String columns) {
        return new TableSchema(name).addColumn(new TableDefinition(VERSION, name, columns));
    }
}
