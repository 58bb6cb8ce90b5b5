/*
 * Describes one entry of a remote folder listing and fetches its thumbnail. Download state is
 * worked out against the DownloadManager singleton: a file that exists under the download root
 * counts as downloading while its path is still queued, otherwise as downloaded. loadThumbnail
 * either decodes that local file at reduced size or sends a DownloadBitmapRequest with this object
 * as listener, and onRequestResponse then stores the bitmap and refreshes the adapter that asked.
 */
package com.raldanix.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.CheckDeviceRequest;
import com.raldanix.social.request.DownloadBitmapRequest;
import com.raldanix.social.request.GenHashResult2;
import com.raldanix.social.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

public class DirListItem implements RequestListener{
public static final int DIRLIST_TYPE_NOT_SUPPORT = -1;	
public static final int DIRLIST_TYPE_INVISIBLE = -2;	
public static final int DIRLIST_TYPE_DIR = 0;
public static final int DIRLIST_TYPE_IMAGE_FILE = 1;
public static final int DIRLIST_TYPE_AUDIO_FILE = 2;
public static final int DIRLIST_TYPE_VIDEO_FILE = 3;
public static final int DIRLIST_TYPE_TEXT_FILE = 4;
public static final int DIRLIST_TYPE_PDF_FILE = 5;
public static final int DIRLIST_TYPE_WORD_FILE = 6;
public static final int DIRLIST_TYPE_EXCEL_FILE = 7;	
public static final int DIRLIST_TYPE_POWERPOINT_FILE = 8;
public static final int DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED = 0;
public static final int DIRLIST_DOWNLOAD_STATUS_DOWNLOADING = 1;
public static final int DIRLIST_DOWNLOAD_STATUS_DOWNLOADED = 2;	
	
private String path;	
private String name;
private int type;
private Date date;
private long contentLength;
private int downloadStatus;
private Bitmap thumbnail;

/**
 * Held only while a server thumbnail request is pending, so the response refreshes the list that
 * asked for it; cleared once it has done so.
 */
private FolderArrayAdapter mAdapter;
private DownloadBitmapRequest mRequest;

public DirListItem(String path, String name, int type, Date date, long length){
	downloadStatus = DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED;
	this.path = path;
	this.name = name;
	this.type = type;
	this.date = date;
	this.contentLength = length;
	mRequest = null;
}

public DirListItem(String path, String name, int type) {
	this(path, name, type, null, 0);
}

public void setDownloadStatus(int status){
	this.downloadStatus = status;
}

/**
 * When no local file exists the stored value is returned unchanged, so a status given through
 * setDownloadStatus survives; a file found on disk overrides it.
 */
public int getDownloadStatus(){
	String filepath = DownloadManager.sharedInstance().getDownloadRoot() + path + name;
	File file = new File(filepath);
	if (file.exists()) {
		if (DownloadManager.sharedInstance().isInDownloadList(path + name)) {
			downloadStatus = DIRLIST_DOWNLOAD_STATUS_DOWNLOADING;
		}else {
			downloadStatus = DIRLIST_DOWNLOAD_STATUS_DOWNLOADED;
		}
	}
	
	return downloadStatus;
}

public String getName(){
	return name;
}

public int getType(){
	return type;
}

public Date getDate(){
	return date;
}

public Bitmap getThumbnail(){
	return thumbnail;
}

public long getContentLength(){
	return contentLength;
}

/**
 * URLEncoder turns spaces into "+", so they are rewritten as "%20" to match the download key: "my
 * file.jpg" becomes "my%20file.jpg". The result is 0 unless this path is the one being
 * transferred.
 */
public int getDownloadProgress() throws UnsupportedEncodingException{
	return DownloadManager.sharedInstance().getDownloadProgress(path + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
}

/**
 * 比较两个DirListItem的名字，以此来判断两个item是否相等。
 */
@Override  
public boolean equals(Object item) {
	boolean result = false;
	
	if (item instanceof DirListItem) {
		result = (this.name.equals(((DirListItem) item).getName()));
	}
	
	return result;
}

/**
 * Returns at once when a thumbnail is held or a request is pending, so repeated calls from list
 * redraws start at most one server request at a time.
 */
public void loadThumbnail(String url, FolderArrayAdapter adapter){
	if (thumbnail != null || mRequest != null) {
		return;
	}
	
	// Reads the cached downloadStatus field rather than calling getDownloadStatus, so the local
	// branch is taken only if an earlier call or setDownloadStatus marked the item downloaded;
	// storage must also be readable.
	if (downloadStatus == DIRLIST_DOWNLOAD_STATUS_DOWNLOADED
			&&( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
					|| Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY) ) ) {

		try {
			String filepath = DownloadManager.sharedInstance().getDownloadRoot() + URLDecoder.decode(url, "UTF-8") + name;
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filepath, opts);
			
			int sampleSize = 1;
			// The larger ratio to a 160 by 120 box becomes the sample size: a 1600 x 900 image
			// gives 10 and 7, so 10 is used and the result is about 160 x 90. Smaller images give
			// 0, which BitmapFactory treats as 1.
			int xSampleSize = opts.outWidth / 160;
			int ySampleSize = opts.outHeight / 120;
			if (xSampleSize > ySampleSize) {
				sampleSize = xSampleSize;
			}else {
				sampleSize = ySampleSize;
			}
			
			opts.inSampleSize = sampleSize;
			opts.inJustDecodeBounds = false;
			thumbnail = BitmapFactory.decodeFile(filepath, opts);
			adapter.notifyDataSetChanged();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}else {
		String temp;
		try {
			// For url "/pics/" and name "a b" this builds "/pics/.thumbnail/a%20b.jpg".
			temp = url + ".thumbnail/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + ".jpg";
			mAdapter = adapter;
			String mURLString = temp + "?login=" + NetworkAccess.sharedInstance().getUser() + "&download=true";
			String mURL = "http://"+ realServerIP() + mURLString;
			try {
				mRequest = new DownloadBitmapRequest(temp, this);
				mRequest.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}


@Override
public void onRequestResponse(BaseRequest request) {
	
	// A null result leaves thumbnail null, and clearing mRequest below lets a later loadThumbnail
	// try again.
	if (mAdapter != null) {
		thumbnail = (Bitmap) request.getResult();
		mAdapter.notifyDataSetChanged();
		mAdapter = null;
	}
	mRequest = null;
}

/**
 * Picks the host in order: the LAN IP when reachable; the UPnP address when that key is set, the
 * LAN key is not and both request flags are false; the LAN IP when its key is set and both flags
 * are false; otherwise the server address.
 */
private String realServerIP() {
	String ret;
	NetworkAccess na = NetworkAccess.sharedInstance();
	if (na.isIPAccessible()) {
		ret = na.getLanIP();
	} else if (na.getUseUpnpKey() && !na.getUselanIPKey() && !CheckDeviceRequest.CheckDeviceRequestKey && !GenHashResult2.GenHashResult2Key) {
		ret = na.getUpnp();
	} else if (na.getUselanIPKey() && !CheckDeviceRequest.CheckDeviceRequestKey && !GenHashResult2.GenHashResult2Key) {
		ret = na.getLanIP();
	} else {
		ret = na.getServer();
	}
	
	return ret;
}
}
