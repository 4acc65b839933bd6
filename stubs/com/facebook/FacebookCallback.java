// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): a sign-in's outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
