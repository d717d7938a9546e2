/*
 * Support-library loader that, on a background thread, downloads a ConnectionTask's stream into a
 * temporary file under path and hands the file and response headers to the subclass's parse.
 * Starting always forces a fresh load, so no earlier result is reused. Stopping cancels the load,
 * and reset also cancels it after the base reset.
 */
package com.dormedex.common.loader;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import app.net.http.ConnectionTask;

import java.io.File;
import java.util.List;
import java.util.Map;

public abstract class FileContentLoader<D> extends AsyncTaskLoader<D> {

	private String path;
	private ConnectionTask source;
	private Handler handler;

	public FileContentLoader(Context context, Handler handler, ConnectionTask source, String path) {
		super(context);
		this.source = source;
		this.path = path;
		this.handler = handler;
	}
	
	public abstract D parse(File file, Map<String, List<String>> mixedFields);

	@Override
    public void deliverResult(D data) {
        super.deliverResult(data);
    }

    @Override
    public final D loadInBackground() {
    	HttpFileUtils utils = new HttpFileUtils();
    	// downloadFile returns null on an I/O error, so parse must accept a null file.
    	return parse(utils.downloadFile(source, path, handler), utils.getHeaders());
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }
}
