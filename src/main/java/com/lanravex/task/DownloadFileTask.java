/*
 * Background task that streams a URL into a local file and reports progress through
 * onProgressUpdate, first the content length and then the running byte total. The URL and target
 * path come from the "URL" and "cacheFilename" parameters, and the path is kept for getFilename.
 * On any exception it deletes the partly written file, stores the exception message for
 * getErrorMessage and returns FAILED; only a finished read loop yields OK.
 */
package com.lanravex.task;

import android.content.Context;
import android.util.Log;

import com.lanravex.exception.APIException;
import com.lanravex.task.framework.GenericTask;
import com.lanravex.task.framework.TaskParams;
import com.lanravex.task.framework.TaskResult;
import com.lanravex.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * [下载文件]
 *
 *
 */
public class DownloadFileTask extends GenericTask {

    /**
     * These codes are sent as the first progress argument, and the numeric value follows as the
     * second.
     */
    public final static int MSG_FILE_LENGTH = 1;
    public final static int MSG_PROGRESS = 2;

    Context mContext = null;
    String mError = "";
    String mFilename = null;
    private boolean cancel = false;

    public DownloadFileTask(Context context) {
        mContext = context;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrorMessage() {
        return mError;
    }

    public String getFilename() {
        return mFilename;
    }

    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        // This success flag stays 0 unless the read loop finishes without an exception. After
        // cleanup it decides between OK and FAILED.
        int i = 0;
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            String url = params[0].getString("URL");
            mFilename = params[0].getString("cacheFilename");

            // Having no network is raised as an exception, so it goes through the same
            // delete-and-fail path as a broken transfer.
            if (Tools.checkNet(mContext) == 0) {
                throw new APIException();
            }

            URL myURL = new URL(url);
            URLConnection conn = myURL.openConnection();

            inStream = conn.getInputStream();
            outStream = new FileOutputStream(mFilename);

            // Each read fills part of this 4 KB buffer, and only the len bytes it filled are
            // written.
            byte buf[] = new byte[1024 * 4];

            int rl = 0;
            int iSize = conn.getContentLength();
            // The content length becomes the progress bar maximum, and reading stops once the
            // running total reaches it. Without a length (-1) reading stops at the end of the stream.
            onProgressUpdate(MSG_FILE_LENGTH, iSize);
            while (rl < iSize || iSize < 0) {
                int len = inStream.read(buf);
                if (len < 0 && iSize < 0) break;
                rl += len;
                outStream.write(buf, 0, len);
                // Progress goes out after each chunk. For a 10000-byte file that is 4096, 8192,
                // then 10000.
                onProgressUpdate(MSG_PROGRESS, rl);
                if (isCancelled()) {
                }
            }
            Log.d("DownloadFileTask", "文件下载" + String.valueOf(rl));
            i = 1;
        } catch (Exception ex) {
            File f = new File(mFilename);
            if (f.isFile() && f.exists()) {
                f.delete();
            }
            mError = ex.getMessage();
        } finally {
            // Both streams are closed inside one try, and any exception raised here is ignored.
            try {
                inStream.close();
                outStream.close();
            } catch (Exception e) {
            }
        }
        if (i == 1) {
            return TaskResult.OK;
        } else {
            return TaskResult.FAILED;
        }
    }
}
