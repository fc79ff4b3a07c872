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
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadWorker extends Worker {
    public static final Companion companion = new Companion(null);

    public DownloadWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    @Override
    public ListenableWorker.Result doWork() {
        String urlToDownload = getInputData().getString("URL_TO_DOWNLOAD");
        if (urlToDownload == null) {
            ListenableWorker.Result result = ListenableWorker.Result.failure();
            Intrinsics.checkNotNullExpressionValue(result, "failure()");
            return result;
        }
        String filePath = getInputData().getString("FILE_PATH");
        if (filePath == null) {
            ListenableWorker.Result result2 = ListenableWorker.Result.failure();
            Intrinsics.checkNotNullExpressionValue(result2, "failure()");
            return result2;
        }
        ListenableWorker.Result failure;
        try {
            File oldFile = new File(filePath);
            if (oldFile.exists()) {
                try {
                    oldFile.delete();
                } catch (Exception e) {
                }
            }
            File newFile = new File(filePath + ".downloading");
            if (newFile.exists()) {
                return ListenableWorker.Result.success();
            }
            URL url = new URL(urlToDownload);
            url.openConnection().connect();
            // Download into a temporary ".downloading" file, then rename it to the target path.
            try (BufferedInputStream input = new BufferedInputStream(url.openStream());
                 FileOutputStream output = new FileOutputStream(filePath + ".downloading")) {
                byte[] data = new byte[1024];
                while (true) {
                    int count = input.read(data);
                    if (count != -1) {
                        output.write(data, 0, count);
                    } else {
                        output.flush();
                        output.close();
                        input.close();
                        File newfile = new File(filePath + ".downloading");
                        if (newfile.renameTo(oldFile)) {
                            CoreLogger.getInstance().d("DawnVPNCore:下载升级APP完成");
                        } else {
                            CoreLogger.getInstance().d("DawnVPNCore:下载升级APP完成,更名失败");
                            return ListenableWorker.Result.failure();
                        }
                        failure = ListenableWorker.Result.success();
                        Intrinsics.checkNotNullExpressionValue(failure, "{\n            val oldFil…esult.success()\n        }");
                        return failure;
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            failure = ListenableWorker.Result.failure();
            Intrinsics.checkNotNullExpressionValue(failure, "{\n            e.printSta…esult.failure()\n        }");
            return failure;
        }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
