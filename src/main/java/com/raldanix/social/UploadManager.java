/*
 * Uploads files placed in a private app directory one at a time, sending each to a server folder
 * chosen by its extension. It saves per-file progress through UserDefault so that an interrupted
 * upload can resume from the stored byte offset. initUploadManager must run before sharedInstance
 * returns anything but null. The active UploadRequest reports to onRequestResponse, which either
 * records progress or, when the request ends, clears finished work and starts the next queued
 * file. Progress is one string of entries "name,bytes,total,path" joined by ";", read and
 * rewritten whole on each change.
 */
package com.raldanix.social;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.DeleteRequest;
import com.raldanix.social.request.RequestListener;
import com.raldanix.social.request.UploadRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UploadManager implements RequestListener {
	
	public static final String ACTION_UPLOAD_COMPLETE = "com.raldanix.isharing.UploadComplete";
	public static final String ACTION_UPLOAD_PROGRESS_CHANGE = "com.raldanix.isharing.UploadProgressChange";
	public static final String KEY_UPLOAD_COMPLETE_PATH = "UploadCompletePath";
	public static final String KEY_UPLOAD_PROGRESS = "UploadProgress";
	public static final String KEY_UPLOAD_NAME = "UploadName";
	
	private static final String UPLOAD_PATH_DIR = "UploadManager";
	private static final String UPLOAD_PROGRESS_SEPARATOR = ";";
	
	/**
	 * Stays null until initUploadManager runs, and sharedInstance returns it unchanged.
	 */
	private static UploadManager instance = null;
	private String uploadManagerDir;
	/**
	 * The only running upload, or null when idle; run and checkRequestIsNull both test it.
	 */
	private UploadRequest request;
	/**
	 * Screen told about progress and completion; null when none has been attached through setList.
	 */
	private UploadListActivity list;
	
	private UploadManager() {
		;
	}
	
	public static UploadManager sharedInstance() {
		return UploadManager.instance;
	}
	
	public static void initUploadManager(Application app) {
		UploadManager.instance = new UploadManager();
		// Files in this directory form the upload queue, named by their plain file name.
		UploadManager.instance.uploadManagerDir = app.getDir(UPLOAD_PATH_DIR, Context.MODE_PRIVATE).getAbsolutePath();
		UploadManager.instance.list = null;
	}
	
	public String getUploadManagerDir() {
		return uploadManagerDir;
	}
	
	/**
	 * Joins entries with ";" and commits at once, e.g. ["a.jpg,0,10,/p", "b.3gp,5,9,/q"] becomes
	 * "a.jpg,0,10,/p;b.3gp,5,9,/q"; an empty list stores "".
	 */
	private void writeProgress(ArrayList<String> array) {
		String s;
		if (array.size() == 0) {
			s = "";
		} else {
			s = array.get(0);
			for (int i = 1; i < array.size(); i++) {
				s += UPLOAD_PROGRESS_SEPARATOR + array.get(i);
			}
		}
		UserDefault.sharedInstance().putString(UserDefault.KEY_UPLOAD_PROGRESS, s, true);
	}
	
	private String createProgress() {
		// Field order matters: readers split on "," and take index 1 as bytes sent, 2 as total and
		// 3 as server path.
		return request.getName() + "," + request.getProgress() + "," + request.getTotalLength() + "," + request.getPath();
	}
	
	public void stopCurrentUpload() {
		if (request != null) {
			Log.i("UploadManager", "stopCurrentUpload");
			request.abort();
			// Clearing the field makes any late callback from the aborted request fail the r !=
			// request check in onRequestResponse.
			request = null;
		}
	}
	
	public void startUpload(String name) {
		
		// For "my pic.jpg" with the default photo path, the server path becomes
		// "/dav/home/Photos/my%20pic.jpg", since the encoder's "+" for a space is turned into
		// "%20".
		String uploadURL = uploadManagerDir + File.separator + name;
		String serverPath = null;
		File f = new File(uploadURL);
		
		if (name.endsWith("jpg")) {
			serverPath = UserDefault.sharedInstance().getString(UserDefault.KEY_IMG_UPLOAD_PATH);
		}
		else if (name.endsWith("3gp")) {
			serverPath = UserDefault.sharedInstance().getString(UserDefault.KEY_VDO_UPLOAD_PATH);				
		}
		else if (name.endsWith("3gpp")) {
			serverPath = UserDefault.sharedInstance().getString(UserDefault.KEY_ADO_UPLOAD_PATH);				
		}
		else {
			// A file with any other ending is removed from the queue so that run and the next-file
			// search never pick it again.
			f.delete();
			uploadURL = null;
		}
		if (uploadURL != null) {
			// Keeps the one-upload-at-a-time rule: any running request is aborted before the new
			// one is made.
			stopCurrentUpload();
			try {
				request = new UploadRequest(f, serverPath + URLEncoder.encode(name, "UTF-8").replace("+", "%20"), name, this);
				String progress = UserDefault.sharedInstance().getString(UserDefault.KEY_UPLOAD_PROGRESS);
				ArrayList<String> array = new ArrayList<String>();
				boolean found = false;
				if (!progress.equals("")) {
					String[] list = progress.split(UPLOAD_PROGRESS_SEPARATOR);
					for (int i = 0; i < list.length; i++){
						array.add(list[i]);
						// The match is by the whole name field, so "a.3gp" does not match a
						// stored "a.3gpp,..." entry. The stored byte offset seeds the new request
						// so the upload resumes from there.
						if (list[i].startsWith(name + ",")) {
							String[] detail = list[i].split(",");
							request.setProgress( (Integer.parseInt(detail[1])) );
							found = true;
						}
					}
					if (!found) {
						array.add(createProgress());
					}
				}
				else {
					array.add(createProgress());
				}
				// Saved before execute, so the entry already exists when the first progress
				// callback looks for it.
				writeProgress(array);
				request.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Starts only when idle, taking whichever name the file system lists first; a missing or empty
	 * directory starts nothing.
	 */
	public void run() {
		if (request == null) {
			File dir = new File(uploadManagerDir);
			String[] list = dir.list();
			if (list != null && list.length > 0) {
				startUpload(list[0]);
			}
		}
	}
	
	/**
	 * Deletes the queued file and drops every progress entry whose name field is this name.
	 */
	private void removeLocalCopy(String name) {
		File f = new File(uploadManagerDir, name);
		f.delete();
		
		//remove progress						
		String progress = UserDefault.sharedInstance().getString(UserDefault.KEY_UPLOAD_PROGRESS);
		if (!progress.equals("")) {
			String[] list = progress.split(UPLOAD_PROGRESS_SEPARATOR);
			ArrayList<String> array = new ArrayList<String>();
			for (int i = 0; i < list.length; i++){
				if (!list[i].startsWith(name + ",")) {
					array.add(list[i]);
				}
			}
			// Written even when nothing matched, which leaves the stored string unchanged.
			writeProgress(array);
		}
		
	}
	
	/**
	 * Aborts only if the named file is the one uploading; a queued file just has its data removed.
	 * Only the first matching entry's server path gets a DeleteRequest, and a file with no entry
	 * gets no remote delete.
	 */
	public void cancelUpload(String name) {
		if (request != null && name.equals(request.getName())) {
			request.abort();
			request = null;
		}
		
		// Remove remote data
		String progress = UserDefault.sharedInstance().getString(UserDefault.KEY_UPLOAD_PROGRESS);
		if (!progress.equals("")) {
			String[] list = progress.split(UPLOAD_PROGRESS_SEPARATOR);
			for (int i = 0; i < list.length; i++){
				if (list[i].startsWith(name + ",")) {
					String[] detail = list[i].split(",");
					DeleteRequest delRequest = new DeleteRequest(detail[3], null);
					delRequest.execute();
					break;
				}
			}
		}
		
		removeLocalCopy(name);
		
	}

	/**
	 * An end is a non-OK status or bytes sent reaching the total. On success the local copy and
	 * entry go; on failure both stay, so a later start resumes. The next file is then searched in
	 * the listing: after a failure of b in [a,b,c], c starts (nothing if c failed); after a
	 * success, b is gone, the search runs off the end, and the first remaining file starts.
	 */
	@Override
	public void onRequestResponse(BaseRequest r) {
		// a late answer of a request that has already ended or been replaced
		if (r != request) {
			return;
		}
		String name = request.getName();
		if (!request.isStatusOK() || request.getProgress() >= request.getTotalLength()) {
			if (request.isStatusOK()) {
				removeLocalCopy(name);
			}

			if (list != null) {
				list.uploadComplete(request.getPath());
			}
			
			// Cleared before startUpload, whose stopCurrentUpload would otherwise abort the
			// request that has just ended.
			request = null;
			File dir = new File(uploadManagerDir);
			String[] fileList = dir.list();
			int index = 0;
			for (; index < fileList.length; index++) {
				if (fileList[index].equals(name)) {
					break;
				}
			}
			if (index < fileList.length) {
				index++;
				if (index < fileList.length) {
					startUpload(fileList[index]);
				}
			}
			else {
				if (fileList.length != 0) {
					startUpload(fileList[0]);
				}
			}
		}
		else {
			// Progress branch: the file's entry is replaced in place with fresh values, or
			// appended if missing, so order and other entries are kept.
			String progress = UserDefault.sharedInstance().getString(UserDefault.KEY_UPLOAD_PROGRESS);
			ArrayList<String> array = new ArrayList<String>();
			boolean found = false;
			if (!progress.equals("")) {
				String[] list = progress.split(UPLOAD_PROGRESS_SEPARATOR);
				for (int i = 0; i < list.length; i++){
					if (list[i].startsWith(name + ",")) {
						list[i] = createProgress();
						found = true;
					}
					array.add(list[i]);
				}
				if (!found) {
					array.add(createProgress());
				}
			}
			else {
				array.add(createProgress());
			}
			this.writeProgress(array);
			if (list != null) {
				// Whole percent of bytes sent, e.g. 512 of 2048 gives 25.
				list.updateProgress(name, (request.getProgress() * 100 / request.getTotalLength()));
			}
		}
	}
	
	/**
	 * Reads the saved entry, not the live request, so it also answers for queued files; 300 of
	 * 1200 gives 25, and a name with no entry gives 0.
	 */
	public int getProgress(String name){
		int ret=0;
		Log.i("UploadManager","getProgress_name = "+name);
		String progress = UserDefault.sharedInstance().getString(UserDefault.KEY_UPLOAD_PROGRESS);
		if (!progress.equals("")) {
			String[] list = progress.split(UPLOAD_PROGRESS_SEPARATOR);
			for (int i = 0; i < list.length; i++){
				if (list[i].startsWith(name + ",")) {
					String[] detail = list[i].split(",");		
					ret = (int)(100.0f * Float.parseFloat(detail[1])
							/ Float.parseFloat(detail[2]));
					break;
				}
			}
		}
		return ret;

	}
	
	/**
	 * Null when no upload is active.
	 */
	public String getCurrentUpload() {
		String ret = null;
		if (request != null) {
			ret = request.getName();
		}
		return ret;
	}

	public void setList(UploadListActivity list) {
		this.list = list;
	}
	
	/**
	 * True exactly when no upload is active.
	 */
	public boolean checkRequestIsNull() {
		if(request == null){
			return true;
		}
		else{
			return false;
		}
	}

}
