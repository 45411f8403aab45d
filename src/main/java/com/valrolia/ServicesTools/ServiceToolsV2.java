/*
 * Sends the app's REST calls and wraps every answer, or every connection failure, in a
 * ResponseServices. Each public call builds its URL with buildUrl and hands the HTTP method, URL
 * and optional JSON body to request, which performs the call on the calling thread. The session
 * token is static state shared by all calls: validateCredentials sets it, and every later request
 * sends it once it is set. Login must therefore come before any call that needs authorization.
 */
package com.valrolia.ServicesTools;

import com.valrolia.mirubee.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Calls the app's REST API. A path is the base URL, then "/name/value" for each UrlArgument in
 * order, then "/" and the path. The base URL is the system property "mirubee.api.url".
 */
public class ServiceToolsV2 {

    /**
     * Base URL used when the system property is not set.
     */
    private static final String DEFAULT_API_URL = "https://app.meterhub.example/api/v2";

    /**
     * Written only by validateCredentials. It is read on every request, so after a successful
     * login it applies to every call, from any caller.
     */
    private static String sessionToken;

    private static String getBaseUrl() {
        return System.getProperty("mirubee.api.url", DEFAULT_API_URL);
    }

    public static String getSessionToken() {
        return sessionToken;
    }

    /**
     * Logs in and keeps the session token that the later calls send.
     */
    public static ResponseServices validateCredentials(String user, String password, String country, String timezone) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", user);
        body.put("password", password);
        body.put("country", country);
        body.put("timezone", timezone);
        // The login body goes out as a JSON object with these four keys. It is sent before any
        // token exists, so no Authorization header is attached unless an earlier login set one.
        ResponseServices response = request("POST", buildUrl("login", null), body);
        if (response.responseOK() && response.getResponseMessage() != null) {
            // The token is only touched on a 2xx answer with an object body. If that body has no
            // "token" key, optString gives null, which clears any earlier token.
            sessionToken = response.getResponseMessage().optString("token", null);
        }
        return response;
    }

    public static ResponseServices getObjectModel(String path, List<UrlArgument> args) {
        return request("GET", buildUrl(path, args), null);
    }

    public static ResponseServices postObjectModel(String path, List<UrlArgument> args, Map<String, Object> body) {
        return request("POST", buildUrl(path, args), body);
    }

    public static ResponseServices putObjectModel(String path, List<UrlArgument> args, Map<String, Object> body) {
        return request("PUT", buildUrl(path, args), body);
    }

    public static ResponseServices deleteObjectModel(String path, List<UrlArgument> args) {
        return request("DELETE", buildUrl(path, args), null);
    }

    /**
     * For args [("buildings","5"), ("meters","9")] and path "last" this gives base +
     * "/buildings/5/meters/9/last". Names and values are appended as given, with no encoding.
     */
    static String buildUrl(String path, List<UrlArgument> args) {
        StringBuilder url = new StringBuilder(getBaseUrl());
        if (args != null) {
            for (UrlArgument argument : args) {
                url.append('/').append(argument.getName()).append('/').append(argument.getValue());
            }
        }
        // An empty path still appends '/', so the result ends in a slash: base + "/appliances/4/".
        return url.append('/').append(path).toString();
    }

    /**
     * A refused or failed connection gives code 503 instead of an exception.
     */
    private static ResponseServices request(String method, String url, Map<String, Object> body) {
        Utils.Escriure("API " + method + " " + url);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // The timeouts are 10 s to connect and 20 s per read. A timeout is an IOException, so
            // it ends up as the 503 result below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Accept", "application/json");
            if (sessionToken != null) {
                connection.setRequestProperty("Authorization", "Token " + sessionToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = connection.getOutputStream();
                // The map goes through JSONObject, so nested values must be types that JSONObject
                // can convert. An empty map is sent as "{}".
                os.write(new JSONObject(body).toString().getBytes("UTF-8"));
                os.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above keep their body in the error stream. getErrorStream may give
            // null, and then the body is "", which leaves both parsed fields of ResponseServices
            // null.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new ResponseServices(code, in == null ? "" : readAll(in));
        } catch (IOException e) {
            Utils.Escriure("API " + method + " " + url + " failed: " + e);
            // Any I/O failure, for example no network, a refused connection or a timeout, comes
            // back as code 503 with no body, so callers only need to check responseOK.
            return new ResponseServices(503);
        } finally {
            if (connection != null) {
                // Disconnecting runs on success and on failure.
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4096-byte chunks until read returns -1 at end of stream.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // The whole body is decoded as UTF-8 after it has all been read, so a multi-byte character
        // split across chunks still decodes correctly.
        return out.toString("UTF-8");
    }
}
