package com.renrotec.dressuphome.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account and signs in: params are the user name, the password and its confirmation.
 * The answer is that of {@link LoginRequest}.
 */
public class RegisterRequest extends LoginRequest {

    @Override
    protected JSONObject doInBackground(String... params) {
        JSONObject data = new JSONObject();
        try {
            data.put(USERNAME_FIELD, params[0]);
            data.put(PASSWORD_FIELD, params[1]);
            data.put(CONFIRM_PASSWORD_FIELD, params[2]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return authenticate(REGISTER_METHOD, data);
    }
}
