/*
 * Browses a WebDAV-style folder tree one level at a time, starting at /dav/, so the user can pick
 * a folder or create one inside it. Each level is a FolderData entry on mFolderDataStack. Its
 * adapter is filled when that level's ReadDirRequest answers in onRequestResponse. Clicking a
 * directory pushes a level and lengthens mPath, and going back pops it and shortens mPath. The
 * progress bar's visibility serves as a busy flag: no listing starts and no back step runs while
 * it shows.
 */
package com.raldanix.social;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.CreateDirectoryRequest;
import com.raldanix.social.request.ReadDirRequest;
import com.raldanix.social.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import org.w3c.dom.Node;

public class FolderManageListActivity extends ListActivity
implements RequestListener {

	private TextView tv;
	private Button back;
	private ProgressBar pb;
	/**
	 * Path of the level on screen, always ending in a separator; each segment is URL-encoded with
	 * spaces as %20.
	 */
	private String mPath;
	/**
	 * One entry per level from the root down; the top is the level shown, and its adapter stays
	 * null until a non-empty listing arrives.
	 */
	private Stack<FolderData> mFolderDataStack;
	private String mType;
	private	EditText et;
	
	private class FolderData {
		private String title;
		private FolderArrayAdapter adapter;
		
		private FolderData(String title, FolderArrayAdapter adapter) {
			this.title = title;
			this.adapter = adapter;
		}
	}
	
	public void startRequest(View target) {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        
        // Clears the list first so the previous level's items cannot be clicked while the new
        // listing loads, or when no network lets it load.
        this.setListAdapter(null);
        // Skips the request when there is no active network or a request is already running.
        if (ni != null && pb.getVisibility()!=View.VISIBLE)
		{
        	ReadDirRequest rdr = new ReadDirRequest(this,mPath);
        	pb.setVisibility(View.VISIBLE);
			rdr.execute();
		}
	}
	
	/**
	 * Pops the current level, then the parent to read its title and adapter, and pushes the parent
	 * back as the new top. Example: stack [root, Photos] becomes [root], the back button hides,
	 * and /dav/Photos/ becomes /dav/Photos, then /dav/ (last '/' at index 4, kept by the +1).
	 */
	private void backOneLevel() {
		if (pb.getVisibility()!=View.VISIBLE) {
			mFolderDataStack.pop();
			FolderData folderData = mFolderDataStack.pop();
			this.setListAdapter(folderData.adapter);
   			tv.setText(folderData.title);
   			if (mFolderDataStack.size() == 0) {
   				back.setVisibility(View.INVISIBLE);
   			}
   			else {
   				back.setText(mFolderDataStack.peek().title);
   			}
			mFolderDataStack.push(folderData);
			// drop the trailing separator, then the last path segment
   			mPath = mPath.substring(0,mPath.length()-1);
   			mPath = mPath.substring(0,mPath.lastIndexOf('/')+1);
		}
	}
	
	private void select() {
		// Saves the chosen path under the key passed in the "type" extra.
		UserDefault.sharedInstance().putString(mType, mPath, true);
		FolderManageListActivity.this.finish();
	}
	private void createFolder(String name) {
		if (name.length()>0) {
			pb.setVisibility(View.VISIBLE);
			try {
			// URLEncoder turns a space into '+', so the replace yields %20: "New folder" becomes
			// New%20folder under mPath. Empty names are ignored.
			CreateDirectoryRequest req = new CreateDirectoryRequest(mPath+URLEncoder.encode(name,"UTF-8").replace("+", "%20"),this);
			req.execute();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {	
		// The id is ignored. et is reassigned each time a dialog is built, so the OK handler reads
		// the field that was set most recently.
		View textEntryView = LayoutInflater.from(this).inflate(R.layout.inputname,null);
		et = (EditText)textEntryView.findViewById(R.id.inputnameedittext);
		return new AlertDialog.Builder(this)
		.setTitle(R.string.inputfoldername)
		.setView(textEntryView)
		.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					createFolder(et.getText().toString());
				}
		} )
		.setNegativeButton(R.string.cancel, null)
		.create();
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFolderDataStack = new Stack<FolderData> ();
        setContentView(R.layout.foldermanagelist);
        Intent i = getIntent();
        tv = (TextView)findViewById(R.id.foldermanagetitle);
        String title = this.getResources().getString(i.getIntExtra("titleid", R.string.uploadlocation));
		tv.setText(title);
		mFolderDataStack.push(new FolderData(title,null));
		pb = (ProgressBar)findViewById(R.id.foldermanageprogress);
        back = (Button)findViewById(R.id.foldermanageback);
        back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backOneLevel();
			}
        });
        Button b = (Button)findViewById(R.id.foldermanageselect);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				select();
			}
        });
        b = (Button)findViewById(R.id.foldermanagenew);
        b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(0);
			}
        });
        mPath = "/dav/";
        mType = i.getStringExtra("type");
        startRequest(null);
    }
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		FolderArrayAdapter adapter = mFolderDataStack.peek().adapter;
		DirListItem item = adapter.getItem(position);
		// Only directories descend. The new level is pushed before the request, so
		// onRequestResponse stores the adapter on it.
		if (item.getType()==DirListItem.DIRLIST_TYPE_DIR) {
			back.setText(mFolderDataStack.peek().title);
			if (back.getVisibility()==View.INVISIBLE) {
				back.setVisibility(View.VISIBLE);
			}
			String title = item.getName();
			tv.setText(title);
			try {
				mPath = mPath + URLEncoder.encode(title,"UTF-8").replace("+", "%20") + File.separator;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			mFolderDataStack.push(new FolderData(title,null));
			startRequest(null);
		}
	}
	@Override
	public void onBackPressed() {
		if (mFolderDataStack.size()>1) {
			backOneLevel();
		}
		else {
			super.onBackPressed();
		}
	}
	public void onRequestResponse(BaseRequest request) {
		if (request instanceof ReadDirRequest) {
			Node response = (Node)request.getResult();
			if (response != null) {
	    		// An empty listing or a null response leaves the list cleared and the level's
	    		// adapter null. The bar is hidden in every case, so the next request can run.
	    		ArrayList<DirListItem> list = WebDAVParser.parseReadDirResult(response,WebDAVParser.WEBDAVPARSER_TYPE_DIR,mPath);
	    		if (list.size() > 0) {
	    			FolderArrayAdapter adapter = new FolderArrayAdapter(this, R.layout.foldermanagelist,mPath,list);
	    			setListAdapter(adapter);
	    			mFolderDataStack.peek().adapter = adapter;
	    		}
			}
			pb.setVisibility(View.INVISIBLE);	
		}
		else if (request instanceof CreateDirectoryRequest) {
			
			// Hidden before startRequest, which refuses to run while it is visible; on success the
			// current level is re-read so the new folder shows.
			pb.setVisibility(View.INVISIBLE);
			if (request.isStatusOK()) {
				startRequest(null);
			}
		}
		
	}
}
