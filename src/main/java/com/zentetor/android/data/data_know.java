/*
 * Shows the knowledge category list in list_know and keeps its JSON up to date from a server.
 * Init_data first starts NetWorkHandler on a new thread, then builds the list at once on the
 * calling thread. The list comes from the file named by the know_file_name preference, falling
 * back to the bundled kn_cls resource. The background thread asks the web service for the current
 * know.txt time, downloads the file into the app directory when the stored time differs or the
 * local copy is missing, and records the new time and path in the CarStudy preferences. The two
 * paths share only those preferences, so a download that finishes after the list was read takes
 * effect on a later Init_data call.
 */
package com.zentetor.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_know;
import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.zentetor.android.carstudy.NewsActivity;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_know {
	private static final String TAG = "EGIM_Data_know";
	private Thread IMWsThread;
    private Context context;
	private View view;
    private ListView listView_know;
    private ListViewAdapter_know listViewAdapter_know;
    /**
     * Static, shared by all instances and replaced on each Init_data call.
     */
    private static List<Map<String, Object>> listItems_know;
    private String str_know_json="";
	public data_know(Context context, View view_in) {
		this.context = context;
		this.view = view_in;
	}
	
	public void Init_data(){
		AppConstants.open_know_child=false;
		// The download runs off the calling thread because it does network and file I/O; nothing
		// here waits for it.
		Runnable rnet = new NetWorkHandler();
		IMWsThread = new Thread(rnet);
		IMWsThread.start();
		
        listView_know = (ListView) view.findViewById(R.id.list_know); 
        listItems_know=getListItems_know();          
        listViewAdapter_know = new ListViewAdapter_know(context,listItems_know);
        listView_know.setAdapter(listViewAdapter_know);
        listView_know.setOnItemClickListener(new AdapterView.OnItemClickListener() {   
        	          
        	@Override 
            public void onItemClick(AdapterView<?> parent, View view, int position,                     
        		        long id) {
        		// Taps read the title, URL and type from the row's text views. The type html opens
        		// a web page, and every other type, empty included, opens NewsActivity with the
        		// same extras.
        		TextView tv_list_item = (TextView)view.findViewById(R.id.tv_list_item);
        		String str_title = tv_list_item.getText().toString();
        		TextView tv_list_url = (TextView)view.findViewById(R.id.tv_list_url);
        		String str_url = tv_list_url.getText().toString();
    			TextView tv_list_type = (TextView)view.findViewById(R.id.tv_list_type);
    			String str_type = tv_list_type.getText().toString();
    			Log.i(TAG, str_type);
        		
        		
            	if(str_type.equals("html")){
            		Intent intent = new Intent(context, WebViewActivity.class);
        			intent.putExtra("page", str_url);
        			intent.putExtra("title", str_title);
        			context.startActivity(intent);
            	}else{
            		Intent intent = new Intent(context, NewsActivity.class);
        			intent.putExtra("page", str_url);
        			intent.putExtra("title", str_title);
        			context.startActivity(intent);
            	}                
            }

			
        });
        
	}
	
    private List<Map<String, Object>> getListItems_know(){  
 
    	List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
    	
		try {
			AppConstants.open_know_child=false;
			JSONObject jsonObject;
			LoadData ld = new LoadData();
			// Two cases make the inner catch switch to the bundled resource: an empty file name on
			// a first run, or any failure to parse what LoadSDFile returns. Either way the list
			// has a source even without a download.
			String str_json =ld.LoadSDFile(this.context, context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE).getString("know_file_name", ""));
			try{
				jsonObject = new JSONObject(str_json);
			}catch(Exception e){
				str_json =ld.LoadRawFile(this.context, R.raw.kn_cls);
				jsonObject = new JSONObject(str_json);
			}
			// Entries need cls_name, cls_url, cls_img and gtype. A missing key ends the loop
			// through the outer catch, keeping the entries already added.
			JSONArray jsonArray = jsonObject.getJSONArray("ResData");
            for (int i = 0; i <jsonArray.length(); i++) {
                JSONObject info = (JSONObject) jsonArray.opt(i);
                String str_s_name = info.getString("cls_name");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", str_s_name);
                map.put("url", info.getString("cls_url"));
                map.put("image", info.getString("cls_img"));
                map.put("gtype", info.getString("gtype"));
                listItems.add(map);
            }                     
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return listItems;
	}
    
    
    private class NetWorkHandler implements Runnable{
		public void run(){
			SharedPreferences sharedPreferences = context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE);
			String str_save_time=sharedPreferences.getString("know_last_time", "");
			// This is empty on a first run; new File("") then does not exist, so the cached-file
			// read is skipped.
			String str_file_name=sharedPreferences.getString("know_file_name", "");
			
			if(AppConstants.Debug){Log.d(TAG, "知识库文件->"+str_file_name);}
			File file = new File(str_file_name);
			if(file.exists()){
				try {
					FileInputStream fis = new FileInputStream(file);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int len = 0;
					byte[] buf = new byte[1024];
					while ((len = fis.read(buf)) != -1) {
						bos.write(buf, 0, len);
					}
					fis.close();					
					// The cached text is kept in str_know_json only when the file is non-empty.
					// bos.toString() decodes with the platform default charset.
					if(!bos.toString().equals("")){
						str_know_json=bos.toString();	
					}				
					bos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
			}			
			
			
	    	// Asks for the file information of know.txt, naming the subsystem and this app's
	    	// package; the reply comes back as tagged text.
	    	String str_data="<NorriNix><request><command>文件信息</command><file_name>know.txt" +
	    			"</file_name><get_xml>1</get_xml>" +
	    			"<subsys_id>egim</subsys_id>" + 
	    			"<package_name>"+context.getPackageName()+"</package_name>" + 
	    			"</request></NorriNix>";	    			
	    	if(AppConstants.Debug){Log.d(TAG,str_data);}
	    	
	    	try {
	    		String str_result = webservice.getWsData("guest", "guest", str_data);
	    		if(AppConstants.Debug){Log.d(TAG,str_result);}	    		
	    		// Values are cut out between start and end tags rather than parsed as XML, so each
	    		// tag pair must appear in the reply text.
	    		String last_time = Tool.splitStringByKeyword(str_result, "<file_time>", "</file_time>");	    		
	    		String ResStatus = Tool.splitStringByKeyword(str_result, "<ResStatus>", "</ResStatus>");	    		
	    		// Any status other than 1 ends the thread without touching the cache or the
	    		// preferences.
	    		if(!ResStatus.equals("1")){
	    			return;
	    		}
	    		if(AppConstants.Debug){Log.i(TAG, last_time);}
	    		if(AppConstants.Debug){Log.i(TAG, str_save_time);}
	    		String file_url = Tool.splitStringByKeyword(str_result, "<file_url>", "</file_url>");
    			if(AppConstants.Debug){Log.i(TAG, file_url);}
    			File file_temp = new File(AppConstants.appdir + "/ws_temp/know.txt");	    				    	    		
	    		// Downloads when the server time differs from the saved one or the temp file is
	    		// gone. Example: on a first run the saved time is empty and the server time is T,
	    		// so the download happens. On a later run, with T saved and the file present, it
	    		// is skipped.
	    		if(!(str_save_time.equals(last_time) && file_temp.exists())){
	    			HttpURLConnection conn = null;
	    			try {
						if(AppConstants.Debug){Log.i(TAG, "下载文件");}
		    			URL url = new URL("http://" + AppConstants.SOCKET_IP + file_url);
		    			conn = (HttpURLConnection) url.openConnection();
		    			conn.setRequestMethod("GET");
		    			// Only the connect timeout is set, to 6000 ms; no read timeout is set
		    			// here.
		    			conn.setConnectTimeout(6 * 1000);
		    			// Any status except 200 skips the write and leaves the preferences
		    			// unchanged, so the next run tries again.
		    			if (conn.getResponseCode() == 200) {
		    				InputStream inputStream = conn.getInputStream();
		    				byte[] data = FileUtils.readInstream(inputStream);	    				
		    				// mkdir creates one level only, so the app directory is made before
		    				// its ws_temp child.
		    				File file1 = new File( AppConstants.appdir + "/");
		    				if (!file1.exists()) {
		    					file1.mkdir();
		    				}
		    				File file2 = new File( AppConstants.appdir + "/ws_temp/");
		    				if (!file2.exists()) {
		    					file2.mkdir();
		    				}
		    				File file3 = new File( AppConstants.appdir + "/ws_temp/know.txt");
		    				FileOutputStream outputStream = new FileOutputStream(file3);
		    				try {
		    					outputStream.write(data);
		    				} finally {
		    					outputStream.close();
		    				}
		    				// Preferences are updated only after the file was written and closed.
		    				// A failed write throws past this point, keeping the old time, so the
		    				// next run downloads again.
		    				SharedPreferences.Editor editor = sharedPreferences.edit();
		    				editor.putString("know_last_time",last_time);
		    				editor.putString("know_file_name", AppConstants.appdir + "/ws_temp/know.txt");
		    				editor.commit();
		    			}		    										
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			} finally {
	    				if (conn != null) {
	    					conn.disconnect();
	    				}
	    			}
	    		}
	    	} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}    
	
}
