/*
 * Writes the RunDb and MelraTia databases and each entry of shared_prefs, in that order, as a zip
 * into the pipe that BackupUploader posts.
 */
package com.taltarex.companion;

import java.io.File;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.zip.ZipOutputStream;

final class ZipBackupRunnable implements Runnable {
    final PipedOutputStream out;
    final String dataDir;

    ZipBackupRunnable(PipedOutputStream out, String dataDir) {
        this.out = out;
        this.dataDir = dataDir;
    }

    public void run() {
        ZipOutputStream zos = new ZipOutputStream(out);

        try {
            File dbFile = new File(dataDir + "/databases/RunDb");
            BackupUploader.zipFile(zos, dbFile);

            File achieveFile = new File(dataDir + "/databases/MelraTia");
            BackupUploader.zipFile(zos, achieveFile);

            File prefDir = new File(dataDir + "/shared_prefs");

            for (File prefFile : prefDir.listFiles())
                BackupUploader.zipFile(zos, prefFile);
        } finally {
            try {
                // Closing the zip also closes the pipe, so the reading side reaches end of stream
                // and the upload can finish, even when building the archive threw.
                zos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
