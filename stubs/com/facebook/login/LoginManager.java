// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): holds the Facebook
// account signed in on this device, which a run or test sets with setDeviceAccount, and the app's
// current sign-in.
package com.facebook.login;

import com.facebook.AccessToken;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject deviceAccount;
    AccessToken current;

    public static LoginManager getInstance() {
        return instance;
    }

    /** The device's Facebook account ({"id", "name", "email"}), or null when none is signed in. */
    public static void setDeviceAccount(JSONObject account) {
        deviceAccount = account;
    }

    /** Signs in the device's account: its LoginResult, or null when the device has none. */
    public LoginResult signIn() {
        if (deviceAccount == null) {
            return null;
        }
        current = new AccessToken(deviceAccount);
        return new LoginResult(current);
    }

    public void logOut() {
        current = null;
    }
}
