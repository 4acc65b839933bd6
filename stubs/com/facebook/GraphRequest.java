// Stand-in for the Facebook SDK (Facebook's Graph server, not reachable here): a "me" request answers,
// on the main thread, the asked fields that the token's account has.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        final JSONObject answer = new JSONObject();
        // Answers from the token's own account, not from Graph; a field such as
        // "picture.type(large)" keeps only its part before the first dot, with no modifier
        // applied.
        String fields = parameters.getString("fields", "id,name");
        try {
            for (String field : fields.split(",")) {
                String name = field.trim().split("\\.")[0];
                if (accessToken.account.has(name)) {
                    answer.put(name, accessToken.account.get(name));
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(answer, new GraphResponse(answer));
            }
        });
    }
}
