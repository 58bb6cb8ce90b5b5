/*
 * Lists the files waiting in the upload manager's directory, one row per file. The user can delete
 * an entry or, for jpg files, save it to the gallery. While alive, the activity registers with the
 * upload manager so the manager can push progress and completion into the rows through
 * updateProgress and uploadComplete; onDestroy unregisters it. Rows are matched by file name only,
 * since UploadListItem equality compares names.
 */
package com.raldanix.social;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class UploadListActivity extends ListActivity {
	private ArrayList<UploadListItem> list;
	private int selectedPos = -1;
	
	/**
	 * Cancelling may stop the file that was uploading; if the manager then reports no current
	 * upload, run is called on it.
	 */
	private void cancelUpload(String item) {
		UploadManager um = UploadManager.sharedInstance();
		um.cancelUpload(item);
		if (um.getCurrentUpload() == null)
			um.run();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.titlelist);
        
        ((TextView)findViewById(R.id.ListTitle)).setText(R.string.uploadmanager);
        
        File uploadDir = new File(UploadManager.sharedInstance().getUploadManagerDir());
	    File[] uploadFiles = uploadDir.listFiles();
	    // With an empty directory no list or adapter is made, so list stays null and the callbacks
	    // below check for that.
	    if (uploadFiles.length > 0) {
	    	list = new ArrayList<UploadListItem>(uploadFiles.length);
	    	for (int i = 0; i < uploadFiles.length; i++)
	    		list.add(new UploadListItem(uploadFiles[i].getName()));
	    	UploadListArrayAdapter adapter = new UploadListArrayAdapter(this, R.layout.uploadlistitem, list);
			setListAdapter(adapter);
	    }
	    
	    UploadManager.sharedInstance().setList(this);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		AlertDialog diag = new AlertDialog.Builder(this).create();
		Resources res = getResources();
		// Kept in a field because the dialog buttons act on it later, after this method returns;
		// each button handler resets it to -1 when it is done.
		selectedPos = position;
		diag.setMessage(res.getString(R.string.options));
		diag.setButton(DialogInterface.BUTTON_POSITIVE, res.getString(R.string.delete), new DialogInterface
				.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UploadListItem item = list.remove(selectedPos);
				cancelUpload(item.getName());
				UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
				selectedPos = -1;
			}
		});
		
		// Save to gallery is offered only for names ending in jpg.
		if (list.get(position).getName().endsWith("jpg")) {
			diag.setButton(DialogInterface.BUTTON_NEUTRAL, res.getString(R.string.savetogallery), 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					UploadListItem item = list.get(selectedPos);
					try {
						File file = new File(UploadManager.sharedInstance()
								.getUploadManagerDir(), item.getName());
						// The file is copied into the media store before its upload is cancelled
						// and its row removed. If the file is missing, the exception leaves both
						// the row and the upload in place.
						MediaStore.Images.Media.insertImage(getContentResolver(),
								file.getPath(), file.getName(), null);
						cancelUpload(item.getName());
						list.remove(selectedPos);
						UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
						adapter.notifyDataSetChanged();
						selectedPos = -1;						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}
		
		diag.setButton(DialogInterface.BUTTON_NEGATIVE, res.getString(R.string.cancel), new DialogInterface
				.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		diag.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UploadManager.sharedInstance().setList(null);
	}

	public void updateProgress(String name, long progress) {
		// Items are compared by name only, so a new item with the same name finds the listed one.
		// A file that is not listed, or a list never made (nothing was queued), shows nothing.
		if (list == null || !list.contains(new UploadListItem(name)))
			return;
		UploadListItem item = list.get(list.indexOf(new UploadListItem(name)));
		item.setProgress(progress);
		UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}
	
	public void uploadComplete(String completedItem) {
		// Only the last path segment is taken and URL-decoded, so a path ending in My%20Photo.jpg
		// removes the row named My Photo.jpg.
		String items[] = completedItem.split("/");
		String item = URLDecoder.decode(items[items.length - 1]);
		Log.i("TAG~~!!!UploadListActivity", "uploadComplete~~!!!");
		if(list != null){
			list.remove(new UploadListItem(item));
		}
		
		UploadListArrayAdapter adapter = (UploadListArrayAdapter) getListAdapter();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
    public void onAttachedToWindow() {
        // keyguard window type, so the Home key reaches onKeyDown; Android 4.0 and later refuse
        // a window type changed after the window is added
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            this.getWindow().setType(2004);
        super.onAttachedToWindow();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home finishes the list with KEYCODE_HOME as the result code, and the key is still passed
		// on to the superclass.
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			setResult(KeyEvent.KEYCODE_HOME);
			finish();
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
