/*
 * Writes the parameters as a UTF-8 form body, reads the whole response into memory and decodes it
 * as UTF-8. An error status makes getInputStream throw IOException, which reaches the caller.
 */
package com.jalvotra.hotel.util;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends a form-encoded request to the hotel web service and returns the body of its answer.
 */
public class MyWebService {

    public static String callHttpRequestGeneral(String url, String method, List<NameValuePair> params) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // With output enabled a body is always sent; if "GET" is given, HttpURLConnection turns
        // the request into a POST.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(URLEncodedUtils.format(params, "UTF-8").getBytes("UTF-8"));
        out.close();

        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Reads in 4 KB chunks until read returns -1 at the end of the stream.
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        in.close();
        conn.disconnect();
        return body.toString("UTF-8");
    }
}
