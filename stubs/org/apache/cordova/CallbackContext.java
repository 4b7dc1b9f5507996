// Stand-in for the Cordova host's CallbackContext: it keeps the plugin's answer where the host that
// made it can read it, as Cordova hands it on to the page.
package org.apache.cordova;

/**
 * Each call overwrites the outcome in this stub, unlike Cordova, which ignores answers after the
 * first final one.
 */
public class CallbackContext {

    private String outcome;

    public void success() {
        outcome = "success";
    }

    public void error(String message) {
        outcome = "error: " + message;
    }

    public void error(int code) {
        outcome = "error: " + code;
    }

    /** Returns "success", "error: " and the message or code, or null while unanswered. */
    public String getOutcome() {
        return outcome;
    }
}
