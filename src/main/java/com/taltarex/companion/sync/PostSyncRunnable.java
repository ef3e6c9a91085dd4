package com.taltarex.companion.sync;

import com.taltarex.companion.RunDatabase;

class PostSyncRunnable implements Runnable {
    final SyncHelper helper;
    final String accountName;

    PostSyncRunnable(SyncHelper helper, String account) {
        this.helper = helper;
        this.accountName = account;
    }

    /**
     * Completions are assigned to the user and the highwaters cleared before the sync starts.
     */
    @Override
    public void run() {
        // assign the plans to the user
        helper.setUploadAction(SyncHelper.UploadAction.ALWAYS);
        new RunDatabase(helper.context).assignCompletionsToUser();

        try {
            // A failure to clear is only printed; registration and the sync still go ahead.
            helper.clearSyncHighwaters(accountName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // make sure we are registered too
        DeviceRegistrar.refreshRegistration(helper.context);
        // now bring the server and client plans back into sync
        helper.startSync(accountName);
    }
}
