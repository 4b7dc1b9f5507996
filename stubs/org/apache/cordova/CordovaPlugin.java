// Stand-in for the Cordova host's plugin base class (org.apache.cordova.CordovaPlugin): only the
// members that the plugins use. The host sets cordova, then calls execute for each action.
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class CordovaPlugin {

    public CordovaInterface cordova;

    /**
     * Abstract in this stub; Cordova's own execute returns false unless overridden.
     */
    public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;
}
