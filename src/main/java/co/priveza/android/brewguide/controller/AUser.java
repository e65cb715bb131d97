package co.priveza.android.brewguide.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import co.priveza.android.brewguide.R;
import co.priveza.android.brewguide.model.AccountPreference;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the account service (address: string account_service_url). Each call is a form POST
 * whose answer carries a string code, "0" for success, and a message; the outcome reaches the
 * ApiListener on the main thread, where Volley delivers it.
 */
public class AUser {

    private static final String TAG = "AUser";
    private static final String CODE_OK = "0";
    /**
     * Code passed to onFailed when the service gave no answer.
     */
    private static final String CODE_NO_ANSWER = "-1";

    public interface ApiListener {
        void onSuccess();

        void onFailed(String code, String message);
    }

    private Context mContext;
    private AccountPreference accountPreference;
    private RequestQueue queue;

    private AUser(Context context) {
        mContext = context.getApplicationContext();
        accountPreference = new AccountPreference(mContext);
        queue = Volley.newRequestQueue(mContext);
    }

    /**
     * The account signed in on this device, as AccountPreference keeps it.
     */
    public static AUser currentUser(Context context) {
        return new AUser(context);
    }

    /**
     * Creates the account and signs it in.
     */
    public void signUpWithEmail(String name, String email, String password, ApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("password", password);
        post("signup", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                accountPreference.save(data, AccountPreference.TYPE_EMAIL);
            }
        }, listener);
    }

    /**
     * Signs in, stores the account and fetches its profile images.
     */
    public void loginWithEmail(String email, String password, ApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("password", password);
        post("login", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                accountPreference.save(data, AccountPreference.TYPE_EMAIL);
                accountPreference.updateImages(mContext);
            }
        }, listener);
    }

    /**
     * Asks the service to mail a password reset. Code "2": no account has this address.
     */
    public void forgetPasswordWithEmail(String email, ApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        post("forgot_password", params, null, listener);
    }

    public void feedbackWithEmail(String email, String name, String content, ApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("name", name);
        params.put("content", content);
        post("feedback", params, null, listener);
    }

    /**
     * Saves the name and, when withPhoto is true, the photo (sent as base64 JPEG), then stores
     * what the service answers.
     */
    public void saveProfileAccount(String name, boolean withPhoto, Bitmap photo, ApiListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("userid", accountPreference.getUserId());
        params.put("usrtoken", accountPreference.getToken());
        params.put("name", name);
        if (withPhoto) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            params.put("photo", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        }
        post("profile", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject data) {
                accountPreference.setName(data.optString("name"));
                accountPreference.updateProfile(data);
            }
        }, listener);
    }

    /**
     * onData gets the answer's "data" before the listener hears of the success.
     */
    private void post(final String path, final Map<String, String> params, final Response.Listener<JSONObject> onData, final ApiListener listener) {
        StringRequest request = new StringRequest(Request.Method.POST, mContext.getString(R.string.account_service_url) + path,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject answer;
                        try {
                            answer = new JSONObject(response);
                        } catch (JSONException e) {
                            Log.e(TAG, path + ": " + e);
                            listener.onFailed(CODE_NO_ANSWER, mContext.getString(R.string.network_state_err));
                            return;
                        }
                        String code = answer.optString("code");
                        if (!CODE_OK.equals(code)) {
                            listener.onFailed(code, answer.optString("message"));
                            return;
                        }
                        if (onData != null) {
                            onData.onResponse(answer.optJSONObject("data"));
                        }
                        listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, path + ": " + error);
                        listener.onFailed(CODE_NO_ANSWER, mContext.getString(R.string.network_state_err));
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Answers are for one call only, never to be replayed from Volley's cache.
        request.setShouldCache(false);
        queue.add(request);
    }
}
