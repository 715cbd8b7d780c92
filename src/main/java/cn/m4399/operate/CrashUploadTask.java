/*
 * Uploads every file ending in ".crash" from a directory to a URL, then deletes each file the
 * server accepted. doInBackground gets the directory and then the URL, lists the files and POSTs
 * each body in turn. A 200 reply publishes that file as progress, and onProgressUpdate, which
 * AsyncTask runs on the main thread, deletes it. A failed upload leaves its file on disk for a
 * later run.
 */
package cn.m4399.operate;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;


class CrashUploadTask extends AsyncTask<String, File, Void>
{

    /**
     * Returns true only for status 200; an IOException from opening, streaming or reading the
     * reply is logged and gives false.
     */
    private boolean uploadFile(String url, File file){
        HttpURLConnection httpsUrlConnection = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            httpsUrlConnection = openConnection(url);
            out = httpsUrlConnection.getOutputStream();

            in = new DataInputStream(new FileInputStream(file));
            // Copies in 16,384-byte chunks and writes only the count read each time, so the last
            // short chunk is not padded.
            byte[] buf = new byte[16 * 1024];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }

            // HttpURLConnection throws here for an error status such as 404, so such replies reach
            // the catch and give false.
            httpsUrlConnection.getInputStream();

            int rspCode = httpsUrlConnection.getResponseCode();
            return rspCode == 200;
        } catch (IOException e) {
            Logger2.info("Upload exception failed: %s, %s", url, e.getMessage());
        } finally {
            try {
                if(in != null){
                    in.close();
                }
                if(out != null){
                    out.flush();
                    out.close();
                }
                if(httpsUrlConnection != null){
                    httpsUrlConnection.disconnect();
                }
            } catch (IOException e) {
                Logger2.debug("Close stream failed: %s, %s", url, e.getMessage());
            }
        }

        return false;
    }


    private File[] listCrashFiles(String dir)
    {
        File crashDir = new File(dir);
        // A missing directory gives an empty array, so the caller loops zero times.
        if(!crashDir.exists()){
            Logger2.info("Parent of exception files not exists: %s", dir);
            return new File[0];
        }

        // listFiles returns null when the path is not a directory or cannot be read, which is why
        // the caller checks for null.
        File[] crashFiles = crashDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".crash");
            }
        });

        return crashFiles;
    }

    private HttpURLConnection openConnection(String url) throws IOException {
        // Any http(s) address: the upload is the same over either.
        HttpURLConnection httpsUrlConnection = (HttpURLConnection)new URL(url).openConnection();
        httpsUrlConnection.setConnectTimeout(45 * 1000);
        httpsUrlConnection.setReadTimeout(45 * 1000);
        httpsUrlConnection.setRequestProperty("Charset", "UTF-8");
        httpsUrlConnection.setUseCaches(false);
        // Must be set before getOutputStream is called, or the body cannot be written.
        httpsUrlConnection.setDoOutput(true);
        httpsUrlConnection.setRequestMethod("POST");
        httpsUrlConnection.setRequestProperty("Content-Type", "text/html");
        httpsUrlConnection.setRequestProperty("Cache-Control", "no-cache");

        return httpsUrlConnection;
    }



    protected Void uploadCrashFiles(String... params)
    {
        // Needs at least two params, directory first and URL second; fewer throws
        // ArrayIndexOutOfBoundsException.
        String dir = params[0];
        String url = params[1];

        File[] files = listCrashFiles(dir);

        if (files != null) {
            for (File file : files) {
                if (uploadFile(url, file)) {
                    publishProgress(file);
                }
            }
        }

        return null;
    }

    /**
     * Deletes only the first file given; uploadCrashFiles publishes one file per call, so each
     * accepted file is still deleted.
     */
    protected void deleteCrashFile(File... files)
    {
        boolean ret = files[0].delete();
        Logger2.info("Delete exception record file %s %s",
                  files[0].getAbsoluteFile(), ret ? "success" : "failed");
    }

    @Override
    protected Void doInBackground(String... strings) {
        return uploadCrashFiles(strings);
    }

    @Override
    protected void onProgressUpdate(File... values) {
        deleteCrashFile(values);
    }
}
