/*
 * Discovers _workstation._tcp.local. services on the Wi-Fi network with JmDNS and lists those
 * whose first address answers a POST to /nas/get/register with 200; the chosen address is returned
 * to the caller. FindIpAsync takes a multicast lock, starts JmDNS with a listener and registers a
 * test service. Its onPostExecute only closes the spinner, and rows keep arriving afterwards as
 * the listener resolves services. The field list is shared: the listener appends to it on the UI
 * thread, and IpAdapter reads it directly. onPause tears discovery down through beforeLeave.
 */
package com.raldanix.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class IPFinderActivityFix extends Activity {


    private FindIpAsync findIpAsync;
    public final static String EXTRA_SERVER_IP = "com.raldanix.isharing.EXTRA_SERVER_IP";
    private IpAdapter ipAdapter;
	private ListView listView;


	/**
	 * The same type is used to add the listener and to remove it, so both calls stay in step.
	 */
	private String type = "_workstation._tcp.local.";
	/**
	 * Reference counted, so each acquire in doInBackground is matched by one release, either at
	 * the next scan or in beforeLeave.
	 */
	WifiManager.MulticastLock lock;
	private JmDNS jmdns = null;
	private ServiceListener listener = null;
	private ServiceInfo serviceInfo;

    @Override
    protected void onCreate(Bundle SavedInstanceState) {
        super.onCreate(SavedInstanceState);
        setContentView(R.layout.ipfinder);

		listView = (ListView) findViewById(R.id.lv);

        TextView title = (TextView) findViewById(R.id.ListTitle);
        title.setText(R.string.ipfinder);


		// The adapter keeps a reference to list itself, so rows appended to list show after
		// notifyDataSetChanged.
		ipAdapter = new IpAdapter(this,R.layout.ipfinder,list);
		listView.setAdapter(ipAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
			@Override  
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {  				
				Intent i = new Intent();
				i.putExtra(EXTRA_SERVER_IP, ipAdapter.getItem(position).toString());
				setResult(Activity.RESULT_OK, i);
				IPFinderActivityFix.this.finish();
			}  
		});


        findIpAsync = new FindIpAsync(this);
        findIpAsync.execute();
    }

    public boolean onPrepareOptionsMenu(Menu menu){
    		menu.clear();
    		Resources r = getResources();
    		final MenuItem mrescan = menu.add(r.getString(R.string.rescan));
		    mrescan.setTitle("Rescan");
		    mrescan.setIcon(r.getDrawable(R.drawable.ic_menu_refresh));
		return super.onPrepareOptionsMenu(menu);
	}
	
     public boolean onOptionsItemSelected(MenuItem item) {
		final String title;
		
		title = item.getTitle().toString();


		if(title.equals("Rescan")){
		    	// the adapter shows the shared list; its clear only tells the list view
		    	list.clear();
		    	ipAdapter.clear();
		    	findIpAsync = new FindIpAsync(this);
        		findIpAsync.execute();
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * Closes the spinner and cancels a running task. Then, on a new thread that keeps the work off
     * the UI thread, it removes the listener, withdraws the test service, closes JmDNS and
     * releases the lock. If no lock was created yet, the release throws and is printed by the
     * catch.
     */
    private void beforeLeave(){
    		if( findIpAsync != null && findIpAsync.getStatus() != AsyncTask.Status.FINISHED ){
			findIpAsync.beforeCancell();
			findIpAsync.cancel(true);
		}
    		new Thread() {
            @Override
            public void run() {
            		try{

            			if (jmdns != null) {
            				if (listener != null) {
            					jmdns.removeServiceListener(type, listener);
            					listener = null;
            				}
            				jmdns.unregisterAllServices();
            				try {
            					jmdns.close();
            				} catch (IOException e) {
            					e.printStackTrace();
            				}
            				jmdns = null;
            			}
            			lock.release();
            		}
            		catch(Exception e){
            			e.printStackTrace();
            		}
            		

            }
          }.start();

    	
    }

	protected void onStart(){
		
	
		super.onStart();
	}
	public void onBackPressed() {
		


		super.onBackPressed();
	}
	protected void onPause() {

	
		// Discovery stops on every pause, including when back leaves the screen; no resume
		// callback restarts it, and only onCreate and Rescan start it.
		beforeLeave();
	
		super.onPause();
	}
	protected void onStop() {
		super.onStop();
	}
	protected void onDestroy() {

		super.onDestroy();
	}

	
    
    private class FindIpAsync extends AsyncTask<Void, Void, Void> {
	  	private ProgressDialog mDialog;


		  	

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
			mDialog.setMessage((String) IPFinderActivityFix.this.getResources().getText(R.string.pleasewait));
			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
           	return;
        }

		@Override
		protected Void doInBackground(Void... params) {

			// A rescan first ends the discovery running before it, as leaving the screen does.
			if (jmdns != null) {
				jmdns.removeServiceListener(type, listener);
				try {
					jmdns.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Releases the previous scan's lock before a new one is acquired below, keeping
				// the count at one.
				lock.release();
			}
			WifiManager wifi = (WifiManager) getSystemService(android.content.Context.WIFI_SERVICE);
			lock= wifi.createMulticastLock("mylockthereturn");
			lock.setReferenceCounted(true);
			// Android Wi-Fi filters multicast packets unless such a lock is held, and mDNS answers
			// arrive as multicast.
			lock.acquire();
			try {
				// Create a JmDNS instance
				jmdns = JmDNS.create();
				jmdns.addServiceListener(type, listener = new ServiceListener() {
			   
			   		@Override
			   		public void serviceResolved(ServiceEvent ev) {
					   String[] ip = ev.getInfo().getHostAddresses();
					   // a service with no resolved address cannot be reached
					   if (ip.length == 0)
						   return;
					   Log.i("serviceResolved", "ev.getInfo().getName() : " + ev.getInfo().getName());
					   Log.i("serviceResolved", "ev.getInfo().getHostAddresses() : " + ip[0]); /* only the first IP is shown */
					   IPFinderActivityFix.NAS nas = new IPFinderActivityFix.NAS();
					   nas.name = ev.getInfo().getName();
					   nas.ip = ip[0];
						   try {
							   DefaultHttpClient httpClient = new DefaultHttpClient();		   
							   // The probe runs on the listener thread before the duplicate check,
							   // so a host resolved again is probed again but added only once.
							   HttpPost httpPost = new HttpPost("http://"+ip[0]+"/nas/get/register");
							   HttpResponse res = httpClient.execute(httpPost);
							   httpClient.getConnectionManager().shutdown();
							   if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								   // This runs on a JmDNS thread, so the row is checked, added and
								   // the adapter notified on the UI thread, one resolve after another.
								   runOnUiThread(new Runnable() {
									   public void run() {
										   if( ! list.contains(nas)){
											   list.add(nas);
											   ipAdapter.notifyDataSetChanged();
										   }
									   }
								   });
	
							   }
							   
							   
						   }
						   catch(Exception e){
								e.printStackTrace();
								}
			   		}
			   		@Override
			   		public void serviceRemoved(ServiceEvent ev) {
			   		}
			   
			   		@Override
			   		public void serviceAdded(ServiceEvent event) {
					   // Asks JmDNS to resolve the new service; the result arrives through
					   // serviceResolved, not here.
					   jmdns.requestServiceInfo(event.getType(), event.getName(), 1);
			   		}
				});
				// Announces a service of another type while this screen is open;
				// unregisterAllServices in beforeLeave withdraws it.
				serviceInfo = ServiceInfo.create("_test._tcp.local.", "AndroidTest", 0, "plain test service from android");
		
				jmdns.registerService(serviceInfo);   
		
			} 
			catch (IOException e) {
				e.printStackTrace();				
			}
			
			
			// Returns as soon as the listener and service are set up; discovery continues in JmDNS
			// threads after this.
			return null;
		}

		/**
		 * Closes the spinner when beforeLeave cancels the task, the one path on which
		 * onPostExecute does not close it.
		 */
		protected void beforeCancell() {
		  	if (mDialog.isShowing()) {
		  		mDialog.dismiss();
			}
		}

	 	@Override
        protected void onPostExecute(Void voids) {
			// Runs just after setup, when list is often still empty; later rows are shown by the
			// listener's own notify.
			ipAdapter.notifyDataSetChanged();	
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}

        }

    }
	
	/**
	 * Serves rows straight from the shared list while the ArrayAdapter's own storage stays empty,
	 * so getCount, getItem and getView all read iplist instead.
	 */
	public class IpAdapter extends ArrayAdapter{

		private LayoutInflater myInflater;		
		
		private ArrayList<NAS> iplist;
		public IpAdapter(Context context, int textViewResourceId,ArrayList<NAS> s){
			super(context,textViewResourceId);
			myInflater = LayoutInflater.from(context);

			iplist = s;
		}
		public int getCount(){
			return iplist.size();
		}
		public Object getItem(int position) {
			return iplist.get(position).ip;
		}
		public long getItemId(int position) {
			return position;
		}
		
		
		
		public View getView(int position, View convertView, ViewGroup parent){
					View rowview = convertView;
    					TextView iptext;
	
					if(rowview == null){
						rowview = myInflater.inflate(R.layout.listitem,parent,false);
						
					}

			    		iptext = (TextView) rowview.findViewById(R.id.ListItemText);
			    		iptext.setText(iplist.get(position).toString());
					return rowview;

		}
		
	}
	/**
	 * Changed on the UI thread only, by the listener's Runnable and by Rescan; IpAdapter reads it
	 * as iplist.
	 */
	private ArrayList<NAS> list = new ArrayList<NAS>();
	/**
	 * Equality is by address only, so a host with several service names is listed once, under the
	 * first name that passed the probe.
	 */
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
