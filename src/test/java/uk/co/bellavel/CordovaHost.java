/*
 * Runs one plugin action on Robolectric's Android from system properties and prints what happened,
 * with no assertions. The steps run in a fixed order. First the storage folder is set, then the
 * plugin class is looked up in plugin.xml and built by reflection. Next the activity is handed
 * over through the cordova field, and only then is execute called. After execute, the main looper
 * is pumped until the callback is answered, an alert dialog appears, or ten seconds pass. The
 * outcome and the latest dialog are printed last.
 */
package uk.co.bellavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays Cordova's part on Robolectric's Android: it loads the plugin that plugin.xml registers for
 * -Dservice, calls execute with -Daction and -Dargs (a JSON array), and prints the answer and any
 * dialog shown. -Dstorage is the device's external storage folder. It presses no button.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    @Test
    public void run() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            // Set before the plugin runs so that Environment.getExternalStorageDirectory returns
            // this folder; a relative value such as "tmp" is resolved against the working
            // directory.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        // The class must have a public no-argument constructor. When -Dservice is absent,
        // pluginClass receives null, no feature name equals it, and the run stops with "No feature
        // null in plugin.xml".
        CordovaPlugin plugin = (CordovaPlugin) Class.forName(pluginClass(System.getProperty("service")))
                .getDeclaredConstructor().newInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The lambda is the CordovaInterface's getActivity; the field must be set before execute,
        // since plugins reach the activity through it.
        plugin.cordova = () -> activity;
        CallbackContext callback = new CallbackContext();
        // Sends android.util.Log output to stdout, so lines the plugin or the libraries log show
        // up in the printout.
        ShadowLog.stream = System.out;

        // Without -Dargs an empty array is passed; malformed JSON throws before execute is
        // reached.
        boolean handled = plugin.execute(System.getProperty("action"), new JSONArray(System.getProperty("args", "[]")), callback);
        System.out.println("execute returned " + handled);
        long end = System.currentTimeMillis() + 10000;
        // Work the plugin posts to the main thread runs only when idle() drains the looper, and
        // the sleep gives background threads time to answer.
        while (callback.getOutcome() == null && ShadowAlertDialog.getLatestAlertDialog() == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("callback: " + (callback.getOutcome() == null ? "not answered" : callback.getOutcome()));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) {
            System.out.println("dialog title: " + shadowOf(dialog).getTitle());
            System.out.println("dialog message: " + shadowOf(dialog).getMessage());
            // The dialog's custom view is read as a TextView, which also covers an EditText.
            System.out.println("dialog field: " + ((TextView) shadowOf(dialog).getView()).getText());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // An AlertDialog hides buttons it was given no text for, so only the configured
                // buttons print.
                if (button.getVisibility() == Button.VISIBLE) {
                    System.out.println("dialog button: " + button.getText());
                }
            }
        }
    }

    /** Finds the plugin's class for a service as Cordova does: the feature's android-package. */
    private static String pluginClass(String service) throws Exception {
        // plugin.xml is read from the working directory, and every feature element in it is
        // searched, wherever it is nested.
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("plugin.xml")).getElementsByTagName("feature");
        for (int i = 0; i < features.getLength(); i++) {
            Element feature = (Element) features.item(i);
            if (feature.getAttribute("name").equals(service)) {
                // Takes the value of the feature's first param element without checking that
                // param's name.
                return ((Element) feature.getElementsByTagName("param").item(0)).getAttribute("value");
            }
        }
        throw new IllegalArgumentException("No feature " + service + " in plugin.xml");
    }
}
