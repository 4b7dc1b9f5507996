/*
 * Extracts a zip archive into an output directory on a background thread and reports start,
 * success or failure to an optional listener on the UI thread. doInBackground reads the archive
 * path from params[0]. It skips any entry whose canonical path would fall outside the output
 * directory. The result is true unless opening or reading the archive throws an IOException, and
 * onPostExecute turns it into exactly one of onUnzipEnd or onUnzipError.
 */
package uk.co.bellavel.ziparchive;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NSUnzipTask extends AsyncTask<String, Integer, Boolean> {

private static final String TAG = "NSUnzipTask";
	
	/**
	 * onPreExecute and onPostExecute call these methods, so they run on the UI thread; onUnzipEnd
	 * is always given null here.
	 */
	public static interface Listener {
		public void onUnzipStart();
		public void onUnzipEnd(String inflatedPath);
		public void onUnzipError();
	}
	
	//
	//  Private members
	//
	private String m_outputDir;
	private Listener m_listener;
    private long m_startTime;

	public NSUnzipTask(Listener listener, String outputDir) {
	    m_listener = listener;
	    m_outputDir = outputDir;
	}
	
	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();
		
        // Recorded before the background work starts, so the duration logged in onPostExecute
        // covers the whole extraction.
        m_startTime = System.currentTimeMillis();
		
		if (m_listener != null) {
		    m_listener.onUnzipStart();
		}
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		
		boolean result = true;
		ZipInputStream input = null;
		FileOutputStream output = null;
		try {
			
			Log.i(TAG, "Decompressing zip archive " + params[0]);
			
		    File zipFile = new File(params[0]);
		    // If anything below throws, the finally block closes these streams.
		    FileInputStream fileInput = new FileInputStream(zipFile);
		    input = new ZipInputStream(fileInput);
		    ZipEntry entry;
		    byte[] buffer = new byte[32768];
		    int bytesRead;
		    // The trailing separator keeps the prefix check strict: with root /a/out/, an entry
		    // resolving to /a/outx/f does not match.
		    String outputRoot = new File(m_outputDir).getCanonicalPath() + File.separator;
		    while ((entry = input.getNextEntry()) != null) {
		    	String name = entry.getName();
		    	Log.i(TAG, "Inflating " + name);
		    	File file = new File(m_outputDir, name);
		    	// Skip entries whose path would land outside the output directory
		    	if (!file.getCanonicalPath().startsWith(outputRoot)) {
		    		Log.w(TAG, "Skipping entry outside output directory " + name);
		    		continue;
		    	}
		    	if (entry.isDirectory()) {
		           file.mkdirs();  
		    	} else {
			    	// Extracting the same archive twice replaces files of the same name.
			    	if (file.exists()) {
			    		file.delete();
			    	}
			    	// An archive need not list a file's folders, the output folder among them.
			    	file.getParentFile().mkdirs();
			        output = new FileOutputStream(file);
			        // read returns -1 at the end of the current entry, not the whole archive;
			        // getNextEntry then moves to the next one.
			        while ( (bytesRead = input.read(buffer)) != -1 ) {
			            output.write(buffer, 0, bytesRead);
			        }
			        output.flush();
			        output.close();
		    	}
		    }
		    input.close();
		    
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getLocalizedMessage());
			result = false;
		} catch (IOException e) {
			Log.e(TAG, e.getLocalizedMessage());
			result = false;
		} finally {
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getLocalizedMessage());
			}
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		if (m_listener != null) {
			if (result) {
		    	m_listener.onUnzipEnd(null);
			} else {
		    	m_listener.onUnzipError();
			}
		}
		
        long endTime = System.currentTimeMillis();
		
		// Integer division truncates, so 2999 ms logs as 2s.
		long duration = (endTime - m_startTime) / 1000;
		
		Log.i(TAG, "Finished duration " + duration + "s");
		
	}
	
}
