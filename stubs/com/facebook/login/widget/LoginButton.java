// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): a click signs in the
// device's Facebook account and tells the registered callback, or cancels when the device has none.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continuar con Facebook");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    LoginResult result = LoginManager.getInstance().signIn();
                    if (result != null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onCancel();
                    }
                }
            }
        });
    }

    /**
     * Permissions are ignored here; the SDK asks the user for them.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
