// Stand-in for the Cordova host's CordovaInterface: it gives the plugins the host's Activity.
package org.apache.cordova;

import android.app.Activity;

public interface CordovaInterface {

    /**
     * Cordova's interface has many more methods; this one has only getActivity, which is why tests
     * can pass a lambda.
     */
    Activity getActivity();
}
