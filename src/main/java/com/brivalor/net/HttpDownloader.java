package com.brivalor.net;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import junit.framework.Assert;

/**
 * Helper class to download a resource via HTTP.
 */
public abstract class HttpDownloader {

    private static final String LOGTAG = "Download";

    /**
     * Downloads a network resource to a local file.
     *
     * @param uri          Uri to download.
     * @param downloadItem DownloadItem containing a local file and other informations.
     */
    public static DownloadResult download(Uri uri, DownloadItem downloadItem) {

        Assert.assertNotNull(LOGTAG, uri);
        Assert.assertNotNull(LOGTAG, downloadItem);
        Assert.assertNotNull(LOGTAG, downloadItem.getCacheFile());

        DownloadResult result;

        try {
            URL url = new URL(uri.toString());
            result = download(url, downloadItem);
        } catch (MalformedURLException e) {
            result = DownloadResult.ERROR_MALFORMED_URL;
        }

        return result;
    }

    /**
     * Downloads a network resource to a local file.
     *
     * @param url          URL to download.
     * @param downloadItem DownloadItem containing a local file and other informations.
     */
    public static DownloadResult download(URL url, DownloadItem downloadItem) {

        Assert.assertNotNull(LOGTAG, url);
        Assert.assertNotNull(LOGTAG, downloadItem);
        Assert.assertNotNull(LOGTAG, downloadItem.getCacheFile());

        // The item's cache file must be set. Its parent directory is created below when missing.
        final String localPath = downloadItem.getCacheFile().getAbsolutePath();
        final String eTag = downloadItem.getEtag();
        // Read before the rename below creates or replaces the file. It decides between UPDATED and
        // DOWNLOADED.
        final boolean fileAlreadyExists = downloadItem.cacheFileExists();

        DownloadResult result;

        // Avoid an exception while writing to the destination file
        if (!createParentDirectory(localPath)) {
            result = DownloadResult.ERROR_UNKNOWN;

        } else {
            try {

                // Create the connection
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 12000 ms (12 s) bounds the connect and each wait for data, not the whole
                // transfer.
                final int TIMEOUT_MS = 12000;
                conn.setConnectTimeout(TIMEOUT_MS);
                conn.setReadTimeout(TIMEOUT_MS);
                // Redirects the connection does not follow itself, such as between HTTP and HTTPS,
                // reach the 30x cases below.
                conn.setInstanceFollowRedirects(true);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                // Add the eTag if a value is submitted
                if (eTag != null) {
                    // When the server answers 304 to this tag, the existing cache file is kept
                    // untouched.
                    conn.addRequestProperty("If-None-Match", eTag);
                }

                conn.connect();
                int status = conn.getResponseCode();

                switch (status) {

                    case HttpURLConnection.HTTP_MOVED_PERM: // 301
                    case HttpURLConnection.HTTP_MOVED_TEMP: // 302
                    case HttpURLConnection.HTTP_SEE_OTHER: // 303
                    // HttpURLConnection has no constant for 307.
                    case 307: // HTTP/1.1 - Temporary Redirect

                        String location = conn.getHeaderField("Location");
                        // A missing or malformed Location throws MalformedURLException, an
                        // IOException, which is reported as ERROR_UNKNOWN.
                        URL redirectUrl = new URL(location);
                        // Recurses with the same item, so the stored ETag and local path carry
                        // over to the new URL.
                        result = download(redirectUrl, downloadItem);
                        break;

                    case HttpURLConnection.HTTP_NOT_MODIFIED:
                        result = DownloadResult.ALREADY_UP_TO_DATE;
                        break;

                    case HttpURLConnection.HTTP_OK: {

                        // Download the content of the file
                        InputStream input = new BufferedInputStream(conn.getInputStream());
                        // Written beside the cached copy, then renamed over it, so a parser still
                        // reading the cached copy never sees it half written.
                        File tmpFile = File.createTempFile("download", null, new File(localPath).getParentFile());
                        OutputStream output = new FileOutputStream(tmpFile);
                        byte data[] = new byte[1024];
                        long downloadCount = 0;
                        int count;

                        try {
                            while ((count = input.read(data)) != -1) {
                                downloadCount += count;
                                output.write(data, 0, count);
                            }
                            // A body cut short of its announced length is a network error, not a file.
                            if (conn.getContentLength() >= 0 && downloadCount != conn.getContentLength()) {
                                throw new IOException("Body ended after " + downloadCount + " of " + conn.getContentLength() + " bytes");
                            }

                            output.flush();
                        } catch (IOException e) {
                            // A partial body never replaces the cached copy, nor stays beside it.
                            tmpFile.delete();
                            throw e;
                        } finally {
                            output.close();
                            input.close();
                        }
                        tmpFile.renameTo(new File(localPath));

                        // An empty body counts as a failure. The ETag is stored only when bytes
                        // arrived, so an empty response never leads to a later 304.
                        if (downloadCount == 0) {
                            Log.e(LOGTAG, "Downloaded 0 bytes of file: " + url);
                            result = DownloadResult.ERROR_UNKNOWN;
                        } else {
                            // A response without ETag stores null, so the next request sends no
                            // If-None-Match.
                            downloadItem.setEtag(conn.getHeaderField("ETag"));
                            result = fileAlreadyExists ? DownloadResult.UPDATED : DownloadResult.DOWNLOADED;
                        }

                        break;
                    }

                    case HttpURLConnection.HTTP_NOT_FOUND:
                        result = DownloadResult.ERROR_URL_NOT_FOUND;
                        break;

                    default:
                        Log.e(LOGTAG, "Connection error: " + url);
                        result = DownloadResult.ERROR_UNKNOWN;
                }
            } catch (ConnectException e) {
                // These catches must stay before IOException, which they all extend, since Java
                // rejects a subclass catch after its superclass.
                result = DownloadResult.ERROR_NETWORK_UNREACHABLE;
            } catch (FileNotFoundException e) {
                result = DownloadResult.ERROR_LOCAL_FILE_ACCESS;
            } catch (SocketTimeoutException e) {
                result = DownloadResult.ERROR_TIMOUT;
            } catch (UnknownHostException e) {
                result = DownloadResult.ERROR_NETWORK_UNREACHABLE;
            } catch (IOException e) {
                Log.e(LOGTAG, "IOException e: " + e);
                result = DownloadResult.ERROR_UNKNOWN;
            }
        }

        return result;
    }

    /**
     * Create the file parent directories.
     *
     * @param filePath Path of the file for whese we want to create the parent folder.
     */
    private static boolean createParentDirectory(String filePath) {
        // Example: ".../Download/ASSETS/abc" gives the parent ".../Download/ASSETS". Absolute
        // paths always contain a separator.
        int parentFolderSeparatorPos = filePath.lastIndexOf(File.separator);
        String parentFolderPath = filePath.substring(0, parentFolderSeparatorPos);
        File parentFolder = new File(parentFolderPath);
        // Returns false only when the directory is missing and mkdirs fails. Callers then report
        // ERROR_UNKNOWN.
        return parentFolder.exists() ? true : parentFolder.mkdirs();
    }

    enum DownloadResult {
        ALREADY_UP_TO_DATE,
        DOWNLOADED,
        ERROR_UNKNOWN,
        ERROR_LOCAL_FILE_ACCESS,
        ERROR_MALFORMED_URL,
        ERROR_NETWORK_UNREACHABLE,
        ERROR_TIMOUT,
        ERROR_URL_NOT_FOUND,
        UPDATED
    }
}
