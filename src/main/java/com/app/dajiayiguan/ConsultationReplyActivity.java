/*
 * Collects a consultation request, made of a title, a description and up to six pictures, and
 * posts it to the server. Each picture slot is an ImageView whose tag holds the chosen file path,
 * and the slots are kept so that the filled ones come first, followed by a single visible empty
 * slot. The right button checks the text, then a background thread uploads each tagged picture and
 * collects the returned hrefs into fileList; submitReply then posts the form with those hrefs
 * joined by commas. The title and description are held in static fields across instances and
 * cleared after a successful post. resIdSelected and cameraFile carry the tapped slot and the
 * capture target from the picker dialog to onActivityResult.
 */
package com.app.dajiayiguan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultationReplyActivity extends BaseActivity {

	/**
	 * Slot view ids in display order. Compacting, revealing and counting all go by this index
	 * order, so reordering it changes which slot appears next.
	 */
	int[] replyResids = new int[]{R.id.imageView1,R.id.ImageView02,R.id.ImageView03,R.id.ImageView04,R.id.ImageView05,R.id.ImageView06};
	
	/**
	 * Hrefs returned by picture uploads. It is cleared at the start of each submit and filled by
	 * the upload thread; submitReply joins it into the file_paths parameter.
	 */
	ArrayList<String> fileList = new ArrayList<String>();
	
	/**
	 * Id of the slot last tapped. onActivityResult puts the new picture here, and the delete
	 * handler clears this slot.
	 */
	int resIdSelected = 0;
	
	/** The file the camera was last asked to write its capture to. */
	File cameraFile;
	
	Spinner spinner_department,spinner_office,spinner_sex;
	
	ArrayAdapter<String> adapter_sex,adapter_department,adapter_office;
	
	/**
	 * Sent as sex, departmentid and specialty by onRegistClicked.
	 */
	int current_sex_id,current_department_id,current_office_id;
	
	/**
	 * Static so the typed text outlives this instance: onDestroy writes them and onCreate puts
	 * them back into the fields.
	 */
	static String lastTitle = "" , lastContent = "";
	@Override
	protected void onDestroy(){
		// Read before super.onDestroy, while the views still hold the user's text.
		lastTitle = ((EditText)mContentLayout.findViewById(R.id.EditText02)).getText().toString();
		lastContent = ((EditText)mContentLayout.findViewById(R.id.editText1)).getText().toString();
		super.onDestroy();
	}
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(0, 0);  
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		View v = View.inflate(this, R.layout.activity_consultation_reply, null); 
		mContentLayout.addView(v, params);  

		mTitleView.setText("会诊申请");
		
		// Starts at 1, so only the first slot is visible at first; each picture added reveals the
		// slot after it.
		for(int i = 1; i < replyResids.length; i++){
			ImageView iv = (ImageView) mContentLayout.findViewById(replyResids[i]);
			iv.setVisibility(View.GONE);
		}
		
		setRightButtonVisible(true);
		mRightImageView.setVisibility(View.GONE);
		
		
		TextView btnCommit = (TextView) findViewById(R.id.textView2);
		btnCommit.setText("提交");
		btnCommit.setVisibility(View.VISIBLE);
		
		// restore the text kept from the previous instance
		((EditText)mContentLayout.findViewById(R.id.EditText02)).setText(lastTitle);
		((EditText)mContentLayout.findViewById(R.id.editText1)).setText(lastContent);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
	}
	
	
	/**
	 * Checks that title and details are not empty, showing a prompt and returning on the first
	 * empty one, then fills params with the text and the three selection ids and shows the loading
	 * dialog.
	 */
	public void onRegistClicked(View v){
		RequestParams params = new RequestParams();
		String title = ((EditText)mContentLayout.findViewById(R.id.EditText02)).getText().toString();
		String details = ((EditText)mContentLayout.findViewById(R.id.editText1)).getText().toString();
        
        if(title == null || title.length() == 0){
        	ActivityToolkit.getInstance().showDialog("提示", "请输入主题", "确定", null, null);
        	return;
        }
        if(details == null || details.length() == 0){
        	ActivityToolkit.getInstance().showDialog("提示", "请输入详细描述", "确定", null, null);
        	return;
        }
		
        params.put("c_title", title);
        params.put("c_content", details);
        params.put("sex", current_sex_id+"");
        params.put("departmentid", current_department_id+"");
        params.put("specialty", current_office_id+"");
        
        
        ActivityToolkit.getInstance().showLoadingDialog();
	}
	
	/**
	 * Submit path. It checks both fields, counts the slots whose tag holds a path, and then either
	 * posts at once or uploads the pictures first on a new thread.
	 */
	@Override 
	public void onRightButtonClicked(){
		
		EditText titleEditText = (EditText)mContentLayout.findViewById(R.id.EditText02);
		EditText contentEditText = (EditText)mContentLayout.findViewById(R.id.editText1);
		String c_title = titleEditText.getText().toString();
		String c_content = contentEditText.getText().toString();
		if(c_title == null || c_title.length() == 0){
    		ActivityToolkit.getInstance().showDialog("提示", "请输入会诊主题", "确定", null, null);
    		return;
    	}
    	if(c_content == null || c_content.length() == 0){
    		ActivityToolkit.getInstance().showDialog("提示", "请输入详细描述", "确定", null, null);
    		return;
    	}
    	
		

	    // Cleared so hrefs from an earlier attempt are not posted again or counted by the upload
	    // check.
	    fileList.clear();
	    
	    // count the attached pictures that have to be uploaded
	    int picNum = 0;
	    for(int i = 0; i < replyResids.length; i++){
	    	ImageView imageView = (ImageView) mContentLayout.findViewById(replyResids[i]);
	    	String picPath = (String) imageView.getTag();
			if(picPath != null){
				picNum ++;
			}
	    }
	    // Shown before both branches. The response handler in submitReply hides it on both
	    // success and failure.
	    ActivityToolkit.getInstance().showLoadingDialog();
	    if(picNum == 0){
	    	submitReply();
	    }else{
	    	// Final copy so the anonymous thread can compare against the picture count.
	    	final int uploadNum = picNum;
	    	new Thread(){
	    		public void run(){
	    			int uploaded = 0;
	    			// Uploads one tagged slot after another in slot order, each call blocking this
	    			// worker thread.
	    			for(int i = 0; i < replyResids.length; i++){
		    	    	ImageView imageView = (ImageView) mContentLayout.findViewById(replyResids[i]);
		    	    	String picPath = (String) imageView.getTag();
		    			if(picPath != null){
		    				 String jsessionid = UserDataManager.getInstance().getSessionID();

		    				 String uploadUrl  = UserDataManager.API_PATH + "consultation/upload;jsessionid=" + jsessionid;
		    	        	File file = new File(picPath);
		    				if(file != null){
		    					String file_paths = PBUploadUtil.uploadFile(file, uploadUrl);
		    					if(file_paths != null && file_paths.length()>0){
		    						JSONObject json;
		    						try {
		    							// The expected reply is {"data":[{"href":...}]}. Only the
		    							// first array entry's href is kept for each uploaded file;
		    							// any other reply adds none.
		    							json = new JSONObject(file_paths);
		    							JSONArray array = json.optJSONArray("data");
		    			    			JSONObject obj = array.optJSONObject(0);
		    			    			String href = obj.optString("href");
		    			    			fileList.add(href);
		    						} catch (Exception e) {	
		    							e.printStackTrace();
		    						}
		    					}
		    					
		    					ActivityToolkit.getInstance().logDebug(file_paths);
		    					// a picture that did not upload ends the submit, and the user is told
		    					if(fileList.size() < ++uploaded){
		    						ActivityToolkit.getInstance().hideLoadingDialog();
		    						ActivityToolkit.getInstance().showToast("图片上传失败");
		    						return;
		    					}
		    					// submit once every picture has been uploaded
		    					if(fileList.size() == uploadNum){
		    						submitReply();
		    					}
		    				}
		    			}
		    	    }
	    		}
	    	}.start();
	    	
	    	
	    }

	}

	/**
	 * Finishing takes this screen off the back stack once the login screen opens.
	 */
	public void openLoginActivity(){
		Intent intent = new Intent(this,LoginActivity.class);
		startActivity(intent);
		finish();
	}
	public void openMainActivity(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Request codes matched in onActivityResult to tell a camera capture from a gallery pick.
	 */
	private static final int GET_IMAGE_VIA_CAMERA = 1;
	private static final int GET_IMAGE_VIA_FILESYSTEM = 2;
	/**
	 * Handles taps on any of the six slots. An empty slot opens the camera/gallery/cancel dialog,
	 * and a filled one asks whether to delete its picture.
	 */
	public void onItemButtonClicked(View v){
		 
		 switch(v.getId()){
		 case R.id.imageView1:
		 case R.id.ImageView02:
		 case R.id.ImageView03:
		 case R.id.ImageView04:
		 case R.id.ImageView05:
		 case R.id.ImageView06:
			 resIdSelected = v.getId();
			 // A null tag means the slot holds no picture yet.
			 if(v.getTag() == null){
				 
				 final Dialog dlg = new Dialog (this);
				 dlg.setTitle("提示");
				 View view = View.inflate(this, R.layout.layout_select_pic, null);
				 Button button1 = (Button) view.findViewById(R.id.Button01);
				 Button button2 = (Button) view.findViewById(R.id.button1);
				 Button button02 = (Button) view.findViewById(R.id.Button02);
				 
				// Called before setContentView, which Android requires for window features.
				dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		 		dlg.setContentView(view); 
			    
		 		dlg.setCancelable(true); 
		 		try{
		 			dlg.show();
		 		}catch(Exception e){
		 			e.printStackTrace();
		 		}
		 		 // btn open takepic 
		 		button1.setOnClickListener(new View.OnClickListener(){ 
	        		  public void onClick(View v){  
		        		  String status=Environment.getExternalStorageState();
		        		  // The camera is offered only when external storage is mounted. Only
		        		  // ActivityNotFoundException is caught, which is thrown when no app
		        		  // handles the capture intent.
		        		  if(status.equals(Environment.MEDIA_MOUNTED)){ 
                              try{  
                            	  File dir = new File(UserDataManager.getInstance().getCacheStoragePath());
                            	  // Each capture gets its own file, kept in cameraFile for onActivityResult,
                            	  // so a later capture does not overwrite a picture already in a slot.
                            	  File f = cameraFile = new File(dir,"camara_" + System.nanoTime() + ".jpg"); 
		                           Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");   
		                            Uri u = Uri.fromFile(f);
		                            intent.putExtra("orientation",0);
		                           // EXTRA_OUTPUT makes the camera write the full image to f.
		                           // onActivityResult finds that file through cameraFile and not
		                           // through the returned intent.
		                           intent.putExtra(MediaStore.EXTRA_OUTPUT, u);        
		                            startActivityForResult(intent,GET_IMAGE_VIA_CAMERA);  
		                        }catch(ActivityNotFoundException e){  
		                            Toast.makeText(ConsultationReplyActivity.this, "没有找到储存目录", Toast.LENGTH_LONG).show();   
		                        }  
		        		  }else{
		        			  Toast.makeText(ConsultationReplyActivity.this, "没有储存卡", Toast.LENGTH_LONG).show();  
		        		  }
		        		  // The dialog closes whether or not the camera was launched.
		        		  dlg.dismiss();
	        		  } 
		        });
		        
		        button2.setOnClickListener(new View.OnClickListener(){ 
	         		  public void onClick(View v) {
	         			 Intent intent = new Intent(); 

	         			/* 开启Pictures画面Type设定为image */ 

	         			intent.setType("image/*"); 

	         			/* 使用Intent.ACTION_GET_CONTENT这个Action */ 

	         			intent.setAction(Intent.ACTION_GET_CONTENT); 

	         			/* 取得相片后返回本画面 */ 
	         			startActivityForResult(intent, GET_IMAGE_VIA_FILESYSTEM); 

	         			dlg.dismiss();

	         		  } 
	         		 });
		         
		        // Cancel button: it only closes the dialog.
		        button02.setOnClickListener(new View.OnClickListener(){ 
	 		         	 public void onClick(View v) {
	 		        		 dlg.dismiss();
	 		         	 } 
	 		         });

			 }else{
				 ActivityToolkit.getInstance().showDialog("提示", "是否删除此图片", "是", "否", new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// The dialog's button view carries an Integer tag, and only a tag of 1
						// runs the delete.
						int tag = (Integer) v.getTag();
						if(tag == 1){
							ImageView imageView = (ImageView) mContentLayout.findViewById(resIdSelected);
							imageView.setTag(null);
							imageView.setImageResource(R.drawable.pic_attachment);
							
							// Compacts the slots: each empty slot takes the tag and drawable of
							// the next filled slot after it, and that slot is reset. Example: with
							// pictures A, B, C, deleting B turns A,_,C into A,C,_.
							for(int i = 0; i < replyResids.length; i++){
								ImageView iv1 = (ImageView) mContentLayout.findViewById(replyResids[i]);
								
								Object obj1 = iv1.getTag();
								if(obj1 == null){
									//find next not null,move
									for(int j = i; j < replyResids.length; j++){
										ImageView iv2 = (ImageView) mContentLayout.findViewById(replyResids[j]);
										Object obj2 = iv2.getTag();
										if(obj2 != null){
											
											iv1.setTag(obj2);
											iv1.setImageDrawable(iv2.getDrawable());
											iv2.setImageResource(R.drawable.pic_attachment);
											iv2.setTag(null);
											break;
										}
									}
								}
							}
							//check null
							int mark = 0;
							// mark becomes the index of the first empty slot. After a delete at
							// least one slot is empty, so the loop finds it.
							for(int i = 0; i < replyResids.length; i++){
								ImageView iv1 = (ImageView) mContentLayout.findViewById(replyResids[i]);
								Object obj = iv1.getTag();
								if(obj == null){
									mark = i;
									break;
								}
							}
							
							// Shows slots 0 through mark and hides the rest. Example: with two
							// pictures left, mark is 2, so slots 0–2 are visible and 3–5 hidden.
							for(int i = 0; i < replyResids.length; i++){
								ImageView iv1 = (ImageView) mContentLayout.findViewById(replyResids[i]);
								if(i <= mark){
									iv1.setVisibility(View.VISIBLE);
								}else{
									iv1.setVisibility(View.GONE);
								}
							}
						}
							
					}
				 });
			 }
			 break;
		 }
	 }

	/**
	 * Posts the consultation with the current text and the uploaded hrefs. The response handler
	 * hides the loading dialog, then shows the server error, starts auto-login, or resets the form
	 * and closes the screen.
	 */
	public void submitReply(){
		EditText titleEditText = (EditText)mContentLayout.findViewById(R.id.EditText02);
		EditText contentEditText = (EditText)mContentLayout.findViewById(R.id.editText1);
		String c_title = titleEditText.getText().toString();
		String c_content = contentEditText.getText().toString();
		// Joins hrefs with commas and no trailing comma, so ["a","b"] gives "a,b".
		String files = "";
		for(int i = 0; i < fileList.size(); i++){
			files += fileList.get(i);
			if(i < fileList.size()-1){
				files += ",";
			}
		}
	    RequestParams params = new RequestParams();
	    
	    
	    params.put("departmentid","1");
	    // Emoji in the text are replaced before sending.
	    params.put("c_title", Utils.replaceEmojiToStr(c_title));
	    params.put("c_content", Utils.replaceEmojiToStr(c_content));
	    params.put("c_label", "1");
	    params.put("c_type", "1");
	    
	    // file_paths is sent only when the joined string is longer than one character, so a submit
	    // without pictures leaves it out.
	    if(files.length() > 1)
	    	params.put("file_paths", files);
	    
	    String api = "consultation/new_consultation";
		String jsessionid = UserDataManager.getInstance().getSessionID();
		PBHttpHelper.post(UserDataManager.API_PATH + api +";jsessionid=" + jsessionid, params,  
	    		new AsyncHttpResponseHandler() { 
	        @Override
	        public void onSuccess(final String data) { 
	    		// Hidden first, so the spinner clears whatever the reply holds.
	    		ActivityToolkit.getInstance().hideLoadingDialog();
	        	JSONObject obj = null;
	        	try{
	        		obj = new JSONObject(data);
	        	}
	        	catch(Exception e){
	        		// A body that does not parse as JSON is reported as a network problem.
	        		ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
	        		return;
	        	}
	        	try{
		        	// If success is false, a non-empty errorMsg is shown on the UI thread. If
		        	// success is true, errorCode 1 starts auto-login and any other code resets the
		        	// form.
		        	boolean success = obj.optBoolean("success");
		        	if(!success){
		        		String errorMsg = obj.optString("errorMsg");
		        		if(errorMsg != null && errorMsg.length() > 0){
		        			runOnUiThread(new Runnable(){
								@Override
								public void run() {
									ActivityToolkit.getInstance().showDialog("提示", errorMsg, "确定", null, null);
								}
		        			});
		        		}
		        		return;
		        	}else{
		        		int errorCode = obj.optInt("errorCode");
		        		if(errorCode == 1){
		        			//show not login
		        			ActivityToolkit.getInstance().autoLogin();
		        		}else{
		        			runOnUiThread(new Runnable(){
								@Override
								public void run() {
									titleEditText.setText("");
									titleEditText.clearFocus();
									contentEditText.setText("");
									contentEditText.clearFocus();
									// Statics cleared so a new instance starts blank; onDestroy
									// afterwards saves the now empty fields anyway.
									lastTitle = lastContent = "";
									// Every slot loses its path and thumbnail, and only the first
									// stays visible, matching the state set up in onCreate.
									for(int i = 0; i < replyResids.length; i++){
								    	ImageView iv = (ImageView) mContentLayout.findViewById(replyResids[i]);
								    	iv.setTag(null);
								    	iv.setImageResource(R.drawable.pic_attachment);
								    	
								    	if(i == 0){
								    		iv.setVisibility(View.VISIBLE);
								    	}else{
								    		iv.setVisibility(View.GONE);
								    	}
								    }
								    ConsultationReplyActivity.this.finish();
								}
		        			});
					    }
		        	}
	        	}catch(Exception e){}
	        }
	         
	        @Override
	        public void onFailure(Throwable e) {
	        	// A failed request clears the spinner and shows the same network message as an
	        	// unparsable reply.
	        	ActivityToolkit.getInstance().hideLoadingDialog();
	        	ActivityToolkit.getInstance().showToast("网络异常，请检查网络");
	        	e.printStackTrace(); 
	        }
	    });	
	}
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		 
		// Cancelled or failed results are ignored; super.onActivityResult runs in every case.
		if (resultCode == RESULT_OK) { 
			if (requestCode == GET_IMAGE_VIA_CAMERA){ 

           	 	// The file named when the capture was launched; the returned intent is not used
           	 	// for camera results.
           	 	File f = cameraFile;
           	 	
           	 	try{
           	 	ActivityToolkit.getInstance().logDebug("file:" + f.exists() + f.getAbsolutePath());
           	 			Bitmap oraBitmap = ActivityToolkit.decodeFile(f, 200);
		            	// The bitmap is decoded sampled down and scaled to 200x200 only for the
		            	// thumbnail. The tag keeps the full-size file path, and that path is what
		            	// gets uploaded.
		            	Bitmap bitmap = ActivityToolkit.resizeBitmap(oraBitmap,200.0f,200.0f);
		            	
		            	ImageView imageView = (ImageView) mContentLayout.findViewById(resIdSelected);
		            	imageView.setTag(f.getAbsolutePath());
		            	imageView.setImageBitmap(bitmap); 
		            	
		            	// The thumbnail is stored in bitmapPool under its ImageView.
		            	bitmapPool.put(imageView,  bitmap);
		            	
		            	// Reveals the slot after the one just filled; the last slot has none to
		            	// reveal.
		            	for(int i = 0; i < replyResids.length; i++ ){
		            		if(replyResids[i] == resIdSelected){
		            			if(i + 1 < replyResids.length){
		            				ImageView iv = (ImageView) mContentLayout.findViewById(replyResids[i+1]);
		            				iv.setVisibility(View.VISIBLE);
		            			}
		            			break;
		            		}
		            	}
           	 	}catch(Exception e){
           	 		e.printStackTrace();
           	 	}

	        } else if (requestCode == GET_IMAGE_VIA_FILESYSTEM) 
	        { 
		 
	        	// The gallery result returns a content Uri, which is turned into a file path
	        	// below.
	        	Uri uri = data.getData(); 
		
	        		try{
	        			String[] pojo = {MediaStore.Images.Media.DATA};
		        		// Asks the content provider for the DATA column, which holds the picture's
		        		// file path.
		        		Cursor cursor = managedQuery(uri, pojo, null, null,null);  
		        		if(cursor != null){
		        			int colunm_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        			// Only the first row is read.
		        			cursor.moveToFirst();
		        			String path = cursor.getString(colunm_index);
		        			// Only paths ending in jpg or png are accepted. Anything else, no path,
		        			// or a null cursor, shows the invalid-picture alert.
		        			if(path != null && (path.endsWith("jpg") || path.endsWith("png")) ){
				        		// Same thumbnail handling as the camera branch: decoded sampled to
				        		// 200, scaled to 200x200, with the full path kept in the tag.
				        		Bitmap bitmap = ActivityToolkit.resizeBitmap(ActivityToolkit.decodeFile(new File(path), 200),200.0f,200.0f);
				        		ImageView imageView = (ImageView) mContentLayout.findViewById(resIdSelected);
				            	imageView.setTag(path);
				            	imageView.setImageBitmap(bitmap); 
				            	bitmapPool.put(imageView,  bitmap);
				            	for(int i = 0; i < replyResids.length; i++ ){
				            		if(replyResids[i] == resIdSelected){
				            			if(i + 1 < replyResids.length){
				            				ImageView iv = (ImageView) mContentLayout.findViewById(replyResids[i+1]);
				            				iv.setVisibility(View.VISIBLE);
				            			}
				            			break;
				            		}
				            	}
		        			}else{
		        				alert();
		        			}
		        		}else{
		        			alert();
		        		}
	        		 }catch(Exception e){
	        			 
	        		 }
	        } 
		} 
		super.onActivityResult(requestCode, resultCode, data); 
	}
	
	/**
	 * Shared alert for a gallery pick that gives no usable jpg or png path.
	 */
	private void alert() {
		ActivityToolkit.getInstance().showDialog("提示", "您选择的不是有效的图片", "确定", null, null);
	
	}
}
