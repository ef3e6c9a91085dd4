/*
 * AsyncTask that runs BackupUploader.upload on a background thread for its stored context and case
 * name. Its Boolean parameter is ignored and its result is always null.
 */
package com.taltarex.companion;

import android.content.Context;
import android.os.AsyncTask;

final class UploadTask extends AsyncTask<Boolean, Void, Boolean> {
    final Context context;
    final String caseName;

    UploadTask(Context context, String caseName) {
        this.context = context;
        this.caseName = caseName;
    }

    @Override
    protected Boolean doInBackground(Boolean... params) {
        BackupUploader.upload(context, caseName);
        return null;
    }
}
