/*
 * Exposes the Facebook and Twitter share dialogs to JavaScript as a Cordova plugin. The "alive"
 * action answers success at once. The "share" action takes a service number, a message, a
 * storage-root type and an image path relative to that root. The path is joined to the chosen
 * external-storage root and rejected unless it stays inside it. It is then handed on the UI thread
 * to NSFacebook or NSTwitter, which answer the callback themselves.
 */
package uk.co.bellavel.share;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PNSharePlugin extends CordovaPlugin {

    /**
     * Service codes expected in args[0]. share matches no other value, so no dialog opens for one.
     */
    private static final int FACEBOOK = 0;
    private static final int TWITTER = 1;

    /**
     * Root codes for args[2]. getRootPath checks only for TEMPORARY, and any other value,
     * PERSISTENT included, selects the storage root.
     */
    private static final int TEMPORARY = 0;
    private static final int PERSISTENT = 1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("alive")) {
            alive(callbackContext);
            return true;
        } else if (action.equals("share")) {
            // getInt and getString throw JSONException on a missing or mistyped entry, which
            // propagates out of execute.
            final int service = args.getInt(0);
            final String message = args.getString(1);
            final int pathType = args.getInt(2);
            final String imagePath = args.getString(3);
            final String rootPath = getRootPath(pathType);
            final String fullPath = rootPath + "/" + imagePath;
            // Example: root /sdcard with image "../x.png" gives /sdcard/../x.png. Its canonical
            // form /x.png lies outside /sdcard, so the error is sent and no dialog opens.
            if (!isInsideFolder(rootPath, fullPath)) {
                callbackContext.error("Invalid image path");
                return true;
            }
            // Dialogs must be built on the UI thread. execute returns true straight away, and the
            // result arrives later through the callback.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    share(callbackContext, service, message, fullPath);
                }
            });
            return true;
        }
        // Returning false tells Cordova the action name is not handled here.
        return false;
    }

    private void alive(CallbackContext callbackContext) {
        callbackContext.success();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. Requiring
     * the separator after the base keeps "/data2/a" from passing for base "/data". An IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException error) {
            return false;
        }
    }

    private void share(CallbackContext callback, int service, String message, String imagePath) {
        switch (service) {
            case FACEBOOK:
                shareFacebook(callback, message, imagePath);
                break;

            case TWITTER:
                shareTwitter(callback, message, imagePath);
                break;
        }
    }

    private void shareFacebook(CallbackContext callback, String message, String imagePath) {
        NSFacebook facebook = new NSFacebook(cordova.getActivity(), callback);
        facebook.showFacebookDialog(cordova.getActivity(), "Facebook", 0, message, imagePath);
    }

    private void shareTwitter(CallbackContext callback, String message, String imagePath) {
        NSTwitter twitter = new NSTwitter(callback);
        twitter.showTweetSheet(cordova.getActivity(), "Twitter", 0, message, imagePath);
    }

    private String getRootPath(int pathType) {
        File file;
        if (pathType == TEMPORARY) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + cordova.getActivity().getPackageName() + "/cache/");
        } else {
            file = new File(Environment.getExternalStorageDirectory(), "");
        }
        // java.io.File drops the trailing slash of the cache path, so the "/" join in execute adds
        // exactly one separator.
        return file.getAbsolutePath();
    }

}
