/*
 * Singleton that logs an app into a remote device and keeps the session and device details that
 * come back. login picks one of two routes. A dotted IPv4 server, with an optional numeric port,
 * goes straight to a hash request. Any other name first gets a device check, then up to three
 * GenHashResult2 attempts steered by the LAN, UPnP and proxy key flags and by BaseRequest's static
 * timeout key. Every successful route ends in genHashResult, which sends the login request whose
 * answer loginResult parses. Call initNetworkAccess before sharedInstance, and setResponse before
 * login, because the callbacks report through response.
 */
package com.raldanix.social;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import com.raldanix.social.request.BaseRequest;
import com.raldanix.social.request.CheckDeviceRequest;
import com.raldanix.social.request.GenHashRequest;
import com.raldanix.social.request.GenHashResult2;
import com.raldanix.social.request.LoginRequest;
import com.raldanix.social.request.LogoutRequest;
import com.raldanix.social.request.RecheckDevicenameRequest;
import com.raldanix.social.request.RequestListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class is its own listener only for LogoutRequest in logout; the login steps use anonymous
 * listeners that call back into the private result methods.
 */
public class NetworkAccess implements RequestListener{
	private final static String TAG = "NetworkAccess";
	
	private LoginRequest loginRequest;
	private GenHashRequest genHashRequest;
	private GenHashResult2 genHashResult2;
	private CheckDeviceRequest checkDeviceRequest;
	private RecheckDevicenameRequest recheckDevicenameRequest;
	private Context context;
	
	private boolean useProxy;
	private boolean useUpnp;
	private boolean uselanIP;
	private boolean useProxyKey;
	private String proxyServer;
	/**
	 * Set only from a lan_addr element in checkDeviceResult and cleared on logout; isIPAccessible
	 * returns false while it is null.
	 */
	private String lanIP = null;
	private String upnp = null;
	private String hwaddr;
	/**
	 * Lower-case text that must appear in the lower-cased gui value for loginResult to accept the
	 * device.
	 */
	private String versionSpecified = "raldanix";
	private String serverName;
	
	private String server;
	private String user;
	private String password;
	
	private String status;
	private String fwVersion;
	private String kernel;
	private String gui;
	
	private String available;
	private String used;
	private String blocks;
	/**
	 * Whole percent of used over total storage, truncated, set by calculation.
	 */
	private int percent;
		
	private String hash;
	
	/**
	 * Static, so it is shared by all callers and by the static isResponseOK, which stores error
	 * text here.
	 */
	private static String LoginFailReason = null;
	/**
	 * Stays null until initNetworkAccess runs, so sharedInstance returns null before then.
	 */
	private static NetworkAccess _instance = null;
	
	/**
	 * Rough step counter for the login flow, bumped by addProgress and reset by cancelAllAsync.
	 */
	private int progress = 0;
	private NetworkAccessResponse response;
	
	private NetworkAccess()
	{
	}

	/**
	 * Returns null if initNetworkAccess has not run yet.
	 */
	public static NetworkAccess sharedInstance() {
		return _instance;
	}
	
	/**
	 * Each cancel sits in its own try so that one failing cancel does not stop the others. A task
	 * that is already FINISHED is skipped.
	 */
	public void cancelAllAsync(){
		try{
			if(genHashRequest != null && genHashRequest.getStatus() != AsyncTask.Status.FINISHED){
				genHashRequest.cancel(true);
			}
		} catch (Exception e) {
			Log.i("cancelAllAsync","=======Error_genHashRequest.cancel(true)");
		}
		
		try{
			if(genHashResult2 != null && genHashResult2.getStatus() != AsyncTask.Status.FINISHED){
				genHashResult2.cancel(true);
			}
		} catch (Exception e) {
			Log.i("cancelAllAsync","=======Error_genHashResult2.cancel(true)");
		}
		
		try{
			if(loginRequest != null && loginRequest.getStatus() != AsyncTask.Status.FINISHED){
				loginRequest.cancel(true);
			}
		} catch (Exception e) {
			Log.i("cancelAllAsync","=======Error_loginRequest.cancel(true)");
		}
		
		try{
			if(checkDeviceRequest != null && checkDeviceRequest.getStatus() != AsyncTask.Status.FINISHED){
				checkDeviceRequest.cancel(true);
			}
		} catch (Exception e) {
			Log.i("cancelAllAsync","=======Error_checkDevice.cancel(true)");
		}
		
		try{
			if(recheckDevicenameRequest != null && recheckDevicenameRequest.getStatus() != AsyncTask.Status.FINISHED){
				recheckDevicenameRequest.cancel(true);
			}
		} catch (Exception e) {
			Log.i("cancelAllAsync","=======Error_recheckDevicename.cancel(true)");
		}
		
		setProgress(0);
	}
	
	/**
	 * Keeps the application context, not the given object, so the singleton does not hold on to
	 * anything shorter-lived.
	 */
	public static void initNetworkAccess(Application application) {
		_instance = new NetworkAccess();
		_instance.context = application.getApplicationContext();
	}
	
	public void setServer(String aServer) {
		// Clearing useProxy makes getServer return this value without the proxy suffix.
		server = aServer;
		useProxy = false;
	}

	public String getServer() {
		// With the proxy in use, server "box" and proxyServer "eu" give "box.eu".
		if (useProxy)
			return server + "." + proxyServer;
		
		return server;
	}
	
	public static void setloginFailReason(String LoginFailReason) {
		NetworkAccess.LoginFailReason = LoginFailReason;
	}
	
	public static String getloginFailReason() {	
		return NetworkAccess.LoginFailReason;
	}
	
	public void setUseUpnpKey(boolean key) {
		this.useUpnp = key;
	}
	
	public boolean getUseUpnpKey() {
		return this.useUpnp;
	}
	
	public void setUselanIPKey(boolean key) {
		this.uselanIP = key;
	}
	
	public boolean getUselanIPKey() {
		return this.uselanIP;
	}
	
	public void setUseProxyKey(boolean key) {
		this.useProxyKey = key;
	}
	
	public boolean getUseProxyKey() {
		return this.useProxyKey;
	}
	
	/**
	 * serverName keeps the raw name passed to login; recheckDeviceName compares it with the
	 * device's register value.
	 */
	public String getServerName(){
		Log.i(TAG,"getServerName : " + serverName);
		return serverName;
	}
	
	public String getLanIP(){
		return lanIP;
	}
	
	public String getHash(){
		return hash;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
		
	public String getUpnp() {
		return upnp;
	}
			
	public String getFwVersion() {
		return fwVersion;
	}
	
	public String getKernel() {
		return kernel;
	}
	
	public String getGui() {
		return gui;
	}
	
	public String getAvailable() {
		return available;
	}
	
	public String getUsed() {
		return used;
	}
	
	public String getBlocks() {
		return blocks;
	}

	public int getPercent() {
		return percent;
	}
	
	public void setProgress(int P){
		progress = P;
	}
	
	public int getProgress(){
		return progress;
	}
	
	public void addProgress(){
		// Increments only while progress is 5 or less, so the counter stops at 6.
		if(progress <= 5){
			progress += 1;
		}
	}
	
	// True when connected by Wi-Fi to the device's subnet and its LAN address answers
	public boolean isIPAccessible() {
		boolean isIPAccessible = false;
		// Only a direct (non-proxy) session with a known LAN address is probed.
		if (lanIP != null && !useProxy) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				DhcpInfo di = wm.getDhcpInfo();
				String[] ip = lanIP.split("\\.");
				// DhcpInfo stores addresses in little-endian order
				int serIp = (Integer.parseInt(ip[3]) << 24) + (Integer.parseInt(ip[2]) << 16)
						+ (Integer.parseInt(ip[1]) << 8) + Integer.parseInt(ip[0]);
				if ((di.ipAddress & di.netmask) == (di.netmask & serIp)) {
					try {
						// Waits at most 500 ms; a lookup or I/O error leaves the result false.
						if (InetAddress.getByName(lanIP).isReachable(500)) {
							isIPAccessible = true;
						}
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return isIPAccessible;
	}
	
	private boolean isIPAddress(String server) {
		boolean isIPAddress = true;
		
		int portIndex = server.indexOf(':');
		if (portIndex != -1) {
			if (portIndex == server.length() - 1)
				isIPAddress = false;
			else {
				String port = server.substring(portIndex + 1);
		        try {
		            int a = Integer.parseInt (port);
		        }
		        catch (NumberFormatException e) {
		            isIPAddress = false;
		        }
			}
		}
		
		if(isIPAddress == true) {
			String ipPart;
			if (portIndex != -1)
				ipPart = server.substring(0, portIndex);
			else
				ipPart = server;	
			// split drops trailing empty strings, so "1.2.3." yields three parts and is rejected.
			String[] ip = ipPart.split("\\.");
			
			if (ip.length != 4)
				isIPAddress = false;
			else {
				
		        try {
		            int a = Integer.parseInt (ip[0]);
		            int b = Integer.parseInt (ip[1]);
		            int c = Integer.parseInt (ip[2]);
		            int d = Integer.parseInt (ip[3]);
		        }
		        catch (NumberFormatException e) {
		        	isIPAddress = false;
		        }
			}
		}
		
		return isIPAddress;
	}
	
	public void login(String server, String user, String password) {
		addProgress();
		// A name that is not an IP address means the device must be reached through the device
		// check and proxy path.
		if(isIPAddress(server) == true) {
			useProxy = false;
		} else {
			useProxy = true;
		}
					
		this.server = server;
		this.serverName = server;
		this.user = user;
		this.password = password;
		
		// The IP route skips the device check, so the LAN, UPnP and proxy keys are not consulted
		// for it.
		if(isIPAddress(server) == false) {			
			checkDeviceRequest = new CheckDeviceRequest(new RequestListener() {
				public void onRequestResponse(BaseRequest request) {
					checkDeviceResult((Node)request.getResult());
				}}, server);
			checkDeviceRequest.execute();	
		} else {
			Log.i(TAG,"TAG_Do GenHashRequest");
			genHashRequest = new GenHashRequest(new RequestListener() {			
				public void onRequestResponse(BaseRequest request) {
					NetworkAccess.this.genHashResult((Node)request.getResult());						
				}
			});
			genHashRequest.execute();
		}
	}
		
	/**
	 * Success requires an info node under nas, and the gui string must also contain
	 * versionSpecified. Otherwise the login is reported as failed with "Device not support.", and
	 * DownloadManager is started only for a login that succeeds.
	 */
	private void loginResult(Node aNode) {
		boolean isLoginResultOK = false;
		// The expected shape is root, then nas as its first child, then info as the first child of
		// nas. An error node there stores the fail reason instead.
		if (isResponseOK(aNode, "loginResult")) {
			addProgress();
			isLoginResultOK = true;
			
			Node nasNode = aNode.getFirstChild();
			Node infoNode = nasNode.getFirstChild();
			
			NodeList infoNodeList = infoNode.getChildNodes();
			Log.i(TAG, " ");
			Log.i(TAG, "==Login Result==");
			for (int i = 0; i < infoNodeList.getLength(); i++) {
				Node child = infoNodeList.item(i);
				// Elements with no content are skipped, so their fields keep any value from an
				// earlier login.
				if(child.getFirstChild()!=null){
					if (child.getNodeName().equals("software")) {
						this.fwVersion = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----software : " + fwVersion);
					}
					else if (child.getNodeName().equals("kernel")) {
						this.kernel = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----kernel : " + kernel);
					}
					else if (child.getNodeName().equals("gui")) {
						this.gui = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----gui : " + gui);
					}
					else if (child.getNodeName().equals("hwaddr")) {
						this.hwaddr = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----hwaddr : " + hwaddr);
					}
					else if (child.getNodeName().equals("storage")) {
						NodeList storageNodeList = child.getChildNodes();		
						// These locals shadow the fields; calculation turns the raw byte counts
						// into the formatted field values. It expects all three to be present as
						// whole numbers.
						String available = null, used = null, blocks = null;
						for (int j = 0; j < storageNodeList.getLength(); j++) {
							Node sChild = storageNodeList.item(j);
							if(sChild.getFirstChild()!=null){	
								if (sChild.getNodeName().equals("available")) {
									available = sChild.getFirstChild().getNodeValue();
									Log.i(TAG, "----available : " + available);
								}
								else if (sChild.getNodeName().equals("used")) {
									used = sChild.getFirstChild().getNodeValue();
									Log.i(TAG, "----used : " + used);
								}
								else if (sChild.getNodeName().equals("blocks")) {
									blocks = sChild.getFirstChild().getNodeValue();
									Log.i(TAG, "----blocks : " + blocks);
								}
							}
						}
						calculation(available, used, blocks);
					}
				}
			}
			Log.i(TAG, "================");
			Log.i(TAG, " ");
			
			// A response without a gui element is no supported device either.
			if(gui == null || gui.toLowerCase().indexOf(versionSpecified) < 0){
				setloginFailReason("Device not support.");
				isLoginResultOK = false ;
			}
			
			if (isLoginResultOK)
				DownloadManager.sharedInstance().run();
		}
		
		Log.i("SplashScreenActivity", "result : " + isLoginResultOK);
		// Reports the outcome even when isResponseOK failed; response must already be set.
		response.loginResult(isLoginResultOK);
	}
	
	private void genHashResult(Node aNode){
		// Reached from the IP route, from each of the three retry attempts and from
		// recheckDeviceName.
		addProgress();
		if (isResponseOK(aNode, "hashresult")) {

			Node nasNode = aNode.getFirstChild();
			NodeList infoNodeList = nasNode.getChildNodes();
			int infoNodeListSize = infoNodeList.getLength();
			String modulus = null, exponent = null;
			
			Log.i(TAG, " ");
			Log.i(TAG, "==Hash Result==");
			for (int i = 0; i < infoNodeListSize; i++) {
				Node child = infoNodeList.item(i);

				// Children of nas: hash is kept for getHash, and modulus and the "public" element
				// become the key parts handed to LoginRequest.
				if(child.getNodeName().equals("hash")){
					NetworkAccess.this.hash = child.getFirstChild().getNodeValue();
					Log.i(TAG, "----hash : " + hash);
				}else if(child.getNodeName().equals("modulus")){
					modulus = child.getFirstChild().getNodeValue();
					Log.i(TAG, "----modulus : " + modulus);
				}else if(child.getNodeName().equals("public")){
					exponent = child.getFirstChild().getNodeValue();
					Log.i(TAG, "----exponent : " + exponent);
				}
			}
			Log.i(TAG, "=====================");
			Log.i(TAG, " ");
			
			loginRequest = new LoginRequest(new RequestListener() {			
				public void onRequestResponse(BaseRequest request) {
					NetworkAccess.this.loginResult((Node)request.getResult());					
				}
			}, modulus, exponent);
			loginRequest.execute();
		} else {
						
			Log.i(TAG, "TAG_" + "genHashResult" + "_false");
				
			// A null node or an error answer ends the login here without a LoginRequest.
			response.loginResult(false);
		}
	}
	
	private void checkDeviceResult(Node aNode) {
		Log.i(TAG, "TAG_checkDeviceResult");

		// Accepted when the root's first child is CheckDevice. Element names below are
		// case-sensitive, so "Status" and "Reason" must be capitalised.
		if(isResponseOK(aNode, "checkdevice")) {
			Node nasNode = aNode.getFirstChild();
			NodeList infoNodeList = nasNode.getChildNodes();
			int infoNodeListSize = infoNodeList.getLength();
			
			Log.i(TAG, " ");
			Log.i(TAG, "==CheckDevice Result==");
			for (int i = 0; i < infoNodeListSize; i++) {
				Node child = infoNodeList.item(i);
				if(child.getNodeName().equals("Status")){
					try {
						// An empty element has no first child; the resulting NullPointerException
						// is caught and the field is set to null.
						this.status = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----Status :" + child.getFirstChild().getNodeValue());
					} catch (NullPointerException e) {
						this.status = null;
						Log.i(TAG, "----status is Null");
					}
				}else if(child.getNodeName().equals("upnp_addr")){
					try {
						this.upnp = child.getFirstChild().getNodeValue();
					} catch (NullPointerException e) {
						this.upnp = null;
						Log.i(TAG, "----upnp is Null");
					}
					// useUpnp is only ever switched on here. Earlier values are not cleared when
					// an element is absent.
					if(upnp != null) { 
						setUseUpnpKey(true);
					}
					Log.i(TAG, "----upnp_addr :" + upnp);
				}else if(child.getNodeName().equals("lan_addr")){
					try {
						Log.i(TAG, "----LAN IP : " + child.getFirstChild().getNodeValue());
						NetworkAccess.this.lanIP = child.getFirstChild().getNodeValue();
						// Runs after the assignment, so the LAN key is set only when the element
						// actually has a value.
						setUselanIPKey(true);
					} catch (NullPointerException e) {
						NetworkAccess.this.lanIP = null;
						Log.i(TAG, "----lanIP is Null");
					}
				}else if(child.getNodeName().equals("region")){
					try {
						// The region text becomes proxyServer, which is used as the getServer
						// suffix and handed to each GenHashResult2.
						NetworkAccess.this.proxyServer = child.getFirstChild().getNodeValue();
						Log.i(TAG, "----Region_proxyServer : " + proxyServer);
					} catch (NullPointerException e) {
						NetworkAccess.this.proxyServer = null;
						Log.i(TAG, "----proxyServer is Null");
					}
				}else if(child.getNodeName().equals("Reason")){
					try {
						setloginFailReason(child.getFirstChild().getNodeValue());
						Log.i(TAG, "----Reason : " + child.getFirstChild().getNodeValue());
					} catch (NullPointerException e) {
						setloginFailReason(null);
					}
				}
			}
			Log.i(TAG, "======================");
			Log.i(TAG, " ");
			// Status "-1" means the device check failed, and so does a missing Status element.
			if (status != null && !status.equals("-1")) {
				tryToLoginByHash1();
			} else {
				response.loginResult(false);
			}
		}else {
			response.loginResult(false);
		}
	}
	
	/**
	 * First attempt, which relies on the flags set by checkDeviceResult. On failure it falls back
	 * to attempt 2 when a LAN address was given. Without one, this attempt went to the UPnP
	 * address if there is one, and falls back to the proxy attempt 3 as attempt 2 does; else the
	 * failure is reported. The proxy key is set only when UPnP is not available.
	 */
	private void tryToLoginByHash1() {
		addProgress();
		genHashResult2 = new GenHashResult2(new RequestListener() {			
			public void onRequestResponse(BaseRequest request) {
				// The timeout key is a static flag on BaseRequest. A set key counts as failure
				// even if a result arrived, and it is cleared before the next attempt.
				if(!BaseRequest.isTimeoutKey() && isResponseOK((Node)request.getResult(), "hashresult") == true) {
					NetworkAccess.this.genHashResult((Node)request.getResult());
				} else {
					Log.i(TAG, "TAG_Login 1 Fail");
					BaseRequest.setTimeoutKey(false);
					// Fallback order: a LAN address leads to attempt 2, otherwise a UPnP address
					// leads to attempt 3, otherwise the login fails.
					if(NetworkAccess.this.getUselanIPKey() && NetworkAccess.this.lanIP != null) {
						NetworkAccess.this.setUselanIPKey(false);
						Log.i(TAG, "TAG_LoginIPFail");
						Log.i(TAG, "Now useUpnp = " + NetworkAccess.this.getUseUpnpKey());
						// Without UPnP the proxy key is turned on before attempt 2.
						if(!NetworkAccess.this.getUseUpnpKey()) {
							NetworkAccess.this.setUseProxyKey(true);
						}
						NetworkAccess.this.tryToLoginByHash2();
					} else if(NetworkAccess.this.getUseUpnpKey() && NetworkAccess.this.upnp != null) {
						NetworkAccess.this.setUseUpnpKey(false);
						NetworkAccess.this.setUseProxyKey(true);
						NetworkAccess.this.tryToLoginByHash3();
					} else {
						NetworkAccess.this.response.loginResult(false);
					}
				}
			}
		}, server, proxyServer);
		genHashResult2.execute();
	}
	
	/**
	 * Unlike attempt 1, a good answer here is not used at once; recheckDeviceName must confirm the
	 * device name first.
	 */
	private void tryToLoginByHash2() {
		addProgress();
		genHashResult2 = new GenHashResult2(new RequestListener() {			
			public void onRequestResponse(BaseRequest request) {
				// With no UPnP left and no answer at all, the reason is set to "Device offline"
				// before the result is judged.
				if(!NetworkAccess.this.getUseUpnpKey() && request.getResult() == null){
					setloginFailReason("Device offline");
				}
				if(!BaseRequest.isTimeoutKey() && isResponseOK((Node)request.getResult(), "hashresult") == true) {	
					NetworkAccess.this.recheckDeviceName((Node)request.getResult());
				} else {
					BaseRequest.setTimeoutKey(false);
					if(NetworkAccess.this.getUseUpnpKey() && NetworkAccess.this.upnp != null) {
						NetworkAccess.this.setUseUpnpKey(false);
						NetworkAccess.this.setUseProxyKey(true);
						NetworkAccess.this.tryToLoginByHash3();
					} else {
						NetworkAccess.this.response.loginResult(false);
					}
				}
			}
		}, server, proxyServer);
		genHashResult2.execute();
	}
	
	/**
	 * Last attempt with no further fallback; a null result reaches genHashResult, which reports
	 * failure.
	 */
	private void tryToLoginByHash3() {
		genHashResult2 = new GenHashResult2(new RequestListener() {
			public void onRequestResponse(BaseRequest request) {
				if(request.getResult() == null){
					setloginFailReason("Device offline");
				}
				NetworkAccess.this.genHashResult((Node)request.getResult());
			}
		}, server, proxyServer);
		genHashResult2.execute();
	}
	
	/**
	 * upnpN is the hash answer held back by attempt 2. It is passed to genHashResult only when the
	 * device's register name matches the name the user gave.
	 */
	private void recheckDeviceName(final Node upnpN) {			
		recheckDevicenameRequest = new RecheckDevicenameRequest(new RequestListener() {
			public void onRequestResponse(BaseRequest request) {
				Node initialResponceListNode = (Node)request.getResult();
				// A null result (no answer) reads as no register name.
				NodeList checkNodeList = initialResponceListNode == null ? null : initialResponceListNode.getFirstChild().getChildNodes();
				
				int checkNodeListSize = checkNodeList == null ? 0 : checkNodeList.getLength();
				String register = null;
				for (int j = 0; j < checkNodeListSize; j++) {
					
					Node checkNodeChild = checkNodeList.item(j);
					// Element names are compared in lower case, and a later register element
					// overwrites an earlier one.
					if (checkNodeChild.getNodeName().toLowerCase().equals("register")) {
						try {
							register = checkNodeChild.getFirstChild().getNodeValue();
						} catch (NullPointerException e) {
							register = null;
							e.printStackTrace();
						}							
					}
				}
				
				// Case-insensitive match: serverName "MyBox" and register "mybox" are equal.
				if (register != null && NetworkAccess.this.getServerName().toLowerCase().equals(register.toLowerCase())) {
					Log.i(TAG, "Upnp recheck OK!!");
					NetworkAccess.this.genHashResult(upnpN);
				} else {
					Log.i(TAG, "Upnp recheck Fail!!");	
					BaseRequest.setTimeoutKey(false);
					if(NetworkAccess.this.getUseUpnpKey() && NetworkAccess.this.upnp != null) {
						NetworkAccess.this.setUseUpnpKey(false);
						NetworkAccess.this.setUseProxyKey(true);
						NetworkAccess.this.tryToLoginByHash3();
					} else {
						NetworkAccess.this.response.loginResult(false);
					}
				}
			}
		});
		recheckDevicenameRequest.execute();	
	}
	
	/**
	 * Divides byte counts by 1024 three times to get GiB. For example, used 536870912 gives 0.5,
	 * blocks 2147483648 gives 2, and percent is (int)(100*0.5/2) = 25.
	 */
	private void calculation(String available, String used, String blocks) {
		float available_Float = Long.parseLong(available)/1024f/1024f/1024f;
		float used_Float = Long.parseLong(used)/1024f/1024f/1024f;
		float blocks_Float = Long.parseLong(blocks)/1024f/1024f/1024f;
		// The default locale sets the decimal separator; at most two fraction digits are kept.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		
		this.available = nf.format(available_Float);
		this.used = nf.format(used_Float);
		this.blocks = nf.format(blocks_Float);
		// Float division by zero blocks gives NaN or Infinity, which the int cast turns into 0 or
		// Integer.MAX_VALUE.
		percent = (int) (100f * used_Float / blocks_Float);
	}
	
	public void setResponse(NetworkAccessResponse response) {
		this.response = response;
	}
	
	/**
	 * aStr chooses the expected shape. A null node or an unknown kind gives false. An error node
	 * under nas also stores its text as the login fail reason.
	 */
	public static boolean isResponseOK(Node aNode, String aStr) {
		boolean isResponseOK = false;

		if(aNode != null){
			if (aStr.equals("hashresult")) {
				Node nasNode = aNode.getFirstChild();
				
				if (nasNode.getNodeName().equals("nas")) {
					Node secondNode = nasNode.getFirstChild();
					// The modulus element must be the first child of nas; one appearing later does
					// not count.
					if (secondNode.getNodeName().equals("modulus")) {
						isResponseOK = true;
					} else if (secondNode.getNodeName().equals("error")) {
						Node thirdNode = secondNode.getFirstChild();
						setloginFailReason(thirdNode.getFirstChild().getNodeValue());
						isResponseOK = false;
					}
				}
			} else if(aStr.equals("checkdevice")) {
				if(aNode.getFirstChild().getNodeName().equals("CheckDevice"))
					isResponseOK = true;
			} else if(aStr.equals("loginResult")) {
					Node nasNode = aNode.getFirstChild();
					
					if (nasNode.getNodeName().equals("nas")) {
						Node secondNode = nasNode.getFirstChild();
						if (secondNode.getNodeName().equals("info")) {
							isResponseOK = true;
						} else if (secondNode.getNodeName().equals("error")) {
							Node thirdNode = secondNode.getFirstChild();
							setloginFailReason(thirdNode.getFirstChild().getNodeValue());
							isResponseOK = false;
						}
					}
			} else if(aStr.equals("tmp")) {
				// Accepts any non-null node.
				if(aNode != null) {
					isResponseOK = true;	
				}
			}
		}
		
		return isResponseOK;
	}
	
	/**
	 * Fire-and-forget: the session is cleared in onRequestResponse when the logout request
	 * answers.
	 */
	public void logout() {
		LogoutRequest logoutRequest = new LogoutRequest(this);
		logoutRequest.execute();
	}
	
	/**
	 * The result is not examined. serverName, proxyServer, the LAN and proxy keys and the device
	 * info all keep their values.
	 */
	public void onRequestResponse(BaseRequest request) {
		this.server = null;
		this.lanIP = null;
		this.upnp = null;
		this.useUpnp = false;
		
		this.hash = null;
		
		this.user = null;
		this.password = null;
		this.status = null;
		
		LoginFailReason = null;
		
	}
}
