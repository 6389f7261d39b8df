/*
 * Fetches a URL and returns the body decoded as UTF-8, whatever charset the server names.
 */
package org.op.tools.web;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpRequestHelper {

    /**
     * The response body, or null on any failure.
     */
    public String executeGetRequest(String url) {
        try {
            URLConnection con = new URL(url).openConnection();
            // Ten-second limits, so an unresponsive server cannot block the caller indefinitely.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and HTTP error replies all end up here.
            return null;
        }
    }
}
