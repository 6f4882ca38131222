package com.elbelio.cheapflights;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL's body as text for SkyScanner. The system property skyscanner.host, where set,
 * takes the place of the price API's host, so that runs here reach the stand-in server in stubs/.
 */
public class Downloader {

    private static final String API_HOST = "https://partners.api.skyscanner.net";

    /**
     * Returns the body as UTF-8 text, or null on any failure or an answer other than 200.
     */
    public static String download(String url) {
        String host = System.getProperty("skyscanner.host");
        if (host != null) {
            url = url.replace(API_HOST, host);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
