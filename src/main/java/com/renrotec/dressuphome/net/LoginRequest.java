/*
 * Posts the user name and password as JSON to LOGIN_METHOD through authenticate, which
 * RegisterRequest reuses with its own data. On HTTP 200 the token cookie is copied from the
 * Set-Cookie headers into the result. Otherwise the result gets the server's error text or a
 * fallback message. The result is never null: it holds the token fields, an error, or neither when
 * a 200 answer carries no token cookie.
 */
package com.renrotec.dressuphome.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs in: params are the user name and the password. The answer holds the auth cookie as
 * AuthToken, with AuthExpires, or ErrorMessage.
 */
public class LoginRequest extends AsyncTaskExtended<String, Void, JSONObject> implements NetConstants {

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject data = new JSONObject();
        try {
            data.put(USERNAME_FIELD, params[0]);
            data.put(PASSWORD_FIELD, params[1]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authenticate(LOGIN_METHOD, data);
    }

    /** Posts the account data and takes the auth cookie from the answer. */
    protected JSONObject authenticate(String method, JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            HttpURLConnection request = (HttpURLConnection) new URL(method).openConnection();
            request.setRequestProperty(CONTENT_TYPE_HEADER, JSON_MIME);
            request.setRequestProperty(CHARSET_HEADER, CHARSET_UTF8);
            request.setDoOutput(true);
            request.setRequestMethod("POST");

            // The body is written and closed before getResponseCode sends the request; the writer
            // uses the platform default charset.
            OutputStreamWriter writer = new OutputStreamWriter(request.getOutputStream());
            writer.write(data.toString());
            writer.close();

            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                readToken(request.getHeaderFields(), result);
            } else {
                // An empty or missing error stream reads as {}, so optString falls back to
                // SERVER_ERROR_MSG. Non-JSON error text throws and reaches the JSONException
                // branch with the same message.
                setError(result, new JSONObject(read(request.getErrorStream())).optString(ERROR_FIELD, SERVER_ERROR_MSG));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception's own message is shown when it has one.
            setError(result, e.getMessage() != null ? e.getMessage() : SERVER_ERROR_MSG);
        } catch (JSONException e) {
            e.printStackTrace();
            setError(result, SERVER_ERROR_MSG);
        }
        return result;
    }

    private static void setError(JSONObject result, String message) {
        try {
            result.put(ERROR_FIELD, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void readToken(Map<String, List<String>> headers, JSONObject result) throws JSONException {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // Header names are compared ignoring case. The status line sits in the map under a
            // null key, and equalsIgnoreCase returns false for it.
            if (SET_COOKIE_HEADER.equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // Only cookies with the token's name count. If several arrive, the last one
                    // wins because each put overwrites the same keys.
                    if (value.startsWith(HEADER_TOKEN_FIELD + "=")) {
                        HttpCookie cookie = HttpCookie.parse(value).get(0);
                        // Rebuilds name=value without the cookie's attributes, the form a Cookie
                        // request header expects.
                        result.put(AUTH_TOKEN_FIELD, HEADER_TOKEN_FIELD + "=" + cookie.getValue());
                        result.put(AUTH_EXPIRES_FIELD, readExpires(value));
                    }
                }
            }
        }
    }

    /**
     * Scans the raw header text. For example, "a=b; expires=X; path=/" splits into "a=b",
     * "expires=X" and "path=/", and yields "X". split with a limit of 2 keeps any further '=' in
     * the value, and a cookie without expires yields the empty string.
     */
    private static String readExpires(String cookie) {
        for (String part : cookie.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && HEADER_EXPIRES_FIELD.equalsIgnoreCase(pair[0])) {
                return pair[1];
            }
        }
        return "";
    }

    private static String read(InputStream stream) throws IOException {
        StringBuilder text = new StringBuilder();
        if (stream != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
            reader.close();
        }
        // An empty or missing body becomes {}, so the caller's JSON parse succeeds and its
        // fallback message applies.
        return text.length() > 0 ? text.toString() : "{}";
    }
}
