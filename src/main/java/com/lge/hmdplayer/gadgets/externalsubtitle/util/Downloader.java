/*
 * Downloads one subtitle file over HTTP on its own thread into the app's private files directory
 * and reports the outcome through OnDownloadCompleteListener. run builds a file name from the hash
 * code and the given extension, deletes older "subtitle_" files and opens the output. It then
 * connects through getConnection and copies the body in 1024-byte blocks. The listener is called
 * on this download thread with the absolute path and a success code chosen by mIsFirstDown, or
 * with a null path and SUBTITLE_DOWNLOAD_ERROR when any exception is caught.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.util;

import android.content.Context;

import com.lge.hmdplayer.util.VLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Subtitle file downloader
 */
public class Downloader extends Thread {
    private static final String TAG = "Subtitle Downloader";
    private static final int MILLISECOND = 1000;
    private static final int TIMEOUT_SECONDS = 10;

    /**
     * Request codes passed to the listener; SUBTITLE_DOWNLOAD_ERROR is reported for every failure,
     * not only for an HTTP 404 response.
     */
    public static final int SUBTITLE_DOWNLOAD_COMPLETE = 100;
    public static final int FIRST_SUBTITLE_DOWNLOAD_COMPLETE = 101;
    public static final int SUBTITLE_DOWNLOAD_ERROR = 404;

    private String mSubExtension;
    private String mSubtitleUri;
    private boolean mIsFirstDown;
    private Context mContext;

    public interface OnDownloadCompleteListener {
        void downloadCompleted(String filepath, int requestCode);
    }

    private OnDownloadCompleteListener mDownloadListener;

    public Downloader(Context context, OnDownloadCompleteListener listener, boolean isFirstDown
            , String subtitleUri, String subExtension) {
        mContext = context;
        mIsFirstDown = isFirstDown;
        mSubtitleUri = subtitleUri;
        mSubExtension = subExtension;
        mDownloadListener = listener;
    }
    /**
     * Removes the earlier downloaded subtitles, the "subtitle_" files directly in the directory.
     */
    private void deleteFiles(File file) {
        File[] flist = file.listFiles();
        if (flist != null && flist.length > 0) {

            //Delete the subtitle files in the given directory
            for (File f : flist) {
                // Any top-level file with this prefix is deleted, including files written by other
                // Downloader instances.
                if (f.getName().startsWith("subtitle_")) {
                    f.delete();
                }
            }
        }
    }

    @Override
    public void run() {
        FileOutputStream fos = null;
        InputStream is = null;
        try {
            VLog.d(TAG, "Download start");
            File path = mContext.getFilesDir();

            StringBuffer fileName = new StringBuffer();
            fileName.append("subtitle");
            fileName.append("_");
            // Neither Downloader nor Thread overrides hashCode, so this is the identity hash and
            // different instances normally get different names, for example subtitle_12345.srt.
            fileName.append(hashCode()).append(".");
            // getUrl does not throw for a malformed URI; result[1] is then null, the later
            // openConnection call fails, and the generic catch reports SUBTITLE_DOWNLOAD_ERROR.
            Object[] result = getUrl(mSubtitleUri, mSubExtension);
            fileName.append(result[0]);
            URL url = (URL)result[1];

            // Runs before the connection is made, so earlier subtitle files are deleted even if
            // this download fails.
            deleteFiles(path);

            VLog.d(TAG, "Download start " + fileName.toString());
            // The file is created before connecting, so a failed download leaves an empty or
            // partial file under the new name until a later download deletes it.
            fos = mContext.openFileOutput(fileName.toString(), Context.MODE_PRIVATE);
            VLog.d(TAG, "finally builded file name is : " + fileName);

            HttpURLConnection httpConn = getConnection(url);
            is = httpConn.getInputStream();
            int smallBuff = 0;
            byte[] array = new byte[1024];

            while((smallBuff = is.read(array)) != -1){
                fos.write(array, 0, smallBuff);
            }
            // Matches where openFileOutput writes, since it stores files under getFilesDir.
            String filePath = path.getAbsolutePath() + "/" + fileName.toString();

            if(mIsFirstDown){
                mDownloadListener.downloadCompleted(filePath, FIRST_SUBTITLE_DOWNLOAD_COMPLETE);
            } else {
                mDownloadListener.downloadCompleted(filePath, SUBTITLE_DOWNLOAD_COMPLETE);
            }

        } catch (FileNotFoundException e) {
            VLog.d(TAG, "FileNotFoundException occur");
            mDownloadListener.downloadCompleted(null, SUBTITLE_DOWNLOAD_ERROR);
        } catch (MalformedURLException e) {
            VLog.d(TAG, "MalformedURLException occur");
            mDownloadListener.downloadCompleted(null, SUBTITLE_DOWNLOAD_ERROR);
        } catch (Exception e) {
            VLog.d(TAG, "other Exception occur " + e.getMessage());
            mDownloadListener.downloadCompleted(null, SUBTITLE_DOWNLOAD_ERROR);
        } finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    VLog.d(TAG, "Finally IOException is");
                }
            }

            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    VLog.d(TAG, "Fianlly IOException fos ");
                }
            }
        }
    }

    /**
     * Both timeouts are 10 * 1000 = 10000 ms, and the first getResponseCode call sends the
     * request. One 301 or 302 is followed by opening a new connection to the Location header. Only
     * codes whose hundreds digit is 2 pass: 200 and 206 are accepted, while 304 gives 3 and
     * throws.
     */
    private HttpURLConnection getConnection(URL url) throws Exception {
        HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
        httpConn.setConnectTimeout(TIMEOUT_SECONDS * MILLISECOND);
        httpConn.setReadTimeout(TIMEOUT_SECONDS * MILLISECOND);

        if(httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                || httpConn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
        {
            VLog.d(TAG, "FORCELY REDIRECTION PROCESS!!");
            url = new URL(httpConn.getHeaderField("Location"));
            httpConn = (HttpURLConnection) url.openConnection();
        }
        if(httpConn.getResponseCode() / 100 != 2){
            VLog.e(TAG, "Invalid Response: "+httpConn.getResponseCode());
            throw new Exception("Invalid Response: " + httpConn.getResponseCode());
        }
        return httpConn;
    }

    /**
     * Returns the extension at index 0 and the parsed URL at index 1; a malformed URI is only
     * logged and leaves index 1 null.
     */
    private Object[] getUrl(String subtitleUri, String subExtension) throws Exception {
        Object[] arrObj = new Object[2];
        arrObj[0] = subExtension;
        URL url = null;
        try{
            url = new URL(subtitleUri);
            arrObj[1] = url;
        } catch (MalformedURLException mue) {
            VLog.e(TAG, "MalformedURLException");
        } catch (Exception e) {
            VLog.e(TAG, "Exception");
        }

        return arrObj;
    }
}
