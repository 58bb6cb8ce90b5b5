/*
 * Browses a remote folder tree one level at a time, keeping a stack of per-level FolderData
 * (adapter, shown rows, parsed rows) in mFolderDataStack. startRequest first lists the local copy
 * under the download root; when there is no active network it shows only that. With a network it
 * sends a ReadDirRequest, and the reply arrives in onRequestResponse. That method parses the
 * listing and sorts it newest first with ".." on top. In list mode it shows one page, with a
 * footer button that appends more rows through loadMoreDate. onItemClick descends, climbs back
 * through backOneLevel, or hands images, media and downloaded documents to other activities, while
 * a two-second Handler timer redraws the top adapter so download progress shows.
 */
package com.raldanix.social;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.ReadDirRequest;
import com.raldanix.social.request.RequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.w3c.dom.Node;

public class FolderActivity extends AbstractFolderActivity implements  RequestListener,AbsListView.OnScrollListener{

  /**
   * Local listing for the current level; null means it must be rebuilt, so every level change
   * resets it before startRequest runs.
   */
  private  ArrayList<DirListItem> mLocalFiles = null;
  /**
   * Time of the last back press at the root, used by the press-twice-to-exit check in
   * onBackPressed.
   */
  private long exitTime = 0;
  private View moreView;//获取更多页面
  private Button bt;//获取更多按钮
  private ProgressBar pg;//进度控件
  private Handler handler;
  private int lastVisibleIndex;
  private ArrayList<DirListItem> nowFilesData;//the file showed
  private ArrayList<DirListItem> realFilesData;//the file we readed
  /**
   * Also the size of each batch that loadMoreDate appends.
   */
  private int listViewMaxitems=50;//max number  will be showed inti
  private FolderArrayAdapter adapter;
  /**
   * Static, so one pending refresh is shared by all instances; a non-null value means a refresh is
   * already queued, which keeps repeated startTimer calls from stacking posts.
   */
  private static Handler updateHandler;
  /** start timer function  */
  public void startTimer() {
    if (updateHandler == null) {
      updateHandler = new Handler();  
      // Fires once; getView calls startTimer again for each row still downloading, so the redraw
      // repeats every two seconds while such a row is drawn.
      updateHandler.postDelayed(refreshData, 2000);
    }
  }
  /** stop timer function  */
  public void stopTimer() {
    if (updateHandler != null) {
      updateHandler.removeCallbacks(refreshData);
      updateHandler = null;
    }
  }
  /** task to update view  */
  private Runnable refreshData = new Runnable() {
    public void run() {
        // A folder whose listing has not come yet has no adapter to refresh.
        if (mFolderDataStack.peek().adapter != null)
          mFolderDataStack.peek().adapter.notifyDataSetChanged();
      // Clearing the handler lets the next startTimer call queue a fresh refresh.
      stopTimer();
    }
  };

  @Override
  public void startRequest(View view) {
    ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // A null active network means offline: only local files are shown and no request is sent.
    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    
    // Runs once per level, since only a level change resets mLocalFiles to null, and only when
    // external storage can be read.
    if(mLocalFiles==null &&
        (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
        || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))){
      mLocalFiles = new ArrayList<DirListItem>();
      try {
        // mPath is kept URL-encoded, so it is decoded before joining the local download root; e.g.
        // /a%20b/ becomes /a b/.
        String path = DownloadManager.sharedInstance().getDownloadRoot() + URLDecoder.decode(mPath, "UTF-8");
        File dir = new File(path);
        File [] files = dir.listFiles();
        // listFiles gives null when there is no local folder, which leaves mLocalFiles empty.
        if(files!=null){
          for(int i=0;i<files.length;i++){
            DirListItem item;
            // Folders get size 0; files get a type that WebDAVParser guesses from the name.
            if (files[i].isDirectory())
              item = new DirListItem(mPath, files[i].getName(), DirListItem.DIRLIST_TYPE_DIR, new Date(files[i].lastModified()), 0);
            else
              item = new DirListItem(mPath, files[i].getName(), WebDAVParser.getFileType(files[i].getName()), new Date(files[i].lastModified()), files[i].length());
            // A file counts as downloading (status 1) when the DownloadManager still lists it,
            // otherwise as downloaded (status 2). The queue is looked up decoded.
            if (DownloadManager.sharedInstance().isInDownloadList(URLDecoder.decode(mPath, "UTF-8") + files[i].getName()))
              item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADING);
            else
              item.setDownloadStatus(DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED);
            mLocalFiles.add(item);
          }
          if(networkInfo == null){
            ArrayList<DirListItem> fs = new ArrayList<DirListItem>();
            // A stack deeper than one means this is not the root, so a ".." row leads back up.
            if (mFolderDataStack.size() >1 ) {
              DirListItem di = new DirListItem(mPath, "..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0);
              fs.add(di);
            }
            fs.addAll(mLocalFiles);
            adapter = new FolderArrayAdapter(this,R.layout.folderlist,mPath, fs);
            if (getType() == TYPE_LIST)
              mListView.setAdapter(adapter);
            else
              mGridView.setAdapter(adapter);
            // Stored on the top level, where onItemClick and refreshData look for the shown rows.
            mFolderDataStack.peek().adapter = adapter;
          }
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

    }

    // A visible progress bar means a request is already running, so no second one starts; clearing
    // the adapter hides stale rows until the reply comes.
    if(networkInfo != null && pb.getVisibility() != View.VISIBLE){
      if (getType() == TYPE_LIST)
        mListView.setAdapter(null);
      else
        mGridView.setAdapter(null);
      ReadDirRequest rdr = new ReadDirRequest(this, mPath);
      pb.setVisibility(View.VISIBLE);
      rdr.execute(); 
    }
  }

  /**
   * Drops the current level and shows the parent's saved adapter, restoring the fields that
   * loadMoreDate and onScroll read; the parent is popped to be read and then pushed back.
   */
  private void backOneLevel() {
    // Ignored while a listing request is running.
    if(pb.getVisibility() != View.VISIBLE){
      mLocalFiles = null;

      mFolderDataStack.pop();
      FolderData old_item = mFolderDataStack.pop();
      // the parent's adapter and rows again, for the footer and for loading more
      adapter = old_item.adapter;
      nowFilesData = old_item.nowFilesData;
      realFilesData = old_item.realFilesData;
      if (getType() == TYPE_LIST)
        mListView.setAdapter(old_item.adapter);
      else
        mGridView.setAdapter(old_item.adapter);
      // The footer stays only while the parent has more rows than one page and not every parsed
      // row plus ".." is shown; the catch covers a level whose lists were never set.
      if(old_item.adapter.getCount()>listViewMaxitems){
        try {
          if(nowFilesData.size()==realFilesData.size()+1){
            mListView.removeFooterView(moreView);
          }
        } catch (NullPointerException e) {  
          e.printStackTrace();  
        }
      }
      else{
        mListView.removeFooterView(moreView);
      }
      tv.setText(old_item.title);
      mFolderDataStack.push(old_item);
      // Drops the trailing separator, then cuts back to the previous one: /docs/photos/ becomes
      // /docs/photos, then /docs/.
      mPath = mPath.substring(0,mPath.length()-1);
      mPath = mPath.substring(0, mPath.lastIndexOf('/') + 1);
    }
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    abstractFolderActivityInit();
    // The load-more footer and scroll handling exist only in list mode; grid mode shows every row
    // at once.
    if (getType() == TYPE_LIST)
    {
      moreView = getLayoutInflater().inflate(R.layout.moredata,null);
      bt = (Button) moreView.findViewById(R.id.bt_load);
      pg = (ProgressBar) moreView.findViewById(R.id.pg);
      handler = new Handler();
      mListView.setOnScrollListener(this);//listen the listview scrolls
      //get more data button click
      bt.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          //show the progress bar and hide the button
          pg.setVisibility(View.VISIBLE);
          bt.setVisibility(View.GONE);
          // After two seconds the next batch is appended to nowFilesData, the list the adapter was
          // built on, so notifyDataSetChanged shows the new rows.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              loadMoreDate();
              bt.setVisibility(View.VISIBLE);
              pg.setVisibility(View.GONE);
              adapter.notifyDataSetChanged();
            }
          }, 2000);
        }
      });
    }
  }


  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id){
    // This local variable hides the field; it is the top level's adapter, the one on screen.
    FolderArrayAdapter adapter = mFolderDataStack.peek().adapter;
    DirListItem item = adapter.getItem(position);
    // ".." rows are typed as folders too, so they must be caught before the folder case.
    if (item.getName().equals("..")) {
      backOneLevel();
    }else if (item.getType() == DirListItem.DIRLIST_TYPE_DIR) {
      // Reset so that startRequest lists the local copy of the new folder.
      mLocalFiles = null;
      String des = item.getName();
      tv.setText(des);
      try {
        // URLEncoder turns spaces into +, which is swapped for %20 to keep a URL path; e.g. "My
        // Docs" becomes My%20Docs/.
        mPath += URLEncoder.encode(des, "UTF-8").replace("+", "%20") + File.separator;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // The new level has no adapter until its listing arrives, which refreshData checks for.
      mFolderDataStack.push(new FolderData(des, null));
      startRequest(null);
    }
    else if (item.getType() == DirListItem.DIRLIST_TYPE_IMAGE_FILE){//show the photo
      Intent intent = new Intent(this, GalleryViewActivity.class);
      intent.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_PATH, mPath);
      intent.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_FOLODERFROM, "OnlineFolder");
      // index counts image rows only; e.g. if rows 0 and 1 are folders and row 3 is tapped, the
      // list holds rows 2 and 3 and index is 1.
      int index = 0;
      ArrayList<String> list = new ArrayList<String>();
      for(int i=0;i<adapter.getCount();i++){
        if(adapter.getItem(i).getType()==DirListItem.DIRLIST_TYPE_IMAGE_FILE)
          {
            if (i == position) index = list.size();
            list.add(adapter.getItem(i).getName());
          }
      }
      intent.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_LIST, list);
      intent.putExtra(GalleryViewActivity.PICTURE_VIEWER_INTENT_INDEX, index);
      startActivity(intent);
    }
    else if (item.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE || item.getType() == DirListItem.DIRLIST_TYPE_VIDEO_FILE) { //video or audio file
      String fileName = item.getName();
      try {
        String playurl = mPath + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        String url;
        NetworkAccess na = NetworkAccess.sharedInstance();
        // The host is the LAN address when its flag is on and it is known, else the UPnP address
        // when that flag is on, the LAN flag off and it is known, else the server; the user name
        // goes URL-encoded into the query.
        if(na.getUselanIPKey()&&na.getLanIP()!=null)
          url= "http://"+na.getLanIP()+playurl+"?login="+Uri.encode(na.getUser());
        else if(na.getUseUpnpKey()&&!na.getUselanIPKey()&&na.getUpnp()!=null)
          url = "http://"+na.getUpnp()+playurl+"?login="+Uri.encode(na.getUser());
        else
          url = "http://"+na.getServer()+playurl+"?login="+Uri.encode(na.getUser());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (item.getType() == DirListItem.DIRLIST_TYPE_AUDIO_FILE)
          intent.setDataAndType(Uri.parse(url), "audio/*");
        else
          intent.setDataAndType(Uri.parse(url), "video/*");

        // resolveActivity is null when no installed app takes the type, so a toast is shown
        // instead of letting startActivity throw.
        if (intent.resolveActivity(getPackageManager()) != null) 
            startActivity(intent);
        else
            Toast.makeText(this, R.string.applicationnotfound, Toast.LENGTH_SHORT).show();

      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    else {
      // Documents open only from the local copy, so the row must be downloaded and storage
      // readable; otherwise the user is told to download first.
      if (item.getDownloadStatus() == DirListItem.DIRLIST_DOWNLOAD_STATUS_DOWNLOADED && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
        || Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY))) {
         String mimetype = null;
         switch (item.getType()) {
         case DirListItem.DIRLIST_TYPE_TEXT_FILE: //text
           mimetype = "text/plain";
           break;
         case DirListItem.DIRLIST_TYPE_PDF_FILE:
           mimetype = "application/pdf";
           break;
         case DirListItem.DIRLIST_TYPE_WORD_FILE:
           mimetype = "application/msword";
           break;
         case DirListItem.DIRLIST_TYPE_EXCEL_FILE:
           mimetype = "application/vnd.ms-excel";
           break;
         case DirListItem.DIRLIST_TYPE_POWERPOINT_FILE:
           mimetype = "application/vnd.ms-powerpoint";
           break;
         default:
           break;
         }
         // Types outside the switch leave mimetype null, and the tap then does nothing.
         if (mimetype != null) {
             Intent newIntent = new Intent(android.content.Intent.ACTION_VIEW);
             String fullpath = mPath;
             File file = null;
             try {
                 // Undoes the %20 encoding of the path; the name is raw and is appended after.
                 fullpath = fullpath.replace("%20", "+");
                 fullpath = URLDecoder.decode(fullpath, "UTF8") + item.getName();
             } catch (UnsupportedEncodingException e) {
                 e.printStackTrace();
             }
             
             // The local copy sits under the download root at the decoded folder path plus the raw
             // name.
             file = new File(DownloadManager.sharedInstance().getDownloadRoot()  + fullpath);
             newIntent.setDataAndType(Uri.fromFile(file),mimetype);
             if (newIntent.resolveActivity(getPackageManager()) != null) 
                 startActivity(newIntent);
             else
                 Toast.makeText(this, R.string.applicationnotfound, Toast.LENGTH_SHORT).show();
         }
       }
      else
        Toast.makeText(this, R.string.downloadfirst, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  public void onBackPressed(){
    // Below the root, back climbs one level; at the root the first press only warns, and a second
    // within two seconds logs out and closes.
    if(mFolderDataStack.size()>1){
      backOneLevel();
    }
    else if (System.currentTimeMillis()-exitTime>2000){
      Toast.makeText(getBaseContext(), R.string.pressagaintoexit, Toast.LENGTH_SHORT).show();
      exitTime = System.currentTimeMillis();
    }
    else {
      NetworkAccess.sharedInstance().logout();
      super.onBackPressed();
    }
  }

  @Override
  public void onRequestResponse(BaseRequest request) {
    Node root = (Node)request.getResult();
    // A null result is taken as a failed or timed-out request.
    if (root != null) {
      nowFilesData = new ArrayList<DirListItem>();
      realFilesData = new ArrayList<DirListItem>();
      if(mFolderDataStack.size()>1){//not the root  dir
        DirListItem di = new DirListItem(mPath, "..", DirListItem.DIRLIST_TYPE_DIR, new Date(), 0);
        nowFilesData.add(di);
      }
      // Parsed rows for the whole folder; nowFilesData holds only those on screen plus "..", and
      // both go on the top level so backOneLevel can restore them.
      realFilesData =  WebDAVParser.parseReadDirResult(root,WebDAVParser.WEBDAVPARSER_TYPE_ALL,mPath);
      mFolderDataStack.peek().nowFilesData = nowFilesData;
      mFolderDataStack.peek().realFilesData = realFilesData;
      if (getType() == TYPE_LIST) {
        // Takes at most the first listViewMaxitems parsed rows, in parsed order and before
        // sorting; the rest wait for loadMoreDate.
        for(int i=0;i <listViewMaxitems;i++){
          if(i < realFilesData.size())
            nowFilesData.add(realFilesData.get(i));
        }
        if(nowFilesData.size()>0){

          adapter = new FolderArrayAdapter(this,R.layout.folderlist,mPath,nowFilesData);
          // The footer is added only when parsed rows exceed the first page.
          if(realFilesData.size()>listViewMaxitems)
          {
            try {
              mListView.addFooterView(moreView);  
            } catch (NullPointerException e) {  
            }
          }
          // Sorts newest first with ".." on top; e.g. times t1 < t2 < t3 show as t3, t2, t1. The
          // sort reorders nowFilesData itself, and rows added later by loadMoreDate keep parsed
          // order.
          adapter.sort(new Comparator<DirListItem>(){
            @Override
            public int compare(DirListItem lhs, DirListItem rhs) {
              int ret = lhs.getDate().compareTo(rhs.getDate());
              ret *= -1;
              if (lhs.getName().equals("..")) ret = -1;
              if (rhs.getName().equals("..")) ret = 1;
              return ret;
            }});
          mListView.setAdapter(adapter);
          mFolderDataStack.peek().adapter = adapter;
        }
      }
      else {
        // Grid mode shows all parsed rows at once, with no footer.
        nowFilesData.addAll(realFilesData);
        if(nowFilesData.size()>0){
          adapter = new FolderArrayAdapter(this,R.layout.folderlist,mPath,nowFilesData);
          adapter.sort(new Comparator<DirListItem>(){
            @Override
            public int compare(DirListItem lhs, DirListItem rhs) {
              int ret = lhs.getDate().compareTo(rhs.getDate());
              ret *= -1;
              if (lhs.getName().equals("..")) ret = -1;
              if (rhs.getName().equals("..")) ret = 1;
              return ret;
            }});
          mGridView.setAdapter(adapter);
          mFolderDataStack.peek().adapter = adapter;
        }
      }
    }
    else
    {
      Toast.makeText(this, R.string.timeOut, Toast.LENGTH_LONG).show();
    }
    // Hidden whatever the outcome, which lets startRequest and backOneLevel run again.
    pb.setVisibility(View.INVISIBLE);
  }
  /**
   * count includes "..", so count-1 is the index of the next unshown parsed row. For example, with
   * count 51 it appends rows 50 to 99, or up to the end when fewer remain. At the root there is no
   * "..", so count is taken one higher.
   */
  private void loadMoreDate() {
    int count = adapter.getCount();
    if (mFolderDataStack.size() <= 1) count++;
    // Picks a full batch or the remainder; e.g. with 120 parsed rows and count 101, 151 < 121
    // fails, so rows 100 to 119 are added.
    if( listViewMaxitems + count<realFilesData.size()+1)
    {
      for(int i = count-1;i < listViewMaxitems + count-1;i++){
        nowFilesData.add(realFilesData.get(i));
      }
    }
    else {
      for(int i = count-1 ;i < realFilesData.size();i++){
        nowFilesData.add(realFilesData.get(i));
      }
    }
  }
  @Override
  public void onScroll(AbsListView view, int firstVisibleItem,  
      int visibleItemCount, int totalItemCount) { 
    // Index of the last row on screen.
    lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    // The footer goes away when the list holds at most listViewMaxitems rows, or when every parsed
    // row plus ".." is shown; the catch covers lists not yet set.
    if(totalItemCount>listViewMaxitems){
      try {
        if(nowFilesData.size()==realFilesData.size()+1){
          mListView.removeFooterView(moreView);
        }
      } catch (NullPointerException e) {  
      }
    }
    else{
      mListView.removeFooterView(moreView);
    }
  }  
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) { 
    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE   
        && lastVisibleIndex == adapter.getCount()){   

    }
  }  
}
