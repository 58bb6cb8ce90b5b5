/*
 * Binds each UploadListItem to a row showing a thumbnail or type icon, the upload progress, the
 * file name and a play or pause button. The button asks the upload manager to stop the item if it
 * is the one uploading, or to start it otherwise. Thumbnails load on a thread the item owns, which
 * messages this adapter's handler so the list redraws once the image is ready.
 */
package com.raldanix.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class UploadListArrayAdapter extends ArrayAdapter<UploadListItem> {
	/**
	 * Tied to the thread that creates the adapter, the main thread here, so a thumbnail thread's
	 * empty message makes notifyDataSetChanged run there rather than on the thumbnail thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			notifyDataSetChanged();
		}
	};
	
	private class ButtonClickListener implements View.OnClickListener {
		private int position;
		
		private ButtonClickListener(int position) {
			this.position = position;
		}
		
		public void onClick(View v) {
			UploadManager um = UploadManager.sharedInstance();
			UploadListItem item = getItem(position);
			// Compared by name with the manager's current upload: tapping the uploading file
			// pauses it, and tapping any other file starts it.
			String currentItem = um.getCurrentUpload();
			if (currentItem != null && currentItem.equals(item.getName()))
				um.stopCurrentUpload();
			else
				um.startUpload(item.getName());
			notifyDataSetChanged();
		}
	}
	
	public UploadListArrayAdapter(Context context, int textViewResourceId,
			List<UploadListItem> objects) {
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(
            		Context.LAYOUT_INFLATER_SERVICE);
            // Rows are recycled, so progress, name, button and listener are set again on every
            // call.
            v = vi.inflate(R.layout.uploadlistitem, null);
        }
        UploadListItem item = getItem(position);
        String name = item.getName();
        ImageView imageView = (ImageView)v.findViewById(R.id.UploadListItemImage);
        Bitmap thumbnail = item.getThumbnail();
        if (thumbnail != null)
        	imageView.setImageBitmap(thumbnail);
        else {
        	// The extension picks the placeholder: .jpg shows a photo icon and starts loading the
        	// real thumbnail, .3gp shows video, .3gpp shows audio.
        	String ext = name.substring(name.lastIndexOf('.'));
        	if (ext.equals(".jpg")) {
        		imageView.setImageResource(R.drawable.photos);
        		item.loadThumbnail(handler);
        	} else if (ext.equals(".3gp"))
        		imageView.setImageResource(R.drawable.video);
        	else if (ext.equals(".3gpp"))
        		imageView.setImageResource(R.drawable.audio);
        }
        
        ProgressBar progBar = (ProgressBar)v.findViewById(R.id.UploadListItemBar);
        progBar.setProgress((int)item.getProgress());
        TextView textView = (TextView)v.findViewById(R.id.UploadListItemText);
        textView.setText(name);
        ImageButton button =
        	(ImageButton)v.findViewById(R.id.UploadListItemButton);
        if (item.isUploading())
        	button.setImageResource(R.drawable.pause);
        else
        	button.setImageResource(R.drawable.play);
        // Left unfocusable so the row itself still gets list item clicks.
        button.setFocusable(false);
        // A new listener on each bind, because a recycled row may now show a different position.
        button.setOnClickListener(new ButtonClickListener(position));
        
		return v;
	}
}
