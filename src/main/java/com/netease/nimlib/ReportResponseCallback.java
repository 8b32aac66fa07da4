/*
 * Receives the HTTP result of one runtime report and only logs it, labelled with the report's
 * message; code 200 logs success, and any other code logs the code and the exception text.
 */
package com.netease.nimlib;

import com.netease.nimlib.log.Logger;
import com.netease.nimlib.http.form.FormHttpManager;

class ReportResponseCallback implements FormHttpManager.ResponseCallback {

    final RuntimeReporter reporter;
    final String message;

    ReportResponseCallback(RuntimeReporter reporter, String message) {
        this.reporter = reporter;
        this.message = message;
    }

    @Override
    public void onResponse(String response, int code, Throwable e) {
        String logMsg = "report " + message + " ";
        if (code == 200) {
            logMsg += "success!";
        } else {
            // For a failed reply e can be null, so the text is written as null instead of
            // dereferencing e.
            logMsg += "failed, code=" + code + ", e=" + (e == null ? null : e.getMessage());
        }
        Logger.logReport(logMsg);
    }
}
