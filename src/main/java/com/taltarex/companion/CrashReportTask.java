/*
 * Sends a crash report on an AsyncTask background thread by calling SyncAdapter.reportException
 * with the error and the handler's app. The task returns true once that call returns, and
 * onPostExecute forwards the result to onSent, a protected hook that is empty here and can be
 * overridden.
 */
package com.taltarex.companion;

import android.os.AsyncTask;

import com.taltarex.companion.sync.SyncAdapter;

class CrashReportTask extends AsyncTask<Boolean, Void, Boolean> {

    final CrashReportHandler handler;
    final Throwable error;

    CrashReportTask(CrashReportHandler handler, Throwable error) {
        this.handler = handler;
        this.error = error;
    }

    @Override
    protected Boolean doInBackground(Boolean[] booleans) {
        return sendReport(booleans);
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        onSent(aBoolean);
    }

    protected Boolean sendReport(Boolean... booleans) {
        SyncAdapter.reportException(this.error, handler.app);
        return true;
    }

    protected void onSent(Boolean aBoolean) { }

}
