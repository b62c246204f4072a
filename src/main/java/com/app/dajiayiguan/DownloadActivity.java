/*
 * Downloads the file named by the intent's "url" and "fileName" extras to a "~"-suffixed temporary
 * path, then renames it into place, opens it according to the "fileType" extra and closes the
 * screen. Progress callbacks go through mHandler so that only the handler's thread touches the
 * text view. mLoader is kept so that onDestroy can disconnect it.
 */
package com.app.dajiayiguan;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

public class DownloadActivity extends BaseActivity {

	PBAsyncFileLoader mLoader;
	TextView mTextView1;
	/**
	 * This handler is created while the activity is constructed on the UI thread, so handleMessage
	 * runs there. Each message's obj already holds the finished progress text.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			String txt = (String) msg.obj;
			mTextView1.setText(txt);
		}
	};
	
	/**
	 * The array is indexed by the numeric "fileType" extra: "0" maps to TYPE_NONE, "4" to TYPE_PDF
	 * and "6" to TYPE_AVI. Reordering it changes which type every value opens.
	 */
	ActivityToolkit.FileType[] fileTypes = { ActivityToolkit.FileType.TYPE_NONE, ActivityToolkit.FileType.TYPE_WORD,
			ActivityToolkit.FileType.TYPE_EXCEL, ActivityToolkit.FileType.TYPE_PPT, ActivityToolkit.FileType.TYPE_PDF,
			ActivityToolkit.FileType.TYPE_MP4 ,ActivityToolkit.FileType.TYPE_AVI};


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoader != null) {
			mLoader.disConnect();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;

		View v = View.inflate(this, R.layout.activity_download, null);
		
		mContentLayout.addView(v, params);

		mTextView1 = (TextView) mContentLayout.findViewById(R.id.textView1);

		mTitleView.setText("下载");

		// With a missing or empty url no download starts and the screen stays as inflated.
		final String ftype = (String) getIntent().getExtras().get("fileType");
		String url = (String) getIntent().getExtras().get("url");
		String fileName = (String) getIntent().getExtras().get("fileName");

		if (url != null && url.length() > 0) {

			// The download only starts when external storage is mounted. Otherwise a dialog
			// appears, and its button closes the activity.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				final String localFile = UserDataManager.getInstance().getLocalDownloadFullPath(fileName);

				// download to a temporary "~" file, renamed once complete
				mLoader = new PBAsyncFileLoader(url, localFile + "~",
						new FileLoaderCallback() {
							@Override
							public void fileLoaded(PBAsyncFileLoader loader,
									boolean isSuccess) {

								if (isSuccess) {

									File oldFile = new File(localFile+"~");
									File newFile = new File(localFile);

									// The activity closes only when the rename succeeds. If the
									// rename fails, a toast is shown and the completed "~" file
									// stays on disk.
									if (oldFile.renameTo(newFile)) {
										openFileByType(Integer.valueOf(ftype),localFile);
										Log.d("DOWNLOAD", "COMPLETED");

										DownloadActivity.this.finish();
									}
									else
									{
										ActivityToolkit.getInstance().showToast("重命名文件失败");
									}

								}
								else
								{
									// 下载失败：删除未完成的临时文件，提示后关闭
									new File(localFile+"~").delete();
									ActivityToolkit.getInstance().showToast("下载失败");
									DownloadActivity.this.finish();
								}

							}

							@Override
							public void fileLoadingPercent(
									PBAsyncFileLoader loader, int percent) {

								// For example, percent 42 becomes "下载中 42%". msg.what is set, but
								// handleMessage ignores it.
								String text = "下载中 " + percent + "%";
								Message msg = new Message();
								msg.what = 1;
								msg.obj = text;
								mHandler.sendMessage(msg);
								
								Log.d("DOWNLOAD", "P:"+percent);
							}
						});

				mLoader.load();

				Log.d("DOWNLOAD", "Start:" + url);
			}
			else
			{
				ActivityToolkit.showCustomDialog(this, "提示", "没有检查到存储卡", "确定", null,
	    				 new View.OnClickListener(){
	    					@Override
	    					public void onClick(View arg0) {
	    						
	    						DownloadActivity.this.finish();
	    					}
	    					
	    				 });
			}
		}
		


	}
	
	/**
	 * A fileType outside 0..6 throws ArrayIndexOutOfBoundsException. The catch turns it into the
	 * "cannot open" toast, as it does any failure from the opener.
	 */
	private void openFileByType(int fileType,String filePath){
		try {
			ActivityToolkit.getInstance().openFileByType(fileTypes[fileType],filePath);
		} catch (Exception e) {
			e.printStackTrace();
			ActivityToolkit.getInstance().showToast("无法打开文件 " + filePath);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
