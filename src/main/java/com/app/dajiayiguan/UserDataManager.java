/*
 * Keeps one shared UserDataManager that holds the signed-in user's profile, session id and
 * push-message state, all loaded from a JSON text file in private storage. That file holds an
 * object with a "success" flag, a "jsessionid" string and a "data" array whose first element is
 * the user record. savePwd, saveLoginData and onExitForSafe edit that record, write the whole
 * object back and reparse it into the fields through loadUserData. The class also builds
 * external-storage paths for cached bitmaps and marker files, and fetches the department list and
 * nests it into a tree by parent id. It formats millisecond timestamps as date strings.
 */
package com.app.dajiayiguan;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDataManager {

    public static final int AMOUNT_ONE_PAGE = 20;//每页20条
    public static String SERVER_URL = "http://api.sample-service.example:8080/";
    /**
     * API_PATH, SERVER_PATH and SERVER_URL_NEW are computed from SERVER_URL once, when the class
     * initialises, so assigning SERVER_URL later does not change them.
     */
    public static String API_PATH = SERVER_URL + "medical/api/1.0/";

    public static String SERVER_PATH = SERVER_URL;

    public static String SERVER_URL_NEW = SERVER_URL + "medical/api/1.1/";

    private static final String USER_DATA_FILE_NAME = "userinfo.dat";

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static UserDataManager instance = null;
    private JSONObject pushMsgContent = null;
    /**
     * The same JSONObject as the first element of "data" from the last successful loadUserData; it
     * stays null until then.
     */
    private JSONObject loginData = null;

    private String id;						   //用户ID
    private String username;
    private String username_login;			   //用户登录账号
    private String password;				   //登录密码
    private String password_login;
    private String nickname;
    private String realname;
    private String cardId;					   //身份证号
    private String mobile;					   //手机
    private String email;					   //邮箱
    private String qq;
    private Integer sex;
    private String birthday;				   //出生日期
    private String age;						   //年龄
    private String hospital;				   //所在医院
    private String deparment;				   //科室
    private String office;					   //办公室
    private String education;				   //学历
    private String specialty;				   //专长
    private String arealCode;
    private String postalCode;
    private String type;
    private String bak;						   //备注
    private String auth;
    private String status;					   //状态
    private String regiestTime;				   //注册时间
    private String logintime;				   //最近登录时间
    private String origin;					   //用户来源
    private String ip;						   //最近登录IP
    private String inviteUserid;			   //邀请人id
    private String address;
    private String province;
    private String city;
    private String area;



    /**
     * All profile state lives in this one instance, so every screen reads the same fields and
     * session id through here.
     */
    public static UserDataManager getInstance() {
        if (instance == null)
            instance = new UserDataManager();

        return instance;
    }

    public JSONObject getLoginData(){
        return loginData;
    }
    /**
     * The stored record gets "password_login" set to pwd and the fields are reloaded, so
     * getPassWord_login returns pwd afterwards. When the file is missing or empty, or "success" is
     * false, nothing is written.
     */
    public void savePwd(String pwd){
        String userData = this.readUserInfoFromLocalFile();
        if(userData==null || userData.length()==0) return;
        try{
            JSONObject dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success) {
                JSONArray dataAry = dataObj.optJSONArray("data");
                JSONObject data = dataAry.optJSONObject(0);
                data.put("password_login",pwd);
                this.saveUserInfoToLocalFile(dataObj.toString());
                // Reloading makes the in-memory fields match the text just written.
                loadUserData();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The first element of "data" is replaced whole by loginJson, so keys absent from loginJson
     * are dropped from the stored record. Like savePwd, this needs an existing file whose
     * "success" is true; it cannot create the file.
     */
    public void saveLoginData(JSONObject loginJson){
        String userData = this.readUserInfoFromLocalFile();
        if(userData==null || userData.length()==0) return;
        try{
            JSONObject dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success) {
                JSONArray dataAry = dataObj.optJSONArray("data");
                // put at index 0 overwrites the element instead of inserting one, so the array
                // keeps its length.
                dataAry.put(0,loginJson);
                dataObj.put("data",dataAry);
                this.saveUserInfoToLocalFile(dataObj.toString());
                loadUserData();
            }
        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * The file is parsed, sessionid and loginData are set, and each profile field is copied. The
     * whole wrapper object is returned, not the record. It returns null when the file is empty,
     * "success" is false, parsing fails or "data" has no first object.
     */
    public JSONObject loadUserData() {
        String userData = this.readUserInfoFromLocalFile();
        if(userData==null || userData.length()==0) return null;
        JSONObject dataObj = null;
        JSONObject data = null;
        try{
            dataObj = new JSONObject(userData);
            boolean success = dataObj.optBoolean("success");
            if(success) {
                // sessionid changes only on this success path; optString gives "" when
                // "jsessionid" is absent.
                sessionid = dataObj.optString("jsessionid");
                JSONArray dataAry = dataObj.optJSONArray("data");
                data = dataAry.optJSONObject(0);
                this.loginData = data;
            }
            else
                return null;
        }
        catch(JSONException e){
            // After a parse error data is still null, so the method returns null below and every
            // field keeps its previous value.
            e.printStackTrace();
        }
        if(data == null) return null;

        /** 用户信息*/
        id = data.optString("id");
        username = data.optString("username");
        username_login = data.optString("username_login");
        password =data.optString("password");
        password_login = data.optString("password_login");
        realname = data.optString("realname");
        cardId = data.optString("cardId");
        mobile = data.optString("mobile");
        email = data.optString("email");
        qq = data.optString("qq");
        // optInt gives 0 when "sex" is missing or not numeric.
        sex = data.optInt("sex");
        birthday = data.optString("birthday");
        nickname = data.optString("nickname");
        age = data.optString("age");
        hospital = data.optString("hospital");
        deparment = data.optString("deparment");
        office = data.optString("office");
        education = data.optString("education");
        specialty = data.optString("specialty");
        arealCode = data.optString("arealCode");
        postalCode = data.optString("postalCode");
        type = data.optString("type");
        bak = data.optString("bak");
        auth = data.optString("auth");
        status = data.optString("status");
        regiestTime = data.optString("regiestTime");
        logintime = data.optString("logintime");
        origin = data.optString("origin");
        ip = data.optString("ip");
        inviteUserid = data.optString("inviteUserid");
        address = data.optString("address");
        province = data.optString("province");
        city = data.optString("city");
        area = data.optString("area");
        // The wrapper is returned so callers such as onExitForSafe can edit it and write it back.
        return dataObj;
    }

    /** 安全退出：从本地保存的用户信息中清除登录账号和密码 */
    public void onExitForSafe(){
        // loadUserData refreshes the fields and returns the parsed wrapper. obj below is the same
        // object as loginData, so removing keys also removes them from what getLoginData returns.
        JSONObject dataObj = loadUserData();
        if(dataObj==null || dataObj.length()==0) return;
        try {
            JSONArray dataAry = dataObj.optJSONArray("data");
            JSONObject obj = dataAry.optJSONObject(0);
            obj.remove("username_login");
            obj.remove("password_login");
            this.username_login = null;
            this.password_login = null;
            // Only the login pair is removed; the rest of the record and "jsessionid" stay in the
            // file, so a later loadUserData still restores the id and session.
            this.saveUserInfoToLocalFile(dataObj.toString());
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Run synchronously inside setPushMsgContent, on whatever thread delivers the message.
     */
    public Runnable runnable = null;
    private boolean newMsg = false;
    public void setPushRunnable(Runnable pushRunnable) {
        runnable = pushRunnable;
    }

    /**
     * The callback runs before newMsg is set, so during the callback isNewPushMsg still returns
     * its previous value.
     */
    public void setPushMsgContent(JSONObject msg) {
        pushMsgContent = msg;
        if(runnable!=null)
            runnable.run();
        newMsg = true;
    }

    public JSONObject getPushMsgContent() {
        return pushMsgContent;
    }

    /**
     * Nothing else clears newMsg, so it stays true after a message until a caller passes false.
     */
    public void setNewPushMsg(boolean flag){
        newMsg = flag;
    }

    public boolean isNewPushMsg(){
        return newMsg;
    }

    /**
     * Stays "" until loadUserData reads a successful stored response; URLs built before then carry
     * an empty ";jsessionid=".
     */
    private String sessionid = "";


    /**
     * Root of the department tree, filled by requestForDepartmentInfo; departmentInfoArray holds
     * the same departments as a flat list.
     */
    private JSONObject departmentInfoObj = new JSONObject();
    private JSONArray departmentInfoArray = new JSONArray();
    public String getUid(){
        return id;
    }

    public String getUserName_login(){
        return username_login;
    }
    public String getPassWord_login(){
        return password_login;
    }

    public String getUserName(){
        return username;
    }
    public String getMobile(){
        return mobile;
    }
    public String getRealName(){
        return realname;
    }
    public Integer getSex(){
        return sex;
    }
    public String getSessionID() {
        return sessionid;
    }

    public String getAuth() {
        return auth;
    }

    /**
     * Held in memory only; it is never written to the user file.
     */
    private String channelId; //推送ID
    public String getChannelId() {
        return channelId;
    }
    public void setChannelId(String chid) {
        channelId = chid;
    }
    /**
     * The result is <external storage>/data/<package name>/resource with no trailing slash, and
     * the directories are created when missing.
     */
    public String getSDCardStoragePath() {
        File sdDir = Environment.getExternalStorageDirectory();
        String path = sdDir.toString() + "/data/" + ActivityToolkit.getInstance().getStaticPackageName() + "/resource";

        File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();

        return path;
    }

    /**
     * Unlike getSDCardStoragePath, this path ends with "/", so a file name can be appended
     * directly.
     */
    public String getCacheStoragePath() {
        String tmpPath = getSDCardStoragePath() + "/cache/";

        File dir = new File(tmpPath);
        if(!dir.exists())
            dir.mkdirs();

        return tmpPath;
    }

    /**
     * The bitmap is written as a JPEG at quality 80, and only then is an empty marker file with
     * the same name plus "~" created, so isCacheFileExist reports an image only after its write
     * has finished. It returns null for a null bitmap or when any step throws.
     */
    public File saveFileToCache(Bitmap bm, String fileName) throws IOException
    {
        if(bm == null)
            return null;

        File file = null;
        try {
            String path = getCacheStoragePath();
            file = new File(path + fileName);
            // try-with-resources closes the stream even when compress throws.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            }

            //创建标志文件
            File tmpFile = new File(path + fileName + "~");
            tmpFile.createNewFile();
        } catch (Exception ex) {
            ex.printStackTrace();
            // If the write fails partway, an image file can remain on disk without its marker.
            file = null;
        }

        return file;
    }

    /**
     * The marker is checked, not the image: for "a.jpg" this looks for cache/a.jpg~.
     */
    public boolean  isCacheFileExist(String fileName) {
        String fileFullPath = getCacheStoragePath() + fileName + "~";
        File file = new File(fileFullPath);
        return file.exists();
    }

    /** 用户信息（含登录密码）保存在应用私有目录，其他应用无法读取 */
    public void saveUserInfoToLocalFile(String data) {
        String fileFullPath = ActivityToolkit.getInstance().getPrivateStoragePath() + "/" + USER_DATA_FILE_NAME;
        PBFileUtil.writeTextToFile(fileFullPath, data);
    }

    /**
     * On every read a file of the same name in the external resource directory is checked first;
     * if present, its text overwrites the private file before it is deleted. getSDCardStoragePath
     * also creates that directory on each call.
     */
    public String readUserInfoFromLocalFile() {
        // 旧版本保存在存储卡上的文件移入私有目录
        File oldFile = new File(getSDCardStoragePath() + "/" + USER_DATA_FILE_NAME);
        if (oldFile.exists()) {
            saveUserInfoToLocalFile(PBFileUtil.readTextFromFile(oldFile.getPath()));
            oldFile.delete();
        }
        String fileFullPath = ActivityToolkit.getInstance().getPrivateStoragePath() + "/" + USER_DATA_FILE_NAME;
        return PBFileUtil.readTextFromFile(fileFullPath);
    }

    /**
     * Unlike isCacheFileExist, this looks for the "~" marker in the resource directory itself, not
     * in cache/.
     */
    public boolean isFileExists(String fileName)
    {
        String fileFullPath = getSDCardStoragePath() + "/" + fileName + "~";
        File file = new File(fileFullPath);
        return file.exists();
    }

    /**
     * Only builds the path; it checks neither the file nor its marker.
     */
    public String getLocalFileFullPath(String fileName)
    {
        return  getSDCardStoragePath() + "/" + fileName;
    }

    /**
     * Uses the shared Download directory under external storage, not the app's resource tree, and
     * creates it when missing.
     */
    public String getLocalDownloadFullPath(String fileName)
    {
        File sdDir = Environment.getExternalStorageDirectory();
        String path = sdDir.toString() + "/Download";
        File dir = new File(path);
        if(!dir.exists())
            dir.mkdirs();
        return  path + "/" + fileName;
    }

    ///////////////////////////////////////////////////////////////////////
    public JSONObject getDepartmentInfo()
    {
        return departmentInfoObj;
    }

    public JSONArray getDepartmentArray()
    {
        return departmentInfoArray;
    }


    /**统计用–科室推广
     survey_no 问卷调查编号
     */
    public void postShareSurveyEvent(String survey_no){
        RequestParams params = new RequestParams();
        params.put("survey_no", survey_no);

        // The session id goes into the path as a ";jsessionid=" segment; the response is only
        // logged.
        PBHttpHelper.post(API_PATH + "survey/survey_user"+";jsessionid="+ getSessionID(), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
                ActivityToolkit.getInstance().logDebug("sharsurvey:" + data);
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();
            }
        });
    }

    /** 获取科室信息*/
    public void requestForDepartmentInfo()
    {
        // No parameters and no session id are sent. A failed request is retried after 5 seconds,
        // with no limit, while a response with "success" false is dropped without a retry.
        PBHttpHelper.post(API_PATH + "department/get_department", null, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String data) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unparseable text leaves obj null, and the response is ignored without a retry.
                if (obj == null) return;

                boolean success = obj.optBoolean("success");
                if (success) {
                    // errorCode 1 on a successful response triggers autoLogin and leaves the
                    // department data unchanged.
                    int errorCode = obj.optInt("errorCode");
                    switch(errorCode)
                    {
                        case 1: {
                            ActivityToolkit.getInstance().autoLogin();
                            return;
                        }
                    }

                    JSONArray dataAry = obj.optJSONArray("data");
                    try {
                        // Root id 0 means top-level departments are those whose pid is 0, or whose
                        // pid is missing, since optInt gives 0.
                        departmentInfoObj.put("id", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    departmentInfoArray = dataAry;
                    // departmentInfoObj is reused, so each successful response appends to whatever
                    // "children" it already holds.
                    convertArrayToDict(departmentInfoObj, dataAry);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                error.printStackTrace();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestForDepartmentInfo();
                    }
                }, 5000);
            }
        });
    }

    /** 按pid将扁平的科室列表递归组装成children树 */
    private void convertArrayToDict(JSONObject parentObj, JSONArray dataOriginAry)
    {
        int id_root = parentObj.optInt("id");
        for(int i = 0; i < dataOriginAry.length(); i ++)
        {
            JSONObject obj = dataOriginAry.optJSONObject(i);
            int id_parent = obj.optInt("pid");

            if(id_parent == id_root)
            {
                JSONArray ary = parentObj.optJSONArray("children");
                if(ary == null) {
                    ary = new JSONArray();
                    try {
                        parentObj.putOpt("children", ary);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                ary.put(obj);
            }
        }

        // Leaf nodes get no "children" key at all, rather than an empty array.
        JSONArray aryChildren = parentObj.optJSONArray("children");
        if(aryChildren == null || aryChildren.length() == 0)
            return;

        for(int i = 0; i < aryChildren.length(); i ++)
        {
            JSONObject obj = aryChildren.optJSONObject(i);
            convertArrayToDict(obj, dataOriginAry);
        }


    }

    final static boolean TEST_MODE = false;
    /**
     * Epoch milliseconds are formatted in the device's default time zone, for example 0 gives
     * "1970-01-01 00:00" under UTC; any exception yields "".
     */
    public String convertTime2DataFormat(long time) {
        String s = "";
        try {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            s = simpleDateFormat.format(date);
        }
        catch (Exception e) {
        }
        return s;
    }
    /**
     * Same as convertTime2DataFormat but with only month and day, for example "01-01".
     */
    public String convertTime2DataFormat2(long time) {
        String s = "";
        try {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
            s = simpleDateFormat.format(date);
        }
        catch (Exception e) {
        }
        return s;
    }
    /**
     * Date only, for example 0 gives "1970-01-01" under UTC.
     */
    public String convertTime2DataFormat3(long time) {
        String s = "";
        try {
            Date date = new Date(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            s = simpleDateFormat.format(date);
        }
        catch (Exception e) {
        }
        return s;
    }
}
