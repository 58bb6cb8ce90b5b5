package com.raldanix.social;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the applications list, each an icon and a text in the given row layout.
 */
public class ApplicationsArrayAdapter extends ArrayAdapter<ApplicationsListItem> {
	private int resource;

	public ApplicationsArrayAdapter(Context context, int resource, ApplicationsListItem[] objects) {
		super(context, resource, objects);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(resource, null);
		}
		ApplicationsListItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.ImageListItemImage)).setImageResource(item.getIconId());
		((TextView) convertView.findViewById(R.id.ImageListItemText)).setText(item.getTextId());
		return convertView;
	}
}
