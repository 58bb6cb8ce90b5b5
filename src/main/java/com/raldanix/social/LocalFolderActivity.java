/*
 * Shows the files that were already downloaded into one folder under the download root, and lets
 * the user browse subfolders and open files in viewer apps. startRequest reads the disk folder for
 * the encoded path in mPath, builds an adapter and stores it on the top entry of mFolderDataStack.
 * onItemClick and backOneLevel change mPath and that stack together, so each stack entry matches
 * one path level. onRequestResponse can replace the disk listing with a parsed server listing and
 * mark each entry as downloaded, downloading or neither. startTimer and refreshData schedule one
 * delayed redraw of the current adapter.
 */
package com.raldanix.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Node;

public class LocalFolderActivity extends AbstractFolderActivity implements
		RequestListener {

	/**
	 * Static, so one pending redraw is shared by every instance; non-null only while a redraw is
	 * scheduled.
	 */
	private static Handler updateHandler;
	/**
	 * Real folder entries read from disk, without the ".." row; onRequestResponse compares them
	 * with the server listing.
	 */
	private ArrayList<DirListItem> mLocalFiles = null;

	/**
	 * Redraws the current adapter, then clears the handler so the next startTimer call can
	 * schedule again.
	 */
	private Runnable refreshData = new Runnable() {
		public void run() {
			mFolderDataStack.peek().adapter.notifyDataSetChanged();
			stopTimer();
		}
	};

	/**
	 * Removes the entry from the adapter of the folder on top of the stack and redraws the list.
	 */
	public void removeItem(DirListItem dl) {
		mFolderDataStack.peek().adapter.remove(dl);
		mFolderDataStack.peek().adapter.notifyDataSetChanged();
	}

	/**
	 * Calls made while a redraw is pending do nothing, so repeated calls give one redraw 2000 ms
	 * after the first call.
	 */
	public void startTimer() {
		if (updateHandler == null) {
			updateHandler = new Handler();
			updateHandler.postDelayed(refreshData, 2000);
		}
	}

	public void stopTimer() {
		if (updateHandler != null) {
			updateHandler.removeCallbacks(refreshData);
			updateHandler = null;
		}
	}

	/**
	 * Lists nothing, and keeps the old adapter, unless external storage is mounted read-write or
	 * read-only.
	 */
	@Override
	public void startRequest(View v) {
		if (mLocalFiles != null) {
			mLocalFiles.clear();
			mLocalFiles = null;
		}
		if (mLocalFiles == null
				&& (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED) || Environment
						.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED_READ_ONLY))) {
			mLocalFiles = new ArrayList<DirListItem>();
			try {
				// mPath is stored URL-encoded, so it is decoded to reach the real folder; for
				// example "/dav/My%20Photos/" becomes "/dav/My Photos/".
				String root = DownloadManager.sharedInstance().getDownloadRoot() + URLDecoder.decode(mPath, "UTF-8");
				File dFile = new File(root);
				File[] lFile = dFile.listFiles();
				// listFiles returns null when the folder is missing or unreadable; the listing is
				// then empty apart from any ".." row.
				if (lFile != null) {
					for (int i = 0; i < lFile.length; i++) {
						DirListItem dli;
						if (lFile[i].isDirectory()) {
							dli = new DirListItem(mPath, lFile[i].getName(),
									DirListItem.DIRLIST_TYPE_DIR, new Date(
											lFile[i].lastModified()), 0);
						} else {
							// A file still queued for download is treated as partial, deleted from
							// disk and left out of the listing. The queue is looked up decoded.
							if (DownloadManager.sharedInstance().isInDownloadList(URLDecoder.decode(mPath, "UTF-8") + lFile[i].getName())) {
								lFile[i].delete();
								continue;
							}
							dli = new DirListItem(mPath, lFile[i].getName(),
									WebDAVParser.getFileType(lFile[i].getName()),
									new Date(lFile[i].lastModified()),
									lFile[i].length());
						}
						// Every listed entry came from disk, so each is marked downloaded.
						dli.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED);
						mLocalFiles.add(dli);
					}
				}
				// The ".." row goes into a separate list so that mLocalFiles keeps only real
				// entries.
				ArrayList<DirListItem> copy = new ArrayList<DirListItem>();
				// A stack deeper than one entry means this is not the start folder, so a ".." row
				// is offered for going up.
				if (mFolderDataStack.size() > 1) {
					DirListItem dli = new DirListItem(mPath, "..",
							DirListItem.DIRLIST_TYPE_DIR, new Date(), 0);
					copy.add(dli);
				}
				copy.addAll(mLocalFiles);
				FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(
						this, R.layout.folderlist, mPath, copy);
				mListView.setAdapter(folderArrayAdapter);
				// Stores the adapter on the current stack entry so backOneLevel can show it again
				// without rereading the disk.
				mFolderDataStack.peek().adapter = folderArrayAdapter;

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return;
	}

	/**
	 * Shows the parent folder's cached adapter and title and cuts the last segment off mPath;
	 * needs at least two stack entries.
	 */
	private void backOneLevel() {
		// A visible progress bar means a request is still running, so navigation is ignored until
		// it ends.
		if (pb.getVisibility() == View.VISIBLE) {
			return;
		}
		
		mLocalFiles = null;
		mFolderDataStack.pop();
		// Pop and push back gives the parent entry's title and adapter while leaving it on top.
		FolderData fd = mFolderDataStack.pop();
		mListView.setAdapter(fd.adapter);
		tv.setText(fd.title);
		mFolderDataStack.push(fd);
		// Drops the trailing separator, then everything after the last '/'; for example
		// "/dav/A/B/" becomes "/dav/A/B", then "/dav/A/".
		mPath = mPath.substring(0, mPath.length() - 1);
		mPath = mPath.substring(0, mPath.lastIndexOf('/') + 1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		abstractFolderActivityInit();
	}

	
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		FolderArrayAdapter folderArrayAdapter = mFolderDataStack.peek().adapter;
		DirListItem dl = folderArrayAdapter.getItem(position);
		// ".." is checked before the type test because that row is itself a directory.
		if (dl.getName().equals("..")) {
			backOneLevel();
		} else if (dl.getType() == DirListItem.DIRLIST_TYPE_DIR) {
			mLocalFiles = null;
			String dir = dl.getName();
			tv.setText(dir);
			try {
				// URLEncoder writes a space as "+", which is turned into "%20" so that mPath can
				// be decoded again in startRequest; for example "My Photos" adds "My%20Photos/".
				mPath += URLEncoder.encode(dir, "UTF-8").replace("+", "%20") + File.separator;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// The new entry has no adapter yet; startRequest fills it in.
			mFolderDataStack.push(new FolderData(dir, null));
			startRequest(null);
		} else if (dl.getType() == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
			// Only downloaded images open; clicking any other image does nothing.
			if (dl.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) {
				// open the picture viewer activity
				Intent i = new Intent(this, GalleryViewActivity.class);
				i.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_PATH, mPath);
				i.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_FOLODERFROM, "LocalFolder");
				int count = 0, idx = 0;
				ArrayList<String> fl = new ArrayList<String>();
				// Collects the names of the image rows in list order, and idx becomes the clicked
				// row's place among them; for example rows "..", a text file, img1 and img2,
				// clicking position 3, give idx 1.
				for (int index = 0; index < folderArrayAdapter.getCount(); index++) {
					DirListItem tdl = folderArrayAdapter.getItem(index);
					if (tdl.getType() == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
						if (index == position) {
							idx = count;
						}
						fl.add(folderArrayAdapter.getItem(index).getName());
						count++;
					}
				}
				i.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_LIST, fl);
				i.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_INDEX, idx);
				startActivity(i);
			}
		} else if (dl.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE
				|| dl.getType() == DirListItem.DIRLIST_TYPE_VIDEO_FILE) {
			String path = DownloadManager.sharedInstance().getDownloadRoot();
			String name = dl.getName();
			String sysPath = path + mPath + name;
			if (dl.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) {
				String uriStr = "file://" + sysPath;
				Intent i = new Intent(Intent.ACTION_VIEW);
				if (dl.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE) {
					i.setDataAndType(Uri.parse(uriStr), "audio/*");
				} else {
					i.setDataAndType(Uri.parse(uriStr), "video/*");
				}
				// Checks that some app handles the URI and MIME type before starting it; otherwise
				// a toast is shown.
				if (i.resolveActivity(getPackageManager()) != null) {
					startActivity(i);
				} else {
					Toast.makeText(this, R.string.applicationnotfound, Toast.LENGTH_SHORT).show();
				}

			}
		} else {
			// Files that are not downloaded, or are on unmounted storage, only get a "download
			// first" toast.
			if (dl.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED
					&& (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED) || Environment
							.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED_READ_ONLY))) {
				String viewMimeType = null;
				// Types with no case here keep a null MIME type, so clicking them does nothing.
				switch (dl.getType()) {
				case DirListItem.DIRLIST_TYPE_TEXT_FILE:
					viewMimeType = "text/plain";
					break;
				case DirListItem.DIRLIST_TYPE_PDF_FILE:
					viewMimeType = "application/pdf";
					break;
				case DirListItem.DIRLIST_TYPE_WORD_FILE:
					viewMimeType = "application/msword";
					break;
				case DirListItem.DIRLIST_TYPE_EXCEL_FILE:
					viewMimeType = "application/vnd.ms-excel";
					break;
				case DirListItem.DIRLIST_TYPE_POWERPOINT_FILE:
					viewMimeType = "application/vnd.ms-powerpoint";
					break;
				}
				if (viewMimeType != null) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					String dst = mPath;
					String decodedStr = null;
					try {
						// "%20" becomes "+" first, since URLDecoder turns "+" into a space while
						// decoding the rest. The name is raw and is appended after.
						dst = dst.replace("%20", "+");
						decodedStr = URLDecoder.decode(dst, "UTF8") + dl.getName();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					i.setDataAndType(
							Uri.fromFile(new File(DownloadManager.sharedInstance().getDownloadRoot() + decodedStr)),
							viewMimeType);
					startActivity(i);
				}
			} else {
				Toast.makeText(this, R.string.downloadfirst, Toast.LENGTH_SHORT).show();				
			}
		}
	}
	
	/**
	 * Goes up one folder while there is a parent; at the start folder the activity is closed as
	 * usual.
	 */
	@Override
	public void onBackPressed() {
		if (mFolderDataStack.size() > 1) {
			backOneLevel();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The progress bar is hidden at the end whether or not a listing came back.
	 */
	@Override
	public void onRequestResponse(BaseRequest br) {
		Node result = (Node) br.getResult();
		if (result != null) {
			ArrayList<DirListItem> list = WebDAVParser.parseReadDirResult(result, WebDAVParser.WEBDAVPARSER_TYPE_ALL, mPath);
			// An empty parsed listing leaves the current adapter in place.
			if (list.size() > 0) {
				FolderArrayAdapter folderArrayAdapter = new FolderArrayAdapter(this, R.layout.folderlist, mPath, list);
				mListView.setAdapter(folderArrayAdapter);
				mFolderDataStack.peek().adapter = folderArrayAdapter;
				// The list operations compare entries with DirListItem.equals; oldFiles ends up
				// holding the disk entries that the server listing lacks.
				ArrayList<DirListItem> oldFiles = (ArrayList<DirListItem>) mLocalFiles.clone();
				oldFiles.removeAll(list); // the differences are the list of removed files
				Iterator<DirListItem> i = oldFiles.iterator();
				DownloadManager dm = DownloadManager.sharedInstance();
				// After this, mLocalFiles holds only disk entries that the server also lists.
				mLocalFiles.removeAll(oldFiles);
				for (int j = 0; j < list.size(); j++) {
					try {
						// mark files that are still in the download list as outstanding
						if (dm.isInDownloadList(URLDecoder.decode(mPath, "UTF-8") + list.get(j).getName())) {
							list.get(j).setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				// Entries that are also on disk get status 2, overriding status 1 set just above;
				// the others stay listed.
				ArrayList<DirListItem> onDisk = new ArrayList<DirListItem>(list);
				onDisk.retainAll(mLocalFiles);
				Iterator<DirListItem> i2 = onDisk.iterator();
				while (i2.hasNext()) {
					i2.next().setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED);
				}
			}
		}
		pb.setVisibility(View.INVISIBLE);
	}
}
