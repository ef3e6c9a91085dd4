/*
 * Uploads a zip of the app's databases and shared preferences without writing the archive to disk.
 * upload starts a ZipBackupRunnable thread that writes the archive into a PipedOutputStream, and
 * the HTTP POST body reads from the connected PipedInputStream. startUpload runs the same work on
 * an UploadTask. Failures are only printed.
 */
package com.taltarex.companion;

import android.content.Context;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.companion.server.ServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BackupUploader {
    public static void startUpload(Context context, String uploadCase) {
        new UploadTask(context, uploadCase).execute(true);
    }

    public static void upload(Context context, String uploadCase) {
        try {
            HttpClient httpclient = new DefaultHttpClient();

            PipedInputStream in = new PipedInputStream();
            PipedOutputStream out = new PipedOutputStream(in);
            // The zip runs on its own thread because a pipe's writer blocks when the buffer is
            // full until the reader drains it, so writing and posting on one thread would stall.
            new Thread(new ZipBackupRunnable(out, context.getApplicationInfo().dataDir)).start();

            HttpPost httpPost = new HttpPost(ServerConfig.url("https://backup.example/FileSaver?id=" + new SyncHelper(context).buildDeviceInfo().devid + "&case=" + uploadCase));
            // Length -1 marks the body length as unknown, since the archive size is only known
            // once the writer finishes.
            InputStreamEntity reqEntity = new InputStreamEntity(in, -1);
            httpPost.setEntity(reqEntity);

            httpclient.execute(httpPost);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is named by the file's bare name, so the archive holds no directory paths. A file
     * that cannot be opened throws before putNextEntry, so it gets no entry and the caller moves
     * on to the next file.
     */
    static void zipFile(ZipOutputStream zos, File file) {
        byte[] buffer = new byte[1024];

        try {
            FileInputStream in = new FileInputStream(file);
            try {
                zos.putNextEntry(new ZipEntry(file.getName()));
                int len;
                while ((len = in.read(buffer)) > 0) {
                    zos.write(buffer, 0, len);
                }
            }
            finally {
                zos.closeEntry();
                in.close();
            }
        } catch (IOException e) {
            // Just swallow it
        }
    }
}
