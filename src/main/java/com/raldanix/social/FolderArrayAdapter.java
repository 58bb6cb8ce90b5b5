/*
 * Renders DirListItem rows for the folder screens as grid cells or list rows, choosing an icon or
 * thumbnail by type and showing download state. List rows carry a button whose click, handled by
 * DownloadActionListener, starts, cancels or deletes a download through DownloadManager, sets the
 * item's new status and redraws. Rows still downloading ask FolderActivity to start its refresh
 * timer, so their progress bars update. mPath, the encoded folder path, is joined with each
 * encoded name to form the path DownloadManager is given.
 */
package com.raldanix.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldanix.social.request.CheckDeviceRequest;
import com.raldanix.social.request.GenHashResult2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class FolderArrayAdapter extends ArrayAdapter<DirListItem> {
  /**
   * Holds the row drawn last by getView.
   */
  public DirListItem item = null;
  private AbstractFolderActivity activity=null;
  private String mPath;
  public FolderArrayAdapter(Context context, int textViewResourceId,String path,ArrayList<DirListItem> objects) {
    super(context, textViewResourceId, objects);
    // activity stays null for other contexts, and getView then uses the list layout.
    if (context instanceof AbstractFolderActivity)
      activity = (AbstractFolderActivity)context;
    mPath = path;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageView imageButton;
    if(activity != null && activity.getType() == AbstractFolderActivity.TYPE_GRID) {
      // A recycled view is reused only if it has this layout's image view, since it may come from
      // the other layout.
      if (convertView == null || convertView.findViewById(R.id.ImageGridItemImage) == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.imagegriditem, null);
      }
      imageButton = (ImageView)convertView.findViewById(R.id.ImageGridItemImage);
    }
    else {
      if (convertView == null || convertView.findViewById(R.id.ImageListItemImage) == null) {
        LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = vi.inflate(R.layout.imagelistitem, null);
      }
      imageButton = (ImageView)convertView.findViewById(R.id.ImageListItemImage);
    }

    item = getItem(position);
    String name = item.getName();
    TextView tv = (TextView) convertView.findViewById(R.id.ImageListItemText);
    tv.setText(name);
    ProgressBar pb = (ProgressBar) convertView.findViewById(R.id.progress);

    int type = item.getType();
    if (type == DirListItem.DIRLIST_TYPE_DIR)
      imageButton.setImageResource(R.drawable.folder);
    else if (type == DirListItem.DIRLIST_TYPE_IMAGE_FILE) {
      Bitmap bitmap = item.getThumbnail();
      if (bitmap != null) imageButton.setImageBitmap(bitmap);
      else {
        // The placeholder shows until the thumbnail is loaded for this folder path.
        imageButton.setImageResource(R.drawable.photos);
        item.loadThumbnail(mPath,this);
      }
    }
    else if (type == DirListItem.DIRLIST_TYPE_VIDEO_FILE)
      imageButton.setImageResource(R.drawable.video);
    else if (type == DirListItem.DIRLIST_TYPE_AUDIO_FILE)
      imageButton.setImageResource(R.drawable.audio);
    else
      imageButton.setImageResource(R.drawable.text);

    // Grid cells have no button. A folder offers only the delete of its local copy.
    ImageButton button = (ImageButton) convertView.findViewById(R.id.ImageListItemButton);
    if (button != null) {
      int status = item.getDownloadStatus();
      if (name.equals("..") || (type == DirListItem.DIRLIST_TYPE_DIR && status != DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED))
        button.setVisibility(View.GONE);
      else {
        button.setVisibility(View.VISIBLE);
        // The icon follows the status: not downloaded offers download, downloading offers cancel,
        // downloaded offers remove.
        button.setImageResource(status == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED ? R.drawable.download_new : status == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING ? R.drawable.cancel : R.drawable.remove);
        // Not focusable, so the row itself still gets item clicks.
        button.setFocusable(false);
        button.setOnClickListener(new DownloadActionListener(item, this, parent));
      }
    }

    if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) {
      if (pb != null) pb.setVisibility(View.INVISIBLE);
    }
    else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING) {
      // Only FolderActivity has the refresh timer; each redraw of a downloading row arms it again,
      // so the bar keeps updating until the status changes.
      if (parent.getContext() instanceof FolderActivity){
        FolderActivity activity = (FolderActivity)parent.getContext();
        activity.startTimer();
        if (pb != null) {
          try {
            pb.setVisibility(View.VISIBLE);
            pb.setProgress(item.getDownloadProgress());
          } catch(Exception e) {}
        }
      }
    }
    else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED) {
      if (parent.getContext() instanceof FolderActivity) {
        if (pb != null) pb.setVisibility(View.INVISIBLE);
      }
      else if (parent.getContext() instanceof FolderManageListActivity) {
        if (pb != null) pb.setVisibility(View.INVISIBLE);
      }    
    }
    return convertView;
  }

  private class DownloadActionListener implements View.OnClickListener {
    private DirListItem item;
    private FolderArrayAdapter adapter;
    private ViewGroup parent;
    private DownloadActionListener(DirListItem item, FolderArrayAdapter adapter, ViewGroup parent) {
      this.item = item;
      this.adapter = adapter;
      this.parent = parent;
    }
    @Override
    public void onClick(View v) {
      try {
        // Same path form as when the download started: encoded folder plus the name encoded with
        // %20 for spaces; it is decoded again for the local file.
        String path = mPath + URLEncoder.encode(item.getName(), "UTF-8").replace("+", "%20");
        DownloadManager dm = DownloadManager.sharedInstance();
        if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED) { //deleting downloaded file
          File file = new File(dm.getDownloadRoot() + URLDecoder.decode(path, "UTF-8"));
          if (item.getType() == DirListItem.DIRLIST_TYPE_DIR)
            DeleteRecursive(file);
          else
            file.delete();
          ((ImageButton)v).setImageResource(R.drawable.download_new);
          item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED);
          // Local folder screens list only local files, so the row is dropped there.
          if (parent.getContext() instanceof LocalFolderActivity) {
            LocalFolderActivity activit = (LocalFolderActivity)parent.getContext();
            activit.removeItem(item);
          }
        }
        else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING) { //canceling downloading file
          dm.cancelDownload(path);
          // The partly written local file is removed after the download is cancelled.
          File file = new File(dm.getDownloadRoot() + URLDecoder.decode(path, "UTF-8"));
          file.delete();
          ((ImageButton)v).setImageResource(R.drawable.download_new);
          item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED);
        }
        else if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_NOT_DOWNLOADED) { //downloading
          ((ImageButton)v).setImageResource(R.drawable.cancel);
          // Status changes before the download starts, so the redraw shows the cancel state at
          // once.
          item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING);
          adapter.notifyDataSetChanged();
          dm.download(path);
        }
        adapter.notifyDataSetChanged();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    /**
     * Deletes children depth-first and then the folder itself; a plain file passed in is left
     * untouched.
     */
    void DeleteRecursive(File file)
    {
      if (!file.isDirectory()) return;
      String [] children = file.list();
      for (int i = 0; i < children.length; i++) {
        File f = new File(file, children[i]);
        if (f.isDirectory())
          DeleteRecursive(f);
        else
          f.delete();
      }
      file.delete();
    }
  }

  /**
   * Prefers the LAN address when reachable, then UPnP or LAN by their flags when neither the
   * CheckDeviceRequest nor the GenHashResult2 flag is set, else the server.
   */
  private String realServerIP() {
    NetworkAccess na = NetworkAccess.sharedInstance();
    if (na.isIPAccessible()) return na.getLanIP();
    if (na.getUseUpnpKey()&&!na.getUselanIPKey()&&!CheckDeviceRequest.CheckDeviceRequestKey&&!GenHashResult2.GenHashResult2Key) return na.getUpnp();
    if (na.getUselanIPKey()&&!CheckDeviceRequest.CheckDeviceRequestKey&&!GenHashResult2.GenHashResult2Key) return na.getLanIP();
    return na.getServer();
  }
}
