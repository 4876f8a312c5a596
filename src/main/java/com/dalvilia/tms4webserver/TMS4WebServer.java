/*
 * Wraps a local media server thread and a shared Controller behind a licence gate, so a host app
 * can open .MS4 media. An InitInstance overload must run first: it checks the context, runs
 * checkLicense to set the package and expiry flags, initialises TMS4Encrypt, then stores a device
 * key. That key is the SD serial tail, a fixed customer key, or the IMEI and MAC. Later public
 * calls such as StartServer, MediaAccreditation and OpenRemoteMedia call verifyLicense, which only
 * reads those flags, then hand paths and keys to the Controller. getFilePath builds localhost URLs
 * against the running ListenServer's port.
 */
package com.dalvilia.tms4webserver;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.util.Log;

import com.dalvilia.tms4encrypt.TMS4Encrypt;
import com.dalvilia.tms4webserver.server.Controller;
import com.dalvilia.tms4webserver.server.ListenServer;
import com.dalvilia.tms4webserver.server.SDCardInfo;
import com.dalvilia.tms4webserver.server.TLSHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class TMS4WebServer
{
	public final static String TAG = "TMS4WebServer";
	/**
	 * Returned by GetVersion and logged at the start of each InitInstance overload.
	 */
	private final static String strVersion = "4.1.0";
	private final int YEAR = 2021;
	private final int MONTH = 3;
	private final int DATE = 1;
	
	/**
	 * Prefix of the log line verifyLicense writes when _isProgramExpired is set; _ExpiredDate is
	 * appended to it.
	 */
	private final String EXPIRED_WARNING_STRING = "TMS4WebServer is expired. you can use Dalvilia library until ";
	private final boolean NOT_PERIOD_LICENSE = true;
	private final boolean NOT_PACKAGE_LICENSE = false;

	/**
	 * Compared by exact, case-sensitive equals against context.getPackageName() in
	 * isContainingPacakgeNames; a host app not listed here gets code 104 from checkLicense.
	 */
	private final String[] ALLOWED_PACKAGE_NAME_LIST =	{ "com.example.testapp",
			"com.dalvilia.tplayertestapp_tea_as" ,
			"com.dalvilia.tplayertest",
			"com.dalvilia.tcs",
			"kr.hrdseoul",			
			"com.wonriedu.imathtab",
			"com.siwonschool.siwontap8family",
			"com.siwonschool.siwontap8",
			"kr.co.ebs.ebsmath",
			"com.airar.playall",
			"com.xenomobile.ibk",
			"com.siwonschool.ieltstab",
			"com.siwonschool.russiatab",
			"com.siwonschool.englishhundredhours",
			"com.siwonschool.japantab",
			"com.siwonschool.spaintab",
			"com.siwonschool.japanbasicstab",
			"com.kakao.page",
			"com.kakao.page.partner" ,
			"play.onetosix.discplayer",
			"com.siwonschool.vietnamtab",
			"com.siwonschool.francetab",
			"com.siwonschool.germanytab",
			"com.siwonschool.chinatab",
			"com.siwonschool.siwontap8globaltab",
			"com.wbsoft.hihrd" ,
			"com.project.premiereservice"};
	
	public final static boolean _viewlog = true;
	public final static boolean _viewlog_write = false;

	/**
	 * Starts false and is set only through checkLicense during InitInstance. Every
	 * verifyLicense-guarded call returns 104 until an InitInstance overload has run with a listed
	 * package, even if that overload later fails.
	 */
	private boolean _isAllowedPackageName;
	/**
	 * verifyLicense tests this before the package flag, so code 19 takes priority over 104.
	 */
	private boolean _isProgramExpired;
	private String _ExpiredDate;

	/**
	 * Null while no server runs; StartServer(int) refuses to build a second one, and StopServer
	 * resets it so a fresh thread can be created later.
	 */
	private ListenServer _server = null;
	/**
	 * Created once and handed to each new ListenServer; StopServer calls destroy on it but keeps
	 * the reference, so a restarted server reuses the same object.
	 */
	private Controller _controller = null;
	
	/**
	 * _imei and _macAddress are filled only by the IMEI/MAC InitInstance; _sd_cid only by the two
	 * Context-based overloads; unset ones stay null when passed to the Controller.
	 */
	private String _imei;
	private String _macAddress;
	private String _sd_cid;

	/**
	 * Builds only the Controller; licence flags stay false until an InitInstance overload runs.
	 */
	public TMS4WebServer()
	{
		_controller = new Controller();
	}

	public String GetVersion()
	{
		return strVersion;
	}


	/**
	 * Always false, so getFilePath never rewrites its URL to https.
	 */
	public static boolean isCheckPieVersion(){
		return false;
	}

	/**
	 * Static and independent of instance state, so it can be called before any InitInstance.
	 */
	public static void setDalviliaCertificate(){
			TLSHelper.setSSLEngineAndHostNameVerifier();
	}
	

	/**
	 * Logs an unlimited licence, clears the flag and returns false, so checkLicense never takes
	 * its code 19 branch.
	 */
	private boolean isProgramExpired()
	{
		Log.e( TAG,	"[DALVILIA] unlimited license");
		_isProgramExpired = false;
		return false;
	}
	
	/**
	 * Linear scan that logs the context package on each pass until a match. For example, a package
	 * equal to the first entry matches after one log line and breaks. Either way the field is set
	 * to the result, which verifyLicense later reads.
	 */
	private boolean isContainingPacakgeNames(Context context)
	{
		boolean check = false;
		for (String packageName : ALLOWED_PACKAGE_NAME_LIST)
		{
			Log.e( TAG, "[DALVILIA] packageName from context is "+context.getPackageName());
			if (context.getPackageName().equals(packageName))
			{
				Log.e( TAG, "[DALVILIA] package name is valid");
				_isAllowedPackageName = true;
				check = true;
				break;
			}
		}

		if(!check)
		{
			_isAllowedPackageName = false;
			return check;
		}
		return check;
	}

	/**
	 * Called by the two Context-based InitInstance overloads before the null-context check, so
	 * device details are logged even when init then fails.
	 */
	private void deviceInfo()
	{
		Log.i( TAG, "BOARD = " + Build.BOARD);
		Log.i( TAG, "BRAND = " + Build.BRAND);
		Log.i( TAG, "CPU_ABI = " + Build.CPU_ABI);
		Log.i( TAG, "DEVICE = " + Build.DEVICE);
		Log.i( TAG, "DISPLAY = " + Build.DISPLAY);
		Log.i( TAG, "FINGERPRINT = " + Build.FINGERPRINT);
		Log.i( TAG, "HOST = " + Build.HOST);
		Log.i( TAG, "ID = " + Build.ID);
		Log.i( TAG, "MANUFACTURER = " + Build.MANUFACTURER);
		Log.i( TAG, "MODEL = " + Build.MODEL);
		Log.i( TAG, "PRODUCT = " + Build.PRODUCT);
		Log.i( TAG, "TAGS = " + Build.TAGS);
		Log.i( TAG, "TYPE = " + Build.TYPE);
		Log.i( TAG, "USER = " + Build.USER);
		Log.i( TAG, "VERSION.RELEASE = " + Build.VERSION.RELEASE);
	}
	private void sdcardInfo(){
		// Each key is queried separately and logged exactly as SDCardInfo returns it, null
		// included.
		SDCardInfo sdinfo = new SDCardInfo();
		Log.i( TAG, "cid = " + sdinfo.getRemovableSdcardInfo("cid"));
		Log.i( TAG, "csd = " + sdinfo.getRemovableSdcardInfo("csd"));
		Log.i( TAG, "date = " + sdinfo.getRemovableSdcardInfo("date"));
		Log.i( TAG, "fwrev = " + sdinfo.getRemovableSdcardInfo("fwrev"));
		Log.i( TAG, "hwrev = " + sdinfo.getRemovableSdcardInfo("hwrev"));
		Log.i( TAG, "manfid = " + sdinfo.getRemovableSdcardInfo("manfid"));
		Log.i( TAG, "name = " + sdinfo.getRemovableSdcardInfo("name"));
		Log.i( TAG, "oemid = " + sdinfo.getRemovableSdcardInfo("oemid"));
		Log.i( TAG, "scr = " + sdinfo.getRemovableSdcardInfo("scr"));
		Log.i( TAG, "serial = " + sdinfo.getRemovableSdcardInfo("serial")); 
	}

	public String getDeviceModel(){
		return Build.MODEL;
	}

	/**
	 * Returns 0 only when Build.MODEL equals the fixed model text ignoring case, else
	 * TMS4E_INVALID_DEVICE_MODEL. InitInstance does not call it, so callers must check it
	 * themselves.
	 */
	public int isValidDevice()
	{
		int nRtn = 0;
		if(!getDeviceModel().equalsIgnoreCase("LG-V498S1"))
		{
			nRtn = TMS4Encrypt.TMS4E_INVALID_DEVICE_MODEL;
		}
		return nRtn;
	}


	public String getSDcardSerial()
	{
		// A new SDCardInfo is built on every call; the first InitInstance treats null or empty as
		// a missing serial.
		return new SDCardInfo().getRemovableSdcardInfo("serial");
	}
	
	public String getSDcardCid()
	{
		return new SDCardInfo().getRemovableSdcardInfo("cid");
	}


	// Fixed substitute for the SD card serial, chosen by customer name
	private String getCustomerSDcardKey(String strCustomer)
	{
		// Lowercases the name and tests the prefixes in the order written, so the first match
		// wins; one entry needs exact equality instead. For example, "SiwonTab" becomes "siwontab"
		// and matches "siwon". The "concept" branch reads the card's oemid rather than a fixed
		// key. Unknown names give an empty result, and a null name throws NullPointerException at
		// toLowerCase.
		String strRtn = "";
		SDCardInfo sdinfo = new SDCardInfo();
		strCustomer = strCustomer.toLowerCase();
		if (strCustomer.startsWith("concept"))
			strRtn = sdinfo.getRemovableSdcardInfo("oemid");
		else if(strCustomer.startsWith("siwon"))
			strRtn = "0xsdcard_key_01";
		else if(strCustomer.startsWith("inno"))
			strRtn = "0xsdcard_key_02";
		else if(strCustomer.startsWith("studymax"))
			strRtn = "0xsdcard_key_03";
		else if(strCustomer.equals("yanadoo.tab.smt290.dalvilia"))
			strRtn = "0xsdcard_key_04";
		else if(strCustomer.startsWith("swimming"))
			strRtn = "0xsdcard_key_05";
		else if(strCustomer.startsWith("dalvilia"))
			strRtn = "0xsdcard_key_06";
		else if(strCustomer.startsWith("test"))
			strRtn = "0xtest";
		return strRtn;
	}

	private String getCustomerKey(String strCustomerKey)
	{
		// Input is lowercased before an exact switch match, so "SIWONS01" maps like "siwons01";
		// anything unmatched stays empty, and OpenRemoteMedia turns that into
		// CUSTOMER_KEY_NOT_MAPPING.
		String strRtn = "";
		strCustomerKey = strCustomerKey.toLowerCase();
		switch (strCustomerKey)
		{
			case "terutens01" : 
				strRtn = "streaming_key_01";
				break;
			case "siwons01" : 
				strRtn = "streaming_key_02";
				break;
			case "innosims01" : 
				strRtn = "streaming_key_03";
				break;
			case "nemolabs01" : 
				strRtn = "streaming_key_04";
				break;
			case "wmc001" :
				strRtn = "streaming_key_05";
				break;
		}
		return strRtn;
	}

	public int InitInstance(Context context)
	{
		// Returns the first nonzero code from the steps in order: null context, licence,
		// encryption init, SD serial. A zero result means _sd_cid has been set.
		int nRtn = 0;
		
		Log.e( TAG,	"TMS4WebServer Version : " + GetVersion());

		deviceInfo();
		sdcardInfo();
		// Returning here leaves the licence flags untouched, so guarded calls still fail with 104.
		if (context == null) return TMS4Encrypt.TMS4E_TMS4WEBSERVER_INIT_FAIL;

		// Must precede every guarded call because it sets the flags verifyLicense reads.
		nRtn = checkLicense(context);
		if (nRtn != 0)
			return nRtn;


		// A nonzero result from the encryption library is returned unchanged to the caller.
		nRtn = TMS4Encrypt.TMS4EInitInstance("YOUR_TMS4E_INIT_KEY");
		if (nRtn != 0)
		{
			Log.e( TAG,	"InitInstance 1 : init fail.." + nRtn);
			return nRtn;
		}
		String sd_serial = getSDcardSerial();
		// Licence flags are already set at this point, so guarded calls pass even though _sd_cid
		// keeps its previous value.
		if (sd_serial == null || sd_serial.equals(""))
		{
			nRtn = TMS4Encrypt.TMS4E_INVALID_SDCARD_SERIAL;
			return nRtn;
		}

		// Drops the first two characters, e.g. "ab1234" becomes "1234"; a one-character serial
		// throws StringIndexOutOfBoundsException.
		_sd_cid = sd_serial.substring(2);

		Log.e( TAG,	"InitInstance 2 : " + _sd_cid +  " , " + sd_serial);

		return nRtn;
	}

	public int InitInstance(Context context, String strCustomer)
	{
		// Same sequence as the Context-only overload, but the key comes from getCustomerSDcardKey.
		// A null customer throws there, and "0xtest" is stored as "test". The logs deliberately
		// omit the key.
		int nRtn = 0;

		Log.e( TAG,	"TMS4WebServer Version : " + GetVersion());
		
		deviceInfo();
		sdcardInfo();
		if (context == null) return TMS4Encrypt.TMS4E_TMS4WEBSERVER_INIT_FAIL;

		nRtn = checkLicense(context);
		if (nRtn != 0)
			return nRtn;


		nRtn = TMS4Encrypt.TMS4EInitInstance("YOUR_TMS4E_INIT_KEY");
		if (nRtn != 0)
		{
			Log.e( TAG,	"InitInstance 1 : init fail.." + nRtn);
			return nRtn;
		}
		String sd_serial = getCustomerSDcardKey(strCustomer);
		if (sd_serial == null || sd_serial.equals("")) {
			nRtn = TMS4Encrypt.TMS4E_INVALID_SDCARD_SERIAL;
			return nRtn;
		}

		_sd_cid = sd_serial.substring(2);

		Log.e( TAG,	"sd cid : set");
		Log.e( TAG,	"InitInstance 2 : customer key set");

		return nRtn;
	}

	public int InitInstance(String imei, String mac, Context context)
	{
		// Skips the device and SD logging. It needs at least one of imei or mac to be non-null,
		// checked after the licence but before encryption init.
		int nRtn = 0;

		Log.e( TAG,	"TMS4WebServer Version : " + GetVersion());

		if (context == null) return TMS4Encrypt.TMS4E_TMS4WEBSERVER_INIT_FAIL;

		nRtn = checkLicense(context);
		if (nRtn != 0)
			return nRtn;

		Log.e( TAG,	"InitInstance 1 : " + imei + ", " + mac);

		if (imei == null && mac == null) return TMS4Encrypt.TMS4E_TMS4WEBSERVER_INIT_FAIL;
		nRtn = TMS4Encrypt.TMS4EInitInstance("YOUR_TMS4E_INIT_KEY");
		if (nRtn != 0)
		{
			Log.e( TAG,	"InitInstance 2 : init fail.." + nRtn);
			return nRtn;
		}

		// Empty strings pass the null check above but are not stored, so earlier values survive.
		// For example, imei "" with mac null initialises but stores nothing.
		if (imei != null && !imei.equals(""))
		{
			_imei = imei;
		}
		if (mac != null && !mac.equals(""))
		{
			_macAddress = mac;
		}

		return nRtn;
	}

	public void StartServer()
	{
		// Fails silently on a licence error, then uses port 50000.
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return;
		StartServer(50000);
	}

	public void StartServer(int port)
	{
		// This overload has no licence check; a running server is rejected before the port is
		// validated.
		if (_server != null)
		{
			throw new IllegalStateException("ServerSocket is already running.");
		}

		// Ports 0 to 1023 are rejected, e.g. 80 throws while 1024 is accepted.
		if (port < 1024)
		{
			throw new IllegalArgumentException("Well-Known port number.");
		}

		_server = new ListenServer(port, _controller);

		// A newly built thread is in NEW state; the guard avoids calling start on a thread that
		// has already started.
		if (_server.getState() == Thread.State.NEW)
		{
			Log.e( TAG,	"listen start.");
			_server.start();
		}
	}

	public int GetPort()
	{
		// On licence failure it returns 19 or 104 in place of a port; with a valid licence but no
		// server it throws.
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;

		if (_server == null)
		{
			throw new IllegalStateException("ServerSocket not bound.");
		}

		return _server.getPort();
	}

	public void StopServer() throws IOException
	{
		// A licence failure or an absent server makes this a no-op, so repeated calls are
		// harmless.
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return;
		if (_server == null)
			return;

		// Stops the listener before destroying the Controller and interrupting the thread, then
		// clears the field so StartServer(int) can run again.
		_server.stopServer();

		_controller.destroy();

		_server.interrupt();
		_server = null;

		Log.e( TAG,	"StopServer.");

	}

	/* control */

	public int MediaAccreditation(String fileUrl, int dwHint)
	{
		// Pairs with the IMEI/MAC InitInstance, passing _imei, _macAddress and dwHint to the
		// Controller.
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;

		int nReturn = 0;
		Log.e( TAG,	"MediaAccreditation start : " + fileUrl + ", imei : " + _imei + ", mac : " + _macAddress);

		// Existence is checked before the extension, so a missing non-.MS4 path returns
		// SOURCE_OPEN_FAIL.
		File file = new File(fileUrl);
		if (!file.exists()) {
			return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
		}

		// The contains test alone decides after uppercasing, so "/x/a.ms4.tmp" passes.
		if (fileUrl.toUpperCase().endsWith(".MS4") || fileUrl.toUpperCase().contains(".MS4"))
		{
			nReturn = _controller.openMedia(fileUrl, _imei, _macAddress, dwHint);
		}
		else{
			nReturn = TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION;
		}
		return nReturn;			
	}

		public int MediaAccreditation(String fileUrl)
	{
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;

		int nReturn = 0;
		Log.e( TAG,	"MediaAccreditation start : " + fileUrl + ", imei : " + _imei + ", mac : " + _macAddress);

		File file = new File(fileUrl);
		if (!file.exists()) {
			return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
		}

		if (fileUrl.toUpperCase().endsWith(".MS4") || fileUrl.toUpperCase().contains(".MS4"))
		{
			// Uses _sd_cid from a Context-based InitInstance; it is null if only the IMEI/MAC
			// overload ran.
			nReturn = _controller.openMedia(fileUrl, _sd_cid);
		}
		else{
			nReturn = TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION;
		}
		return nReturn;			
	}


	public int MediaAccreditation(String fileUrl, String strCustomer)
	{
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;

		// A null customer throws NullPointerException here, before the file is checked.
		strCustomer = strCustomer.toLowerCase();
		int nReturn = 0;
		Log.e( TAG,	"MediaAccreditation start : " + fileUrl + ", imei : " + _imei + ", mac : " + _macAddress + ", key : " + strCustomer);

		File file = new File(fileUrl);
		if (!file.exists()) {
			return TMS4Encrypt.TMS4E_SOURCE_OPEN_FAIL;
		}

		if (fileUrl.toUpperCase().endsWith(".MS4") || fileUrl.toUpperCase().contains(".MS4"))
		{
			nReturn = _controller.openMedia(fileUrl, _sd_cid, strCustomer);
		}
		else{
			nReturn = TMS4Encrypt.TMS4E_INVALID_MEDIASHELL4_EXTENSION;
		}
		return nReturn;			
	}

	public String getFilePath(String filePath){

		// Needs a running server but performs no licence check.
		if (_server == null)
		{
			throw new IllegalStateException("ServerSocket not bound.");
		}
		
		String url = null;
	
		if(filePath.startsWith("http://") || filePath.startsWith("https://"))
		{
			url = "http://localhost:" + _server.getPort() + "/RemotePath=" + filePath;
		}
		else
		{
			url = "http://localhost:" + _server.getPort() + "/LocalPath=" + filePath;
		}
		if(isCheckPieVersion())
		{
			Log.d(TAG,"this is on over API level 28.");
			// replaceFirst changes only the leading scheme, not an http inside a RemotePath.
			url = url.replaceFirst("http","https");
		}

		return url;
	}
	public int OpenLocalMedia()
	{
		int rtnCode = 0;
		return rtnCode;
	}
	
	public int OpenRemoteMedia(String fileUrl)
	{
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;

		if ((!fileUrl.toUpperCase().endsWith(".MS4") && !fileUrl.toUpperCase().contains(".MS4"))
				|| (!fileUrl.toLowerCase().startsWith("http:") && !fileUrl.toLowerCase().startsWith("https:")))
		{
			throw new IllegalArgumentException("invalid url.");
		}

		return _controller.openMedia(fileUrl);
	}

	public int OpenRemoteMedia(String fileUrl, String strCustomer)
	{
		int rtnCode = verifyLicense();
		if (rtnCode != 0)
			return rtnCode;
		
		// Key checks come before URL validation, so a bad key with a bad URL returns a code
		// instead of throwing.
		if (strCustomer == null)
		{
			return TMS4Encrypt.CUSTOMER_KEY_NULL;
		}
		String strCustomerKey = getCustomerKey(strCustomer);
		if(strCustomerKey.equals(""))
			return TMS4Encrypt.CUSTOMER_KEY_NOT_MAPPING;
		Log.e( TAG,	"OpenRemoteMedia : customer key found");
		
		if ((!fileUrl.toUpperCase().endsWith(".MS4") && !fileUrl.toUpperCase().contains(".MS4"))
				|| (!fileUrl.toLowerCase().startsWith("http:") && !fileUrl.toLowerCase().startsWith("https:")))
		{
			throw new IllegalArgumentException("It doesn't start with 'http:' or 'https:' and end with '.MS4'. please check your url");
		}
		
		return _controller.openMediaStreaming(fileUrl, strCustomerKey);
	}

	private String getMacAddress() {
		// Only the interface named wlan0 is used; no such interface, a null hardware address or
		// any exception yields an empty string.
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}
				StringBuilder res1 = new StringBuilder();
				for (int i = 0; i < macBytes.length; i++) {
					// Byte values print unsigned, so -1 becomes "FF"; six bytes give 17 characters
					// after the trailing colon is removed.
					res1.append(String.format("%02X:",macBytes[i]));
				}
				if (res1.length() > 0) {
					res1.deleteCharAt(res1.length() - 1);
				}
				return res1.toString();
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/* additional control method */

	public void setAuthUrl(String authUrl)
	{
		// Written directly to the Controller without validation.
		_controller.authUrl = authUrl;
	}

	@Deprecated
	public void setMultiPlay(boolean bUseMultiPlay){
		_controller.setUseArrayList(bUseMultiPlay);
	}
	
	/* getter */

	public String GetUrl()
	{
		// These getters skip verifyLicense and read whatever LocalFileInfo the Controller
		// currently holds.
		return _controller.getLocalFileInfo().getUrl();
	}

	public String GetWatermark()
	{
		return _controller.getLocalFileInfo().getWatermark();
	}

	public String GetUserId()
	{
		return _controller.getLocalFileInfo().getUserId();
	}

	public String GetUuid()
	{
		return _controller.getLocalFileInfo().getUuid();
	}

	public String GetSellerId()
	{
		return _controller.getLocalFileInfo().getSellerId();
	}

	public String GetSellerContentId()
	{
		return _controller.getLocalFileInfo().getSellerContentId();
	}

	public int GetHint()
	{
		return _controller.getLocalFileInfo().getHint();
	}

	public int GetCompanyCode()
	{
		return _controller.getLocalFileInfo().getCompanyCode();
	}

	public int GetPolicyType()
	{
		return _controller.getLocalFileInfo().getPolicyType();
	}

	public int GetEndTime()
	{
		return _controller.getLocalFileInfo().getEndTime();
	}

	public int GetPolicyCount()
	{
		// Backed by the limit count field, not a field named policy count.
		return _controller.getLocalFileInfo().getLimitCount();
	}

	public int GetServiceLevel()
	{
		return _controller.getLocalFileInfo().getServiceLevel();
	}

	/* setter */

	public void setBufferSize(int nBufferSize)
	{
		// Written straight to the Controller field with no range check.
		_controller._bufferSize = nBufferSize;
	}

	private int checkLicense(Context context)
	{
		// The expiry branch comes first; these literal codes match those used by verifyLicense.
		if (isProgramExpired()) {
			Log.e( TAG,	"TMS4E_PROGRAM_PERIOD_END");
			return 19;
		}

		if (!isContainingPacakgeNames(context)) {
			Log.e( TAG,	"TMS4E_INVALID_OWN_PACKAGE_NAME");
			return 104;
		}
		return 0;
	}
	
	private int verifyLicense()
	{
		// Only reads flags set by the last checkLicense, so the result reflects the most recent
		// InitInstance.
		int isNotValid = 0;

		if (_isProgramExpired)
		{
				Log.e( TAG, EXPIRED_WARNING_STRING + _ExpiredDate);
				isNotValid = 19;
				return isNotValid;
		}

		if (!_isAllowedPackageName)
		{
			Log.e( TAG, "[DALVILIA] package name is invalid ");
			isNotValid = 104;
			return isNotValid;
		}
		return 0;
	}
		
	// StorageVolume is reached through reflection
	private static String getStoragePath(Context mContext, boolean is_removable) {

		// Returns the path of the first volume whose removable flag equals is_removable.
		// Reflection failures print a stack trace and return null, as does finding no match.
		StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
		Class<?> storageVolumeClazz = null;
		try { 
			storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = sm.getClass().getMethod("getVolumeList");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isRemovable = storageVolumeClazz.getMethod("isRemovable");

			Object result = getVolumeList.invoke(sm);

			final int length = Array.getLength(result);
			for (int i = 0; i < length; i++) {
				Object storageVolumeElement = Array.get(result, i);
				String path = (String) getPath.invoke(storageVolumeElement);
				boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
				if (is_removable == removable) {
					return path;
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		return null;
	}

	public String getErrorMsg(int code)
	{
		// Codes 1 to 24 have messages and the other listed codes give an empty message; unlisted
		// codes such as 30 get the default text. For example, 19 returned by checkLicense has a
		// message, while 104 gives an empty one.
		String strRtn = "";
		switch (code)
		{
			case 1	: strRtn = "TMS4EEncrypt함수의 dwHint는 0이면 안된다(적어도 힌트 하나는 줘야 한다)"; break;
			case 2	: strRtn = "읽을 파일을 못 열었다."; break;
			case 3	: strRtn = "파일을 읽지 못했다"; break;
			case 4	: strRtn = "쓸 파일이 이미 있다."; break;
			case 5	: strRtn = "쓸 파일을 못 열었다."; break;
			case 6	: strRtn = "malloc 함수가 제대로 돌지 않았다"; break;
			case 7	: strRtn = "열려고 하는 암호화 파일의 확장자가 .MS4가 아니다"; break;
			case 8	: strRtn = "제대로 만든 MediaShell4 파일이 아니다. 파일이 깨졌다."; break;
			case 9	: strRtn = "JNI 핸들 오류"; break;
			case 10	: strRtn = "fstat 함수 오류"; break;
			case 11	: strRtn = "유효하지 않은 IMEI 값"; break;
			case 12	: strRtn = "유효하지 않은 MAC 값"; break;
			case 13	: strRtn = "유효하지 않은 인증 URL"; break;
			case 14	: strRtn = "인터넷 연결 실패"; break;
			case 15	: strRtn = "pc 버전에서 나오는 오류 ( 안드로이드 무시 )"; break;
			case 16	: strRtn = "시간값 잘못됨"; break;
			case 17	: strRtn = "재생가능한 시간이 지났다."; break;
			case 18	: strRtn = "재생가능한 횟수가 지났다."; break;
			case 19	: strRtn = "프로그램 사용 기간이 끝났다."; break;
			case 20	: strRtn = "이미 바인딩 된 파일이다 "; break;
			case 21	: strRtn = "웹서버 초기화 실패"; break;
			case 22	: strRtn = "테르텐 인증 실패(고객사 관리 기능)"; break;
			case 23	: strRtn = "바인딩 되지 않은 파일이다."; break;
			case 24	: strRtn = "푸터파일을 여는데 실패했다."; break;
			case 25	: strRtn = ""; break;
			case 26	: strRtn = ""; break;
			case 27	: strRtn = ""; break;
			case 28	: strRtn = ""; break;
			case 35	: strRtn = ""; break;
			case 36	: strRtn = ""; break;
			case 37	: strRtn = ""; break;
			case 38	: strRtn = ""; break;
			case 39	: strRtn = ""; break;
			case 101	: strRtn = ""; break;
			case 102	: strRtn = ""; break;
			case 103	: strRtn = ""; break;
			case 104	: strRtn = ""; break;
			case 500	: strRtn = ""; break;
			case 501	: strRtn = ""; break;
			case 550	: strRtn = ""; break;
			case 590	: strRtn = ""; break;
			case 591	: strRtn = ""; break;
			case 600	: strRtn = ""; break;
			case 700	: strRtn = ""; break;
			case 701	: strRtn = ""; break;
			case 702	: strRtn = ""; break;
			case 703	: strRtn = ""; break;
			case 1001	: strRtn = ""; break;
			default	: strRtn = "에러값이 정의되어 있지 않습니다."; break;
		}
		return strRtn;
	}
}
