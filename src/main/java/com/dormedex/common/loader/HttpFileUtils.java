/*
 * Copies a ConnectionTask's stream into a temporary file while posting progress to an optional
 * Handler, and reads text files back with a byte order mark removed.
 */
package com.dormedex.common.loader;

import android.os.Handler;
import android.util.Log;

import app.net.http.ConnectionTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

public class HttpFileUtils {
	
	private Map<String,List<String>> headers;

	private static String stripBom(String line) {
		// Applied to every line read, so a U+FEFF at the start of any line is dropped, not only on
		// the first.
		return line.startsWith("\uFEFF") ? line.substring(1) : line;
	}

	public static String readFile(File file) throws IOException {
		if(file == null) {
			return null;
		}
		BufferedReader reader = null;

		// Capacity comes from the file's byte length, cast to int.
		StringBuilder fileContents = new StringBuilder((int)file.length());
        String lnsep = System.getProperty("line.separator");

        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
            	fileContents.append(stripBom(line));
            	// Every line, the last included, ends with the platform separator, whatever
            	// terminator the file used.
            	fileContents.append(lnsep);
            }
        } catch (FileNotFoundException e1) {
			e1.printStackTrace();
			// A missing file is rethrown as a plain IOException carrying the same message.
			throw new IOException(e1.getMessage());
		} finally { 
            if (reader != null) {
            	reader.close();
            }
        }
        return fileContents.toString();
	}

	public final File downloadFile(ConnectionTask source, String path, Handler handler) {
		File downloadedFile = null;
		try {
			// A null suffix makes createTempFile use ".tmp"; the file is created inside the
			// directory named by path.
			downloadedFile = File.createTempFile("downloaded_", null, new File(path));
			BufferedInputStream in = new BufferedInputStream(source.getStream());
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(downloadedFile));

			byte[] buf = new byte[4096];
			int count;
			int actLen;
			// The content length is passed unchanged as arg2 of each progress message.
			int maxLen = source.getContentLength();
			while (true) {
				// count restarts at each outer pass, so progress counts bytes since the last
				// flush: after a flush past 1048576 bytes, the next 4096-byte chunk reports 4096.
				count = 0;
				while ((actLen = in.read(buf)) > -1) {
					out.write(buf, 0, actLen);
					count += actLen;
					if(handler != null) {
						// progress message 1025: arg1 = bytes read, arg2 = content length
						handler.obtainMessage(1025, count, maxLen).sendToTarget();
					}

					// flush after each megabyte
					if(count > 1048576) {
						out.flush();
						break;
					}
				}
				// Leaving the inner loop by the flush break leaves actLen positive, so copying
				// continues; only end of stream ends the outer loop.
				if(actLen == -1) {
					break;
				}
			}
			out.close();
			source.close();
		} catch (IOException e) {
			// Any I/O error is logged and yields null instead of a file.
			Log.d("HTTPUtils", "Error: " + e);
			return null;
		}
		return downloadedFile;
	}
	
	public Map<String,List<String>> getHeaders() {
		return headers;
	}
}
