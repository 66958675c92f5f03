/*
 * Reads the whole body of one HTTP GET into memory as bytes, blocking until the server finishes
 * sending.
 */
package com.synelia.guanx;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    /**
     * A plain GET: the response body on HTTP 200, null on any other status. Connection and read
     * errors are thrown to the caller.
     */
    public static byte[] httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read gives -1 only at the end of the stream, and each pass copies just the n bytes
            // read, so a short final read adds no stale buffer bytes.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs on every path, including the early null return and a thrown read error.
            conn.disconnect();
        }
    }
}
