/*
 * Keeps a process-wide queue of paths to download, saves it by Java serialization to a private app
 * file after each change, and runs one DownloadRequest at a time into a folder on external
 * storage. initDownloadManager must run first, since sharedInstance returns null until then.
 * download adds a path and starts work; each response removes the finished path and starts the
 * next; the cancel methods drop entries and abort the running request when it matches.
 */
package com.raldanix.social;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.DownloadRequest;
import com.raldanix.social.request.RequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.NoSuchElementException;

public class DownloadManager implements RequestListener{
	private static final String DOWNLOAD_ROOT = "MyiSharing";
	private static final String DOWNLOAD_LIST = "DownloadList.dat";
	
	private static DownloadManager instance = null;
	private Application application;
	private String downloadRoot;
	private HashSet<String> downloadSet;
	private DownloadRequest request = null;
	
	private DownloadManager(){
		
	}
	
	public static DownloadManager sharedInstance(){
		return instance;
	}
	
	public static void initDownloadManager(Application app){
		instance = new DownloadManager();
		instance.application = app;
		instance.downloadRoot = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ File.separator + DOWNLOAD_ROOT;
		// A missing or unreadable list file, as on first launch, leaves an empty queue.
		try {
			FileInputStream fis = app.openFileInput(DOWNLOAD_LIST);
			ObjectInputStream ois = new ObjectInputStream(fis);
			instance.downloadSet = (HashSet<String>) ois.readObject();
			ois.close();
			fis.close();
			
		} catch (Exception e) {
			instance.downloadSet = new HashSet<String>();
		}
	}

	public String getDownloadRoot(){
		return downloadRoot;
	}
	
	public void run() {
		// Starts nothing while a request runs or storage is not writable; HashSet order is
		// unspecified, so the next path is arbitrary, and an empty set ends in the swallowed
		// NoSuchElementException.
		if (request == null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String path = downloadSet.iterator().next();
				Log.i("DownloadManager", "run()_path : " + path);
				request = new DownloadRequest(path, this);
				request.execute();
			} catch (NoSuchElementException e) {
			}
		}
	}
	
	public void download(String path){
		if (!isInDownloadList(path)) {
			downloadSet.add(path);
			saveDownloadList();
			this.run();
		}
	}

	public int getDownloadProgress(String path) {
		int process = 0;
		
		// Queued paths that are not yet transferring report 0.
		if (request != null && path.equals(request.getPath())) {
			process = request.getDownloadProcess();
		}
		
		return process;
	}
	
	public boolean isInDownloadList(String path){
		boolean result = false;
		
		for (String item : downloadSet) {
			try {
				// Stored entries are compared decoded: "/a/my%20file" matches "/a/my file". A
				// decode failure ends the search with false.
				item = URLDecoder.decode(item, "UTF-8");
			} catch (Exception e) {
				break;
			}
			
			if(item.equals(path)){
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	public void cancelDownload(String path){
		for (String item : downloadSet) {
			if(item.equals(path)){
				downloadSet.remove(item);
				saveDownloadList();
				
				if (request != null && request.getPath().equals(path)) {
					request.abort();
					request = null;
				}
				// the set was modified, so the iteration cannot go on
				break;
			}
		}
	}

	public void cancelAll(){
		downloadSet.clear();
		saveDownloadList();
		
		if (request != null) {
			// The partial file of the running transfer is deleted before the request is aborted.
			String path = downloadRoot + request.getPath();
			File file =new File(path);
			file.delete();
			request.abort();
			request = null;
		}
	}
	
	private void saveDownloadList(){
		// The whole set is rewritten each time; on an I/O error only the in-memory set holds the
		// change.
		application.deleteFile(DOWNLOAD_LIST);
		try {
			FileOutputStream fos = application.openFileOutput(DOWNLOAD_LIST, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(downloadSet);
			oos.flush();
			oos.close();
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestResponse(BaseRequest request) {
		
		// Responses from a request that is no longer current, such as one aborted and replaced,
		// are ignored.
		if (request == this.request) {
			downloadSet.remove(this.request.getPath());
			saveDownloadList();
			this.request = null;
			this.run();
		}
	}
}
