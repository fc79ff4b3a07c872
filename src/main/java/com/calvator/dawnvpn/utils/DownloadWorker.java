/*
 * Downloads the URL named in the work request's input data to the given file path as a WorkManager
 * job, streaming into a sibling ".downloading" file and renaming it onto the target once the
 * stream ends. Missing input, any exception or a failed rename yields failure.
 */
package com.calvator.dawnvpn.utils;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import com.calvator.dawnvpn.common.CoreLogger;

public final class DownloadWorker extends Worker {
    public DownloadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Both input keys are required; a missing one ends the job with failure() rather than a
        // retry.
        String urlToDownload = getInputData().getString("URL_TO_DOWNLOAD");
        if (urlToDownload == null) {
            return ListenableWorker.Result.failure();
        }
        String filePath = getInputData().getString("FILE_PATH");
        if (filePath == null) {
            return ListenableWorker.Result.failure();
        }
        try {
            // Any previous target file is removed first; a false result from delete is ignored.
            File oldFile = new File(filePath);
            if (oldFile.exists()) {
                try {
                    oldFile.delete();
                } catch (Exception e) {
                }
            }
            File newFile = new File(filePath + ".downloading");
            // If a ".downloading" file already exists, this run reports success without fetching
            // anything.
            if (newFile.exists()) {
                return ListenableWorker.Result.success();
            }
            URL url = new URL(urlToDownload);
            url.openConnection().connect();
            // Download into a temporary ".downloading" file, then rename it to the target path.
            try (BufferedInputStream input = new BufferedInputStream(url.openStream());
                 FileOutputStream output = new FileOutputStream(filePath + ".downloading")) {
                // Copies in 1024-byte chunks; read returns -1 at end of stream, which triggers the
                // rename.
                byte[] data = new byte[1024];
                while (true) {
                    int count = input.read(data);
                    if (count != -1) {
                        output.write(data, 0, count);
                    } else {
                        output.flush();
                        output.close();
                        input.close();
                        // If renameTo returns false, the ".downloading" file is left in place, so
                        // a later run returns success early at the existence check above.
                        if (newFile.renameTo(oldFile)) {
                            CoreLogger.getInstance().d("DawnVPNCore:下载升级APP完成");
                        } else {
                            CoreLogger.getInstance().d("DawnVPNCore:下载升级APP完成,更名失败");
                            return ListenableWorker.Result.failure();
                        }
                        return ListenableWorker.Result.success();
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions such as a malformed URL or a connection or write error all map to
            // failure.
            e.printStackTrace();
            return ListenableWorker.Result.failure();
        }
    }
}
