/*
 * Copies an input stream into a named file in the upload manager's directory on a background
 * thread. The result is true only when the copy and both closes finish; any exception is printed
 * and gives false.
 */
package com.raldanix.social;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class SaveTask extends AsyncTask<Void, Void, Boolean> {

    private InputStream inputStream;
    private String outputName;

    public SaveTask(InputStream inputStream, String outputName) {
	this.inputStream = inputStream;
	this.outputName = outputName;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
	Boolean ret = new Boolean(false);
	try{
	    FileOutputStream outputStream = new FileOutputStream(new File(
		    UploadManager.sharedInstance().getUploadManagerDir(), outputName));
	    byte[] buf = new byte[1024];
	    int count = inputStream.read(buf);
	    // Stops when read returns -1 at end of stream.
	    while (count > 0) {
		outputStream.write(buf, 0, count);
		count = inputStream.read(buf);
	    }
	    outputStream.close();
	    inputStream.close();
	    ret = new Boolean(true);
	} catch (Exception e){
		e.printStackTrace();
	}
	return ret;
    }

}
