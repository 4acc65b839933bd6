// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): the token of a
// signed-in account, which Graph requests answer from.
package com.facebook;

import org.json.JSONObject;

public class AccessToken {
    final JSONObject account;

    public AccessToken(JSONObject account) {
        this.account = account;
    }
}
