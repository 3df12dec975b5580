/*
 * Sends HTTP requests to a JSON API and turns every outcome into a JSONObject with "status" and
 * "message" keys, so callers check one shape whether the network failed, the HTTP call failed or
 * the server answered. One lazily created OkHttpClient sends every call. loginRequest posts
 * credentials to /login and, when the body's status is 200, stores the returned token in the
 * static JWT. buildJWTRequest then sends that token as a bearer header, so a login must succeed
 * before JWT requests carry a token.
 */
package galvetro;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class API {
    /**
     * Read once when the class loads, so -Dfpwdl.url must be set at startup; API_URL adds /api/v1,
     * so buildRequest("/login") targets BASE_URL + "/api/v1/login".
     */
    public static final String BASE_URL = System.getProperty("fpwdl.url", "https://fpwdl.example");
    public static final String API_URL = BASE_URL + "/api/v1";
    public static OkHttpClient client = null;
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    public static String JWT = null;

    /**
     * Creates the client on the first call and reuses it afterwards; its long timeouts are given
     * in minutes.
     */
    public static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                .connectTimeout(4, TimeUnit.MINUTES)
                .writeTimeout(6, TimeUnit.MINUTES)
                .readTimeout(6, TimeUnit.MINUTES)
                .build();
        }
        return client;
    }

    /**
     * Reads the whole body as one string. Both read and parse failures return a made-up object
     * with status "500" stored as a string, which isBodySuccess still reads as 500 and so as
     * failure.
     */
    public static JSONObject parseBody(ResponseBody body) {
        try {
            return new JSONObject(body.string());
        } catch (IOException e) {
            JSONObject resp = new JSONObject();
            resp.put("status", "500");
            resp.put("message", "(CLIENT) Failed to parse json: " + e.getMessage());
            return resp;
        } catch (JSONException e) {
            JSONObject resp = new JSONObject();
            resp.put("status", "500");
            resp.put("message", "(CLIENT) Failed to parse json: " + e.getMessage());
            return resp;
        }
    }

    /**
     * True only when "status" is present and equals 200; org.json getInt also accepts numeric
     * strings, and a missing or non-numeric status gives false instead of throwing.
     */
    public static boolean isBodySuccess(JSONObject resp) {
        boolean success = false;
        try {
            success = resp.getInt("status") == 200;
        } catch (JSONException ignore) { }
        return success;
    }

    /**
     * Falls back to a client-made error text when the body has no "message".
     */
    public static String getBodyMessage(JSONObject resp) {
        String msg;
        try {
            msg = resp.getString("message");
        } catch (JSONException e) {
            msg = "(CLIENT) Error: " + e.getMessage();
        }
        return msg;
    }

    /**
     * The path is appended as given, so it must begin with "/", as in "/datasets".
     */
    public static Request.Builder buildRequest(String path) {
        return new Request.Builder()
                .url(API_URL + path)
                .addHeader("cache-control", "no-cache")
                .addHeader("Connection", "close");
    }

    public static Request.Builder buildJWTRequest(String path) {
        return buildRequest(path).addHeader("Authorization", "Bearer " + JWT);
    }

    /**
     * There are three outcomes: an IOException gives status 500 with the exception text, an HTTP
     * non-2xx response gives its code and reason phrase, and a 2xx response gives the parsed body,
     * whose own status field then decides success.
     */
    public static JSONObject loginRequest(String username, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("username", username);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody loginBody = RequestBody.create(body.toString(), JSON);
        Request loginRequest = buildRequest("/login")
            .post(loginBody)
            .build();
        Response response = null;
        String errMsg = "";
        try {
            response = getClient().newCall(loginRequest).execute();
        } catch (IOException e) {
            e.printStackTrace();
            errMsg = e.getMessage();
        }

        JSONObject retMsg = new JSONObject();
        if (response == null || !response.isSuccessful()) {
            if (response == null) {
                retMsg.put("status", 500);
                retMsg.put("message", "Got an empty response from server: " + errMsg + ". Server possibly offline");
            } else {
                retMsg.put("status", response.code());
                retMsg.put("message", response.message());
                // Only this branch closes the response; on the 2xx path parseBody reads the body
                // through body.string().
                response.close();
            }
            return retMsg;
        }
        retMsg = parseBody(response.body());

        if (isBodySuccess(retMsg)) {
            System.out.println("Logged in setting token");
            try {
                // A missing token turns the result into a 500 failure, and JWT keeps whatever
                // value it had before.
                JWT = retMsg.getString("token");
                System.out.println("Got token");
            } catch (JSONException e) {
                retMsg.put("status", 500);
                retMsg.put("message", "Server responded with bad token");
            }

        }
        return retMsg;
    }

}
