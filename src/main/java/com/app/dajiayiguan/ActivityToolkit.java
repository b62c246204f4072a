/*
 * Keeps one shared helper bound to an Activity that the app supplies through setContext, and
 * routes common UI, storage, network, image, GPS and login tasks through it. Most methods use the
 * stored activity, so setContext must run before them. Preferences go to one private
 * SharedPreferences file, and layout resources are found by name through a reflective ID cache.
 * Images are downloaded into a cache directory under the MD5 of their URL, and getLocalCacheBitmap
 * later reads them back under that same name. Calls that may come from worker threads post their
 * dialog or toast work to the activity's UI thread, and every login failure ends in LoginActivity.
 */
package com.app.dajiayiguan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityToolkit
{

public static final boolean DEBUG = false;

/**
 * Callback for getLocation; it is called on getLocation's polling thread, not on the UI thread,
 * once a last known GPS location exists.
 */
static interface PBActivityToolkit
{
	void onGetLastKnownLocation(Location loc);

}
private static ActivityToolkit instance = null;

/**
 * Lazy singleton: the first call builds the instance and runs init, which asks UserDataManager for
 * department info before any activity has been set.
 */
public static ActivityToolkit getInstance()
{
	if (instance == null)
	{
		instance = new ActivityToolkit();
		instance.init();
	}

	return instance;
}

/**
 * Null until setContext is called, and most methods use it without a null check, so calling them
 * before setContext throws NullPointerException.
 */
private Activity activity;

public void setContext(Activity context)
{
	activity = context;
}

public void init()
{
	UserDataManager.getInstance().requestForDepartmentInfo();
}

/**
 * Returns null both for a null key and for a key that is not stored; all preference helpers share
 * the same private file, so values set by the setters are read back here.
 */
public String getNSDefaultValue(String key)
{
	if (key != null)
	{

		SharedPreferences sharedPref = activity.getSharedPreferences("APP_dajiayiguan", Context.MODE_PRIVATE);
		return sharedPref.getString(key, null);
	}
	else
		return null;

}

/**
 * Returns 0 both for a missing key and for a stored 0, so callers cannot tell the two apart.
 */
public int getNSDefaultInt(String key)
{
	if (key != null)
	{

		SharedPreferences sharedPref = activity.getSharedPreferences("APP_dajiayiguan", Context.MODE_PRIVATE);
		return sharedPref.getInt(key, 0);
	}
	else
		return 0;

}

/**
 * A null val removes the key instead of storing it, so a later getNSDefaultValue returns null
 * again; commit writes synchronously on the calling thread.
 */
public void setNSDefaultValue(String key, String val)
{
	if (key == null || activity == null)
		return;

	SharedPreferences sharedPref = activity.getSharedPreferences("APP_dajiayiguan", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();
	if (val == null)
		editor.remove(key);
	else
		editor.putString(key, val);
	editor.commit();

}

public void setNSDefaultInt(String key, int val)
{
	if (key == null || activity == null)
		return;

	SharedPreferences sharedPref = activity.getSharedPreferences("APP_dajiayiguan", Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = sharedPref.edit();
	editor.putInt(key, val);
	editor.commit();

}

/**
 * Maps keys such as "id.dialog_view" to the int found in the generated R class; only successful
 * lookups are stored, so a failed name is looked up again on every call.
 */
private JSONObject resIDCache = new JSONObject();

/**
 * Finds a resource ID by name through reflection, so layouts and views can be referenced as
 * strings; returns 0 when the class or field is missing, and callers pass that 0 on unchecked.
 */
protected int getResourceID(String nestClass, String fieldName)
{
	String key = nestClass + "." + fieldName;
	if (resIDCache.has(key))
	{
		return resIDCache.optInt(key);
	}
	else
	{
		try
		{

			// "R$" plus the type name is the JVM binary name of the nested class R.<nestClass>.
			Class cls = Class.forName(activity.getPackageName() + ".R$" + nestClass);

			// The field is static, so null is passed as the instance.
			int id = cls.getDeclaredField(fieldName).getInt(null);
			resIDCache.put(key, id);
			return id;

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	return 0;

}

/**
 * Holds only the dialog from the latest showLoadingDialog; a second show replaces the reference,
 * so hideLoadingDialog reaches only the newest dialog.
 */
Dialog loadingDialog = null;

/**
 * Builds and shows a fresh dialog on the calling thread, so it has to be called from the UI
 * thread.
 */
public void showLoadingDialog()
{
	loadingDialog = createLoadingDialog(activity);
	loadingDialog.show();

}

/**
 * Posted to the UI thread so worker threads, such as getLocation's poller, can call it; the
 * reference is kept after dismissal.
 */
public void hideLoadingDialog()
{
	activity.runOnUiThread(new Runnable()
	{
		public void run()
		{
			if (loadingDialog != null)
			{
				loadingDialog.hide();
				loadingDialog.dismiss();
			}
		}
	});

}

/**
 * Posted to the UI thread so background callbacks such as autoLogin's can call it.
 */
public void showToast(final String msg)
{
	activity.runOnUiThread(new Runnable()
	{
		public void run()
		{
			Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
		}
	});

}

/**
 * Inflates loading_dialog by name, starts the image animation and uses the inner dialog_view as
 * content; the dialog is not cancelable, so only hideLoadingDialog closes it.
 */
public Dialog createLoadingDialog(Context context)
{

	LayoutInflater inflater = LayoutInflater.from(context);
	View v = inflater.inflate(getResourceID("layout", "loading_dialog"), null);
	LinearLayout layout = (LinearLayout) v.findViewById(getResourceID("id", "dialog_view"));
	ImageView spaceshipImage = (ImageView) v.findViewById(getResourceID("id", "dialog_img"));
	TextView tipTextView = (TextView) v.findViewById(getResourceID("id", "dialog_tipTextView"));

	Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context,
	        getResourceID("layout", "loading_animation"));

	spaceshipImage.startAnimation(hyperspaceJumpAnimation);
	tipTextView.setText("加载中");

	Dialog loadingDialog = new Dialog(context);
	loadingDialog.setCancelable(false);
	loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

	loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
	        LinearLayout.LayoutParams.WRAP_CONTENT));

	return loadingDialog;

}


/**
 * Lets callers on other threads show the dialog; the listener gets the clicked button, tagged 1
 * for the first and 2 for the second.
 */
public void showDialogInUIThread(final String title, final String content, final String cancel, final String other,
        final OnClickListener listener)
{
	activity.runOnUiThread(new Runnable()
	{
		public void run()
		{
			showDialog(title, content, cancel, other, listener);
		}
	});

}

protected void showDialog(String title, String content, String yes, String no, final OnClickListener listener)
{
	showCustomDialog(activity, title, content, yes, no, listener);
}

public String getStaticPackageName()
{
	return activity.getPackageName();
}

public String getPrivateStoragePath()
{
	// Path of the app's internal files directory.
	return activity.getFilesDir().toString();
}

/**
 * Returns the versionName, or null when no activity is set or the lookup throws.
 */
public String getPackageVersion()
{
	if (activity == null)
	{
		return null;
	}

	try
	{
		return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
	}
	catch (Exception e)
	{

		e.printStackTrace();
	}

	return null;

}

/**
 * Returns the versionCode, or 0 when no activity is set or the lookup throws.
 */
public int getPackageCode()
{
	if (activity == null)
	{
		return 0;
	}

	try
	{
		return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
	}
	catch (Exception e)
	{

		e.printStackTrace();
	}
	return 0;

}

/**
 * A null link is ignored, and a failure to start the intent is only printed.
 */
public void openURLByBrowser(String link)
{
	if (link != null)
	{
		try
		{

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			activity.startActivity(browserIntent);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}

/**
 * Copies the raw bytes of drawable "icon" to icon.png under UserDataManager's SD-card path;
 * try-with-resources closes both streams, and errors are only printed.
 */
public void copyIconToSDCard()
{

	String savePath = UserDataManager.getInstance().getSDCardStoragePath();
	try (InputStream is = activity.getResources().openRawResource(getResourceID("drawable", "icon"));
	        FileOutputStream fos = new FileOutputStream(savePath + "/icon.png"))
	{
		byte[] buffer = new byte[8192];
		int count = 0;
		while ((count = is.read(buffer)) > 0)
		{
			fos.write(buffer, 0, count);
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}

}

/**
 * The body is empty, so every logDebug call, including autoLogin's, discards its message.
 */
public void logDebug(String msg)
{
}

public void openDownloadLink(String url)
{

	openURLByBrowser(url);
}

/**
 * Addresses sys_email from the login data, with an empty subject and body.
 */
public void writeEmailToSupport()
{

	String title = "";
	String email = UserDataManager.getInstance().getLoginData().optString("sys_email");
	String[] recipients = new String[] { email };

	String dlgTitle = "发送邮件";
	String body = "";


	Intent send = new Intent(Intent.ACTION_SENDTO);
	StringBuilder emailStrBuilder = new StringBuilder("mailto:" + Uri.encode(recipients[0]) + "?");

	emailStrBuilder.append("subject=" + Uri.encode(title));


	emailStrBuilder.append("&body=" + Uri.encode(body));

	String uriText = emailStrBuilder.toString();
	Uri uri = Uri.parse(uriText);
	send.setData(uri);

	// When no app handles ACTION_SENDTO, the fallback is a plain-text ACTION_SEND that carries the
	// same recipient as an extra, so a chooser is still shown.
	List<ResolveInfo> resolveInfos = activity.getPackageManager().queryIntentActivities(send, 0);
	if (!resolveInfos.isEmpty())
	{

		activity.startActivity(Intent.createChooser(send, dlgTitle));
	}
	else
	{

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.putExtra(Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		intent.setType("text/plain");
		activity.startActivity(Intent.createChooser(intent, dlgTitle));
	}

}

/**
 * A non-static inner class, so it needs an enclosing ActivityToolkit; getMD5 digests
 * val.getBytes() in the platform default charset and throws on a null val.
 */
public class MD5
{
	public String getMD5(String val) throws NoSuchAlgorithmException
	{
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(val.getBytes());
		byte[] m = md5.digest();

		return getString(m);
	}

	/**
	 * Appends each digest byte as a signed decimal with no padding or separator; for example,
	 * bytes 0x0F and 0xF0 give "15-16".
	 */
	private String getString(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			sb.append(b[i]);
		}

		return sb.toString();
	}
}

/**
 * Queue of JSON objects whose "url" values startDownload fetches in order; the head entry is the
 * one being downloaded.
 */
ArrayList<JSONObject> downloadList = new ArrayList<JSONObject>();
boolean downloading = false;

// 依次下载列表中的图片，每完成一个移出列表后继续下一个
private void startDownload()
{
	// An empty queue ends the chain and clears the downloading flag.
	if (downloadList.size() == 0)
	{
		downloading = false;
		return;
	}

	final String url = downloadList.get(0).optString("url");
	// Each item gets its own thread, and that thread calls startDownload again when it finishes,
	// so downloads run one after another.
	new Thread()
	{
		public void run()
		{
			requestRemoteBitMap(url);
			// The size check keeps remove(0) from failing when clearDownloadList has emptied the
			// queue during a download.
			if (downloadList.size() > 0)
			{
				downloadList.remove(0);
			}
			startDownload();
		}
	}.start();

}

/**
 * Saves the URL's body as cache path plus the MD5 of the URL and returns that path; it returns
 * null for an empty or malformed URL and for any I/O failure. The path and name are joined with no
 * separator, so the cache path has to end with one.
 */
public static String requestRemoteBitMap(String images_url)
{

	if (images_url == null || images_url.length() == 0)
	{
		return null;
	}

	String fileName = MD5Util.getMD5String(images_url);

	URL myFileUrl = null;
	try
	{
		myFileUrl = new URL(images_url);
	}
	catch (MalformedURLException e)
	{
		e.printStackTrace();
		return null;
	}

	String path = UserDataManager.getInstance().getCacheStoragePath();
	try
	{
		HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
		conn.setDoInput(true);
		conn.connect();
		int bytesum = 0;
		int byteread = 0;
		try (InputStream inStream = conn.getInputStream();
		        FileOutputStream fs = new FileOutputStream(path + fileName))
		{
			byte[] buffer = new byte[1444];
			while ((byteread = inStream.read(buffer)) != -1)
			{
				bytesum += byteread;
				System.out.println("download:" + bytesum);
				fs.write(buffer, 0, byteread);
			}
			inStream.close();
			fs.close();
			// The empty "~" marker beside the file is created only after the whole body has been
			// written without an exception.
			File tmpFile = new File(path + fileName + "~");
			tmpFile.createNewFile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;

		}
		finally
		{
			// Runs whether the copy succeeded or failed, so the connection is always released.
			conn.disconnect();
		}
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return null;
	}

	return path + fileName;
}

/**
 * Drops pending items only; a download already running still finishes.
 */
public void clearDownloadList()
{
	downloadList.clear();
}

/**
 * Hashes the URL the same way requestRemoteBitMap does, so it finds that file; it returns null
 * when UserDataManager reports no cached file or when decoding fails.
 */
public Bitmap getLocalCacheBitmap(String images_url)
{

	if (images_url == null || images_url.length() == 0)
	{
		return null;
	}

	String fileName = MD5Util.getMD5String(images_url);

	String fileFullPath = UserDataManager.getInstance().getCacheStoragePath() + fileName;
	if (UserDataManager.getInstance().isCacheFileExist(fileName))
	{

		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// 使用RGB_565解码，比默认的ARGB_8888占用更少内存
		bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		// 设置图片可以被回收，创建bitmap用于存储Pixel的内存空间在系统内存不足时可以被回收
		bitmapFactoryOptions.inPurgeable = true;
		return BitmapFactory.decodeFile(fileFullPath, bitmapFactoryOptions);

	}

	return null;

}

/**
 * Scales each axis to the target separately; for example, 200x100 to 100x100 uses factors 0.5 and
 * 1.0. When a new bitmap is made, the source is recycled, so callers must use only the returned
 * bitmap. On OutOfMemoryError it returns null before the source is recycled.
 */
public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height)
{
	if (bitmap == null)
		return null;

	try
	{
		Matrix matrix = new Matrix();
		matrix.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());

		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// at its own size the platform hands back the source itself, which must stay usable
		if (bitmap2 != bitmap && !bitmap.isRecycled())
		{
			bitmap.recycle();
		}

		System.gc();
		return bitmap2;
	}
	catch (OutOfMemoryError e)
	{
		e.printStackTrace();
		return null;
	}

}

/**
 * False when there is no active network or when it is not Wi-Fi.
 */
public boolean isWifiConnected()
{
	ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
	{
		return true;
	}
	return false;

}

public void openFileByType(FileType type, String filePath)
{

	Intent intent = new Intent(Intent.ACTION_VIEW);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	Uri uri = Uri.fromFile(new File(filePath));
	switch (type)
	{
	case TYPE_WORD:
		intent.setDataAndType(uri, "application/msword");
		break;
	case TYPE_EXCEL:
		intent.setDataAndType(uri, "application/vnd.ms-excel");
		break;
	case TYPE_PPT:
		intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
		break;
	case TYPE_PDF:
		intent.setDataAndType(uri, "application/pdf");
		break;
	case TYPE_MP4:
		intent.setDataAndType(uri, "video/*");
		break;
	case TYPE_AVI:
		intent.setDataAndType(uri, "video/*");
		break;
	default:
		break;
	}
	activity.startActivity(intent);

}

/**
 * TYPE_NONE and TYPE_URL have no case in openFileByType.
 */
enum FileType
{
	TYPE_NONE, TYPE_WORD, TYPE_EXCEL, TYPE_PPT, TYPE_PDF, TYPE_MP4, TYPE_AVI, TYPE_URL
}

/**
 * Set by getLocation before either listener is registered; gpsListener and the polling thread both
 * read it.
 */
private LocationManager locationManager;
private GpsStatus gpsstatus;

/**
 * Requests GPS updates only when no last known location exists yet, then polls on a background
 * thread. A location already present is reported on the thread's first check. Each check that
 * finds nothing increments i; after the fourth i becomes 4 and the loop ends, so the thread sleeps
 * 5 s only after the first three checks, about 15 s in total.
 */
public void getLocation(final PBActivityToolkit listener)
{
	locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

	final String currentProvider = locationManager.getProvider(LocationManager.GPS_PROVIDER).getName();
	Location currentLocation = locationManager.getLastKnownLocation(currentProvider);

	if (currentLocation == null)
	{
		// Zero interval and distance keep the GPS searching; locationListener only logs, and the
		// poller picks up the fix through getLastKnownLocation.
		locationManager.requestLocationUpdates(currentProvider, 0, 0, locationListener);
	}

	locationManager.addGpsStatusListener(gpsListener);

	new Thread()
	{
		public void run()
		{
			int i = 0;
			while (true)
			{
				Location currentLocation = locationManager.getLastKnownLocation(currentProvider);
				if (currentLocation != null)
				{
					listener.onGetLastKnownLocation(currentLocation);

					Log.d("Location", "Latitude:" + currentLocation.getLatitude());
					Log.d("Location", "Longitude:" + currentLocation.getLongitude());

					locationManager.removeGpsStatusListener(gpsListener);
					locationManager.removeUpdates(locationListener);

					return;
				}
				else
				{
					Log.d("Location", "Latitude:0");
					Log.d("Location", "location:0");
				}

				i++;
				if (i > 3)
					break;

				try
				{
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
					// An interrupt is only logged, and polling goes on.
					Log.e("Location", e.getMessage());
				}

			}

			// no fix after the retries: stop listening, so that the GPS is not kept on
			locationManager.removeGpsStatusListener(gpsListener);
			locationManager.removeUpdates(locationListener);
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// no fix after the retries: close the caller's loading dialog
					hideLoadingDialog();
					Toast.makeText(activity, "连接GPS异常", Toast.LENGTH_SHORT).show();

				}

			});
		}

	}.start();

}

/**
 * On each satellite-status event it counts the reported satellites, shows the count in a toast,
 * and unregisters itself when the count is zero.
 */
private GpsStatus.Listener gpsListener = new GpsStatus.Listener()
{

	public void onGpsStatusChanged(int event)
	{

		gpsstatus = locationManager.getGpsStatus(null);

		switch (event)
		{
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			// 第一次定位
			break;

		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// 卫星状态改变
			Toast.makeText(activity, "GPS_EVENT_SATELLITE_STATUS", Toast.LENGTH_SHORT).show();

			Iterable<GpsSatellite> gpsSatellites = gpsstatus.getSatellites();

			Iterator<GpsSatellite> it = gpsSatellites.iterator();
			int satelliteCount = 0;

			while (it.hasNext())
			{
				it.next();
				// 遍历一下访问当前Gps卫星数量
				satelliteCount++;

			}

			Toast.makeText(activity, "Satellite Count:" + satelliteCount, Toast.LENGTH_SHORT).show();

			if (satelliteCount == 0)
			{

				locationManager.removeGpsStatusListener(this);
			}

			break;

		case GpsStatus.GPS_EVENT_STARTED:
			// 定位启动

			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			// 定位结束
			Log.d("Location", "GPS_EVENT_STOPPED");

			break;

		}
	}

};

/**
 * Only logs; it exists so that requestLocationUpdates has a listener to keep the provider running.
 */
private LocationListener locationListener = new LocationListener()
{

	public void onLocationChanged(Location location)
	{
		Log.d("Location", "onLocationChanged");
	}

	public void onProviderDisabled(String provider)
	{
		Log.d("Location", "onProviderDisabled");
	}

	public void onProviderEnabled(String provider)
	{
		Log.d("Location", "onProviderEnabled");
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		Log.d("Location", "onStatusChanged");
	}

};

/**
 * Result in meters from Location.distanceBetween; the one-element array receives only the
 * distance, not the bearings.
 */
public double getDistance(double lat1, double lon1, double lat2, double lon2)
{

	float[] results = new float[1];
	Location.distanceBetween(lat1, lon1, lat2, lon2, results);

	return results[0];
}

/**
 * show() runs first so the dialog window exists before its content is replaced; each listed button
 * calls the listener and then dismisses the dialog.
 */
public static AlertDialog showLayoutDialog(Context context, int layoutID, int[] buttonIds,
        final OnClickListener listener)
{
	final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	alertDialog.show();
	Window window = alertDialog.getWindow();
	window.setContentView(layoutID);

	for (int i = 0; i < buttonIds.length; i++)
	{
		View btn1 = window.findViewById(buttonIds[i]);
		OnClickListener l = new OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (listener != null)
					listener.onClick(arg0);
				alertDialog.dismiss();
			}
		};

		btn1.setOnClickListener(l);
	}

	return alertDialog;

}

/**
 * Same show-then-replace pattern with alert_dialog; the first button is tagged 1 and the second 2,
 * so one listener can tell them apart. A null no hides the second button, and the listener runs
 * before dismiss.
 */
public static AlertDialog showCustomDialog(Context context, String title, String msg, String yes, String no,
        final OnClickListener listener)
{

	final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	alertDialog.show();
	Window window = alertDialog.getWindow();
	window.setContentView(R.layout.alert_dialog);

	TextView tv_title = (TextView) window.findViewById(R.id.textView1);
	tv_title.setText(title);

	TextView tv_message = (TextView) window.findViewById(R.id.textView2);
	tv_message.setText(msg);
	Button btn1 = (Button) window.findViewById(R.id.Button01);
	btn1.setText(yes);
	btn1.setTag(1);

	Button btn2 = (Button) window.findViewById(R.id.imageButton03);
	if (no == null)
	{
		btn2.setVisibility(View.GONE);
	}
	else
	{
		btn2.setText(no);
	}
	btn2.setTag(2);
	OnClickListener l = new OnClickListener()
	{
		public void onClick(View arg0)
		{
			if (listener != null)
				listener.onClick(arg0);
			alertDialog.dismiss();
		}
	};

	btn1.setOnClickListener(l);
	btn2.setOnClickListener(l);

	return alertDialog;

}


/**
 * Does nothing when the source is missing, overwrites an existing destination, and only prints
 * errors.
 */
public void copyFile(String oldPath, String newPath)
{ // 复制单个文件

	try
	{
		int bytesum = 0;
		int byteread = 0;
		File oldfile = new File(oldPath);
		if (oldfile.exists())
		{ // 文件存在时

			try (InputStream inStream = new FileInputStream(oldPath); // 读入原文件
			        FileOutputStream fs = new FileOutputStream(newPath))
			{
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1)
				{
					bytesum += byteread; // 字节数 文件大小
					System.out.println("copyfile:" + bytesum);
					fs.write(buffer, 0, byteread);
				}
			}
		}
	}
	catch (Exception e)
	{
		System.out.println("复制单个文件操作出错");
		e.printStackTrace();

	}

}

/**
 * Separates single and double clicks with a 300 ms window. A first click clears waitDouble and
 * starts a timer thread; a second click within the window sets it back and calls OnDoubleClick at
 * once, so the timer sends nothing. For clicks at 0 and 200 ms that gives a double; for clicks at
 * 0 and 400 ms it gives a single, and the 400 ms click starts a new window. A null listener leaves
 * the view unchanged.
 */
public static void registerDoubleClickListener(View view, final OnDoubleClickListener listener)
{
	if (listener != null)
	{
		view.setOnClickListener(new OnClickListener()
		{
			private static final int DOUBLE_CLICK_TIME = 300;
			// Volatile because the click thread writes it and the timer thread reads it.
			private volatile boolean waitDouble = true;

			@Override
			public void onClick(final View v)
			{
				if (waitDouble)
				{
					waitDouble = false;

					new Thread()
					{
						public void run()
						{
							try
							{
								Thread.sleep(DOUBLE_CLICK_TIME);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}

							if (!waitDouble)
							{
								waitDouble = true;
								Message msg = handler.obtainMessage();
								msg.obj = v;
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
				else
				{
					waitDouble = true;
					listener.OnDoubleClick(v);
				}

			}

			// Created along with the click listener on the registering thread, so OnSingleClick
			// runs on that thread's looper.
			private Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					listener.OnSingleClick((View) msg.obj);
				}
			};

		});
	}

}

public static interface OnDoubleClickListener
{

	void OnSingleClick(View v);

	void OnDoubleClick(View v);
}

/**
 * Chooses the largest power-of-two sample size that keeps both sides at least wantSize. For
 * 1000x800 and wantSize 200: 500x400 gives scale 2, 250x200 gives scale 4, and the next halving
 * falls below 200, so scale 4 is used. An IOException, such as a missing file, returns null.
 */
public static Bitmap decodeFile(File f, int wantSize)
{
	try
	{
		// decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the dimensions, with no pixel memory.
		o.inJustDecodeBounds = true;
		try (FileInputStream in = new FileInputStream(f))
		{
			BitmapFactory.decodeStream(in, null, o);
		}

		// Find the correct scale value. It should be the power of 2.
		final int REQUIRED_SIZE = wantSize;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		while (true)
		{
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
				break;
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// A new stream is opened because the first one was consumed by the bounds pass.
		try (FileInputStream in = new FileInputStream(f))
		{
			return BitmapFactory.decodeStream(in, null, o2);
		}
	}
	catch (IOException e)
	{
	}
	return null;
}

/**
 * Goes to LoginActivity when the saved username or password is missing or empty. Otherwise it
 * posts them, the channel ID when present, and deviceType "3" to user/login. A failed reply shows
 * its errorMsg, or opens login directly when there is none. Success with errorCode 1 sends the
 * request again. Any other success saves the whole response and reloads the user data.
 */
public void autoLogin()
{
	String username_login = UserDataManager.getInstance().getUserName_login();
	String password_login = UserDataManager.getInstance().getPassWord_login();

	if (username_login == null || username_login.length() <= 0 || password_login == null
	        || password_login.length() <= 0)
	{
		openLoginActivity();
		return;
	}

	String channelid = UserDataManager.getInstance().getChannelId();

	RequestParams params = new RequestParams();

	params.put("username", username_login);
	params.put("password", password_login);

	if (channelid != null && channelid.length() > 0)
	{
		params.put("channelid", channelid);
	}
	params.put("deviceType", "3");
	PBHttpHelper.post(UserDataManager.API_PATH + "user/login", params, new AsyncHttpResponseHandler()
	{
		@Override
		public void onSuccess(String data)
		{
			ActivityToolkit.getInstance().logDebug("data:" + data);
			JSONObject obj;
			try
			{
				obj = new JSONObject(data);
				boolean success = obj.optBoolean("success");
				if (!success)
				{
					final String errorMsg = obj.optString("errorMsg");
					if (errorMsg != null && errorMsg.length() > 0)
					{

						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{

								ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, new OnClickListener()
								{
									@Override
									public void onClick(View v)
									{
										// Tag 1 is the yes button from showCustomDialog; the other
										// button is hidden because null was passed as no.
										int tag = (Integer) v.getTag();
										if (tag == 1)
										{
											activity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													openLoginActivity();
												}
											});
										}
									}
								});
							}
						});
					}
					else
					{
						openLoginActivity();
					}
				}
				else
				{
					int errorCode = obj.optInt("errorCode");
					if (errorCode == 1)
					{
						autoLogin();
					}
					else
					{
						JSONArray array = obj.optJSONArray("data");
						JSONObject dataObj = array.optJSONObject(0);
						// The credentials are added to the first data entry, so they are saved
						// with the response.
						dataObj.put("username_login", username_login);
						dataObj.put("password_login", password_login);
						UserDataManager.getInstance().saveUserInfoToLocalFile(obj.toString());
						UserDataManager.getInstance().loadUserData();
					}

				}
			}
			catch (Exception e)
			{
				// 应答无法解析或没有用户数据：与请求失败一样回到登录页
				e.printStackTrace();
				ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
				openLoginActivity();
			}
		}

		@Override
		public void onFailure(Throwable arg0)
		{
			ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
			arg0.printStackTrace();

			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					openLoginActivity();
				}
			});

		}

	});

}

/**
 * Starts LoginActivity from the stored activity without finishing the current one.
 */
public void openLoginActivity()
{
	Intent intent = new Intent(activity, LoginActivity.class);
	activity.startActivity(intent);
}

}
