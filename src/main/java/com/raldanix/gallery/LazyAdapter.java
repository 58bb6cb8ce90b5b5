package com.raldanix.gallery;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.raldanix.social.R;

/**
 * The gallery's pictures, each loaded in the background from its URL or local path.
 */
public class LazyAdapter extends BaseAdapter {
	private Activity activity;
	private String[] data;
	public ImageLoader imageLoader;

	public LazyAdapter(Activity a, String[] d) {
		activity = a;
		data = d;
		imageLoader = new ImageLoader(activity);
	}

	public int getCount() {
		return data.length;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (vi == null)
			vi = LayoutInflater.from(activity).inflate(R.layout.photoitem, null);
		imageLoader.displayImage(data[position], (ImageView) vi.findViewById(R.id.image_box));
		return vi;
	}
}
