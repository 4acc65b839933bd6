// Stand-in for the Facebook SDK (Facebook's sign-in service, not reachable here): routes activity
// results to the sign-in; LoginButton here answers its callback itself, so nothing comes this way.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here, unlike the SDK.
                    return false;
                }
            };
        }
    }
}
