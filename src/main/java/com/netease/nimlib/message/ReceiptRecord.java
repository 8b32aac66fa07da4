package com.netease.nimlib.message;

/**
 * A read receipt from another account: it has read this account's messages up to receiptTime;
 * time is the time the receipt stands for in the session.
 */
public class ReceiptRecord {

    /**
     * These fields are public; MsgDBHelper writes them as the account, time and receipt_time
     * columns.
     */
    public String account;
    public long time;
    public long receiptTime;

    public ReceiptRecord(String account, long time, long receiptTime) {
        this.account = account;
        this.time = time;
        this.receiptTime = receiptTime;
    }
}
