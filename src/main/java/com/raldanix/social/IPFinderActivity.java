/*
 * Finds HTTP services on the local network over mDNS and lets the user pick one, handing its
 * address back to the calling activity as a result. onCreate and the Rescan menu item each start a
 * FindIpAsync task. The task shows a spinner, takes one snapshot of the _http._tcp.local.
 * services, and keeps those whose first address answers a POST to /nas/get/register with 200. Kept
 * entries gather in the task's own list and are copied into the adapter in onPostExecute, so the
 * rows appear all at once when a scan ends.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class IPFinderActivity extends ListActivity {
	

	private ArrayAdapter<NAS> adapter;
	private FindIpAsync findIpAsync;
	/**
	 * Key under which the chosen address is returned; IPFinderActivityFix uses the same key
	 * string.
	 */
	public final static String EXTRA_SERVER_IP = "com.raldanix.isharing.EXTRA_SERVER_IP";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.titlelist);

        TextView title = (TextView) findViewById(R.id.ListTitle);
        title.setText(R.string.ipfinder);

        adapter = new ArrayAdapter<NAS>(this, R.layout.listitem, R.id.ListItemText);
        setListAdapter(adapter);
        Log.i("Find IP","onCreate");
        findIpAsync = new FindIpAsync(this);
        findIpAsync.execute();
    }

    public boolean onPrepareOptionsMenu(Menu menu){
    		menu.clear();
    		Resources r = getResources();
    		final MenuItem mrescan = menu.add(r.getString(R.string.rescan));
		    // This label overrides the string resource, and onOptionsItemSelected matches on this
		    // exact literal, so the two must change together.
		    mrescan.setTitle("Rescan");
		    mrescan.setIcon(r.getDrawable(R.drawable.ic_menu_refresh));
		return super.onPrepareOptionsMenu(menu);
	}
	
     public boolean onOptionsItemSelected(MenuItem item) {
		final String title;
		final Resources r = getResources();
		
		title = item.getTitle().toString();


		if(title.equals("Rescan")){
		    	adapter.clear();
		    	findIpAsync = new FindIpAsync(this);
        			findIpAsync.execute();
		}

		return super.onOptionsItemSelected(item);
	}

    protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		Intent i = new Intent();
		i.putExtra(EXTRA_SERVER_IP, adapter.getItem(position).ip);
		setResult(Activity.RESULT_OK, i);
		IPFinderActivity.this.finish();

	}
    public void onBackPressed() {
		// A task cancelled here never reaches onPostExecute, so nothing it found is added to the
		// list.
		if( findIpAsync != null && findIpAsync.getStatus() != AsyncTask.Status.FINISHED ){
			findIpAsync.cancel(true);
		}
		super.onBackPressed();
	}

	public void onDestroy() {
		if( findIpAsync != null && findIpAsync.getStatus() != AsyncTask.Status.FINISHED ){
			// a cancelled task skips onPostExecute, which would close its dialog
			findIpAsync.mDialog.dismiss();
			findIpAsync.cancel(true);
		}
		super.onDestroy();
	}

    private class FindIpAsync extends AsyncTask<Void, Void, Void> {
	  	/**
	  	 * onPreExecute makes it non-cancelable, so the onBackPressed override below is what lets
	  	 * back close it; that override also cancels the activity's current task.
	  	 */
	  	private ProgressDialog mDialog;
	  	private ArrayList<NAS> list = new ArrayList<NAS>();

	  	public FindIpAsync (Context context){
		  	mDialog = new ProgressDialog(context){
					public void onBackPressed(){
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						if( findIpAsync != null && findIpAsync.getStatus() != AsyncTask.Status.FINISHED ){
							findIpAsync.cancel(true);
						}
						super.onBackPressed();
					}
			};
	  	}
	 	@Override
        protected void onPreExecute() {
        	mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDialog.setMessage("please wait");
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
           	return;
        }

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Create a JmDNS instance
				JmDNS jmdns = JmDNS.create();			
			
				// One snapshot of the services answering this type; services that appear later are
				// not seen until a rescan.
				ServiceInfo[] si = jmdns.list( "_http._tcp.local.");
				// the answers are kept in si; the instance and its socket and threads go
				jmdns.close();
				
				for( int i = 0; i < si.length; i++ ){
					String[] ip = si[i].getHostAddresses();
					// a service with no resolved address cannot be reached
					if (ip.length == 0)
						continue;
					NAS nas = new NAS();
					nas.name = si[i].getName();
					nas.ip = ip[0];
					Log.i("Find IP",nas.name);
					Log.i("Find IP",nas.ip);
					// NAS equality is by address, so an address already accepted is not probed
					// again, while one that failed the probe is tried again if it appears twice.
					if( ! list.contains(nas)){
						try {
							DefaultHttpClient httpClient = new DefaultHttpClient();		   
							// A server counts only if this POST returns 200; any exception, such
							// as a refused connection, drops that service without a message.
							HttpPost httpPost = new HttpPost("http://"+ip[0]+"/nas/get/register");
							HttpResponse res = httpClient.execute(httpPost);
							httpClient.getConnectionManager().shutdown();
							if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								list.add(nas);
							}
						
						}
						catch(Exception e){}
					}
				}
				return null;
				
			} 
			catch (IOException e) {
				// Creating, listing or closing JmDNS failed before the loop, so the task ends with
				// an empty list and onPostExecute adds no rows.
				e.printStackTrace();				
			}
			return null;
		}

	 	@Override
        protected void onPostExecute(Void voids) {

			 for( NAS s : list){
			 	IPFinderActivity.this.adapter.add(s);
			}
			

			adapter.notifyDataSetChanged();	

			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

        }

    }
	
	private class NAS{
		private String ip;
		private String name;
		public String toString(){return name+"("+ip+")";}
		public boolean equals(Object o){
			boolean ret = false;
			if( o instanceof NAS){
				ret= this.ip.equals(((NAS) o).ip);
			}
			
			return ret;
		}
	}
	
    
}
