/*
 * Cordova plugin that answers "alive" at once and runs "unzip" as an asynchronous extraction. For
 * unzip, each path is joined to a root chosen by its type, and either path resolving outside its
 * root fails the call straight away. Otherwise the callback is queued and an NSUnzipTask is
 * started with this plugin as its listener; the task's end or error callback takes the oldest
 * queued context and reports to it. Unknown actions return false to Cordova.
 */
package uk.co.bellavel.ziparchive;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PNZipArchivePlugin extends CordovaPlugin implements NSUnzipTask.Listener {

	private static final String TAG = "PNZipArchivePlugin";
	
	/**
	 * Root selectors: TEMPORARY picks the app's cache folder on external storage, and any other
	 * value, PERSISTENT included, picks the external storage root.
	 */
	private static final int TEMPORARY = 0;
	private static final int PERSISTENT = 1;
	
	/**
	 * Positions of the unzip arguments in the JSON array passed from JavaScript.
	 */
	private static final int PARAM_INPUT_TYPE = 0;
	private static final int PARAM_INPUT_PATH = 1;
	private static final int PARAM_OUTPUT_TYPE = 2;
	private static final int PARAM_OUTPUT_PATH = 3;
	private static final int PARAM_OVERWRITE = 4;
	private static final int PARAM_EXCLUDE_FROM_BACKUP = 5;
	
	/**
	 * Pending unzip callbacks in start order, added on the calling thread and polled from task
	 * callbacks.
	 */
	private Queue<CallbackContext> m_callbackContexts = new ConcurrentLinkedQueue<CallbackContext>();
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		boolean success = false;
		
		if (action.equals("alive")) {
			alive(callbackContext);
			success = true;
		} else if (action.equals("unzip")) {
			// A missing or mistyped argument throws JSONException, which leaves execute before any
			// task starts.
			int inputType = args.getInt(PARAM_INPUT_TYPE);
			String inputPath = args.getString(PARAM_INPUT_PATH);
			int outputType = args.getInt(PARAM_OUTPUT_TYPE);
			String outputPath = args.getString(PARAM_OUTPUT_PATH);
			boolean overwrite = args.getBoolean(PARAM_OVERWRITE);
			boolean excludeFromBackup = args.getBoolean(PARAM_EXCLUDE_FROM_BACKUP);
			unzip(inputType, inputPath, outputType, outputPath, false, false, callbackContext);
			success = true;
		}
		
		return success;
	}

	private void alive(CallbackContext callbackContext) {
		
		callbackContext.success();

		Log.v(TAG, "alive()");
	}

	private void unzip(int inputType, String inputPath, int outputType, String outputPath, boolean overwrite, boolean excludeFromBackup, CallbackContext callbackContext) {
		
		String inputRootPath = getRootPath(inputType);
		String outputRootPath = getRootPath(outputType);
		// The relative paths can contain "..", so the joined paths are checked with isWithinRoot
		// below.
		String inputFullPath = inputRootPath + "/" + inputPath;
		String outputFullPath = outputRootPath + "/" + outputPath;
	
		Log.v(TAG, "unzip input path " + inputFullPath);
		Log.v(TAG, "unzip output path " + outputFullPath);

		if (!isWithinRoot(inputRootPath, inputFullPath) || !isWithinRoot(outputRootPath, outputFullPath)) {
			Log.w(TAG, "unzip path outside root directory");
			// Sends the same error code 0 that onUnzipError sends.
			callbackContext.error(0);
			return;
		}

		// AsyncTask.execute runs the tasks one at a time, in order, so each end answers the oldest
		// callback waiting.
		m_callbackContexts.add(callbackContext);
		
		NSUnzipTask unzipTask = new NSUnzipTask(this, outputFullPath);
		unzipTask.execute(new String[] {inputFullPath});
	}
	
	private String getRootPath(int type) {
		
		File rootDir;
		
		if (type == TEMPORARY) {
			rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+cordova.getActivity().getPackageName()+"/cache/");
		} else {
			rootDir = new File(Environment.getExternalStorageDirectory(), "");
		}
		
		return rootDir.getAbsolutePath();
	}
	
	private static boolean isWithinRoot(String rootPath, String fullPath) {
		try {
			String root = new File(rootPath).getCanonicalPath();
			String path = new File(fullPath).getCanonicalPath();
			// Canonical paths resolve "..": with root /sdcard, /sdcard/../etc becomes /etc and
			// fails, and /sdcardx fails the separator test.
			return path.equals(root) || path.startsWith(root + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside the root.
			return false;
		}
	}
	
	public void onUnzipStart() {
	}
	
	public void onUnzipEnd(String inflatedPath) {
		// poll returns null on an empty queue, and then nothing is reported.
		CallbackContext callbackContext = m_callbackContexts.poll();
		if (callbackContext != null) {
			callbackContext.success();
		}
	}
	
	public void onUnzipError() {
		CallbackContext callbackContext = m_callbackContexts.poll();
		if (callbackContext != null) {
			callbackContext.error(0);
		}
	}

}
