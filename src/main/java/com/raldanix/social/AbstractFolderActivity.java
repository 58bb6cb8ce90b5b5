/*
 * Base activity for a folder browser that shows one level of items in either a list or a grid and
 * leaves loading to the subclass's startRequest. A subclass must call abstractFolderActivityInit,
 * which sets up the navigation stack, layout and view type, reads the "title" and "path" extras,
 * pushes the root FolderData and makes the first request. mFolderDataStack holds one FolderData
 * per level, with its title and adapter. The options dialog either reloads the current level or
 * opens a single-choice dialog that switches between list and grid and then reloads.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Stack;

public abstract class AbstractFolderActivity extends Activity implements
		AdapterView.OnItemClickListener {

	/**
	 * These values are also the item indexes of R.array.menutype: type is passed as the checked
	 * item, and the tapped index goes straight to setType.
	 */
	public static final int TYPE_LIST = 0;
	public static final int TYPE_GRID = 1;

	protected GridView mGridView;
	protected ListView mListView;

	protected ProgressBar pb;

	protected TextView tv;
	protected String mPath; // remotePath
	protected Stack<FolderData> mFolderDataStack;
	protected Button edit;

	/**
	 * Starts as list; it is also the checked item when the view-type dialog is first built.
	 */
	protected int type = TYPE_LIST;

	protected class FolderData {
		protected String title;
		protected FolderArrayAdapter adapter;
		// FolderActivity's rows of this level: those shown, and all that were read
		protected ArrayList<DirListItem> nowFilesData, realFilesData;

		protected FolderData(String title, FolderArrayAdapter adapter) {
			this.title = title;
			this.adapter = adapter;
		}
	}

	public abstract void startRequest(View view);

	public int getType() {
		return type;
	}

	public void showOptions(View view) {
		showDialog(DIALOG_OPTIONS);
	}

	/**
	 * Ids for showDialog; the Activity builds each dialog once through onCreateDialog and then
	 * reuses it.
	 */
	private static final int DIALOG_OPTIONS = 0;
	private static final int DIALOG_MENU_TYPE = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Resources r = getResources();
		switch (id) {
		case DIALOG_OPTIONS:
			builder.setTitle(r.getString(R.string.options));
			builder.setItems(R.array.folderlistoptions,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								startRequest(null);
								break;
							case 1:
								showDialog(DIALOG_MENU_TYPE);
								break;
							}
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_MENU_TYPE:
			builder.setTitle(r.getString(R.string.menutype));
			builder.setSingleChoiceItems(R.array.menutype, type,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picking the type already shown only closes the dialog; any other
							// choice swaps the view and reloads into it.
							if (type != which) {
								setType(which);
								startRequest(null);
							}
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	protected void abstractFolderActivityInit() {

		mFolderDataStack = new Stack<FolderData>();

		setContentView(R.layout.folderlist);
		// Must run after setContentView, because it looks up views, and before startRequest, so
		// the subclass fills the view that is visible.
		setType(TYPE_LIST); // must first.
		Intent i = getIntent();
		tv = (TextView) findViewById(R.id.folderlisttitle);
		final String title = i.getStringExtra("title");
		tv.setText(title);

		// The root level starts with no adapter; the subclass supplies one when it loads data.
		mFolderDataStack.push(new FolderData(title, null));

		pb = (ProgressBar) findViewById(R.id.folderlistprogress);
		edit = (Button) findViewById(R.id.folderlistedit);
		edit.setVisibility(View.GONE);
		mPath = i.getStringExtra("path");
		startRequest(null);
	}

	/**
	 * Any value other than TYPE_LIST is treated as grid. The chosen view is made visible and gets
	 * this activity as its click listener, and the other is hidden.
	 */
	private void setType(int aType) {
		type = aType;
		if (type == TYPE_LIST) {
			mListView = (ListView) findViewById(R.id.folderlistview);
			findViewById(R.id.foldergridview).setVisibility(View.GONE);
			mListView.setOnItemClickListener(this);
			mListView.setVisibility(View.VISIBLE);
		} else {
			mGridView = (GridView) findViewById(R.id.foldergridview);
			findViewById(R.id.folderlistview).setVisibility(View.GONE);
			mGridView.setOnItemClickListener(this);
			mGridView.setVisibility(View.VISIBLE);
		}
	}

}
