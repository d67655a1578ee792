/*
 * Fills the tools grid from the bundled tools JSON and opens the matching screen when a cell is
 * tapped. Init_data parses each ResData entry into a map in lst, which MyAdapter renders and
 * gridViewClickListener reads back by position. The tap handler switches on the entry's gtype: web
 * pages, zipped local content unpacked into AppConstants.appdir, asset lists, a web app, or two
 * built-in screens. Unpacking is remembered per entry id and app version name in the CarStudy
 * preferences, so each archive is normally extracted once per version.
 */
package com.zentetor.android.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.Ex_APP_Activity;
import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.zentetor.android.carstudy.CpActivity;
import com.zentetor.android.carstudy.PicListActivity;
import com.zentetor.android.carstudy.ViewListActivity;
import com.zentetor.android.carstudy.WzcxActivity;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_tools {
	private static final String TAG = "EGIM_Data_tools";
	private Context context;
	private View view;
    //网格视图
    private GridView GridView_tools;
  //保存每一项的ArrayList
    private ArrayList<HashMap<String, Object>> lst;
    //适配器
    private MyAdapter myAdapter;
	public data_tools(Context context, View view_in) {
		this.context = context;
		this.view = view_in;
	}
	public void Init_data(){
		GridView_tools = (GridView)view.findViewById(R.id.gridview_tools);
		//保存每一项的ArrayList
		lst = new ArrayList<HashMap<String, Object>>();
		LoadData ld = new LoadData();
		String str_Json =ld.LoadRawFile(this.context,R.raw.tools);
		try {
			// Values are stored with get, so they keep their JSON types, and the click handler
			// casts them to String; the resource's values must therefore be text. A missing key
			// ends the loop through the catch, and the adapter is still set on whatever entries
			// were added, possibly none.
			JSONArray jsonArray = new JSONObject(str_Json).getJSONArray("ResData");
			
            for (int i = 0; i <jsonArray.length(); i++) {
                JSONObject info = (JSONObject) jsonArray.opt(i);
                HashMap<String, Object> map = new HashMap<String, Object>();  
                // Every entry gets the same icon resource here, but getView draws the drawable
                // named by itemId instead.
                map.put("itemImage", R.drawable.icon );  
                map.put("itemText", info.get("cls"));
                map.put("itemId", info.get("cls_img")); 
                map.put("itemUrl", info.get("cls_url")); 
                map.put("gtype", info.get("gtype")); 
                map.put("itemPath", info.get("cls_path")); 
                map.put("itemhview", info.get("cls_hview")); 
                lst.add(map);  
            }                     
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
        //新建适配器
		myAdapter = new MyAdapter();
        //配置适配器
        GridView_tools.setAdapter(myAdapter);
        //网格点击事件
        GridView_tools.setOnItemClickListener(new gridViewClickListener());
	}
	
	class MyAdapter extends BaseAdapter{  
		  
        public int getCount() {    
            return lst.size();   
        }  
  
  
        public Object getItem(int position) {   
            return lst.get(position);  
        }  
  
       
        public long getItemId(int position) {  
            return position;  
        }  
  
       
        /**
         * A fresh row is inflated on every call. The icon is found by looking up the itemId string
         * as a drawable resource name through LoadData.getResourceId.
         */
        public View getView(int position, View convertView, ViewGroup parent) {           
            View view = View.inflate(context, R.layout.list_item_tools, null);               		             
            String str_id= lst.get(position).get("itemId").toString();            
            ImageView iv = (ImageView) view.findViewById(R.id.imageView_ItemImage);   
            TextView tv = (TextView) view.findViewById(R.id.textView_ItemText);
            LoadData ld = new LoadData();
            iv.setImageDrawable(context.getResources().getDrawable((ld.getResourceId(context,str_id,"drawable"))));
            tv.setText(lst.get(position).get("itemText").toString());
  
            return view;  
        }                 
     }  
	
	
	  /**
     * 网格处理类
     *
     */
    class gridViewClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The map comes from the adapter's getItem, so it is the same object stored in lst at
			// that position.
			Object obj =  GridView_tools.getAdapter().getItem(position);
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>)obj;
			String str_url=(String)map.get("itemUrl");
			String str_title=(String)map.get("itemText");
			String str_stype=(String)map.get("gtype");
			String str_cls_path=(String)map.get("itemPath");
			String str_id=(String)map.get("itemId");
			String str_hview=(String)map.get("itemhview");
			// The version name is part of the preference key below, so after an app update every
			// archive looks unextracted and is unpacked again.
			String str_vcode = Tool.getVersionName(context);
			
			// html opens the URL directly and passes cls_hview through as hview.
			if(str_stype.equals("html")){
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("page", str_url);
				intent.putExtra("title", str_title);
		        intent.putExtra("hview", str_hview);
				context.startActivity(intent);
			}else if(str_stype.equals("localdat")){
				try {
					String str_path = AppConstants.appdir;
					String str_iszip = "";					
					try{
						SharedPreferences sharedPreferences = context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE); //私有数据
						// The marker key is the entry id followed by the version name; for
						// example, id car1 and version 2.0 give car12.0. A value of 1 means the
						// archive was already unpacked for this version.
						str_iszip=sharedPreferences.getString(str_id+str_vcode,"");
					}catch(Exception e){
						e.printStackTrace();
					}					
					// Even with the marker set, a missing index.html under appdir/cls_path
					// triggers a new unpack, so deleted content is restored.
					if(str_iszip.equals("1")){
						File f = new File(str_path + "/" + str_cls_path +"/index.html");
						if(!f.exists()){
							LoadData ld = new LoadData();
							ld.unLoaclZip(context,str_url,str_path);							
						}						
					}else{
						// With no marker, the archive named by cls_url is unpacked into appdir.
						// cls_path must match the folder the archive creates, because the page is
						// opened from there.
						LoadData ld = new LoadData();
						ld.unLoaclZip(context,str_url,str_path);						
					}					
					// The marker is written on every path that reaches here, including when no
					// unpack was needed.
					try{
						SharedPreferences sharedPreferences = context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE); 
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(str_id+str_vcode, "1");
						editor.commit();
					}catch(Exception e){
						e.printStackTrace();
					}					
					str_url="file://"+str_path + "/" +str_cls_path +"/index.html";
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("page", str_url);
					intent.putExtra("title", str_title);
					intent.putExtra("ttype", str_stype);
			        intent.putExtra("hview", str_hview);
					context.startActivity(intent);
				} catch (IOException e) {
					// unLoaclZip is the only IOException source in this block; when it fails, the
					// page is not opened and a long toast reports the problem.
					Toast.makeText(context,"无法打开数据，找不到SD卡或空间不够！",Toast.LENGTH_LONG).show();
					e.printStackTrace();}						
			}else if(str_stype.equals("locallist")){
				try {
					String str_path = AppConstants.appdir;
					String str_iszip = "";					
					try{
						SharedPreferences sharedPreferences = context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE);
						str_iszip=sharedPreferences.getString(str_id+str_vcode,"");
					}catch(Exception e){
						e.printStackTrace();
					}
					if(str_iszip.equals("1")){
					    File f = new File(str_path + "/" + str_cls_path + "/list.dat");
					    if(!f.exists()){
						   LoadData ld = new LoadData();
						   ld.unLoaclZip(context,str_url,str_path);						   
					    }
					}else{
						LoadData ld = new LoadData();
						ld.unLoaclZip(context,str_url,str_path);
					}
					try{
						SharedPreferences sharedPreferences = context.getSharedPreferences("CarStudy",Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString(str_id+str_vcode, "1");
						editor.commit();
					}catch(Exception e){
						e.printStackTrace();
					}
					Intent intent = new Intent(context, ViewListActivity.class);
					intent.putExtra("url",str_path + "/" + str_cls_path +"/list.dat");
					intent.putExtra("title", str_title);
					// sdfile is set to 1 for this unpacked path; the asset-based file branch below
					// omits it.
					intent.putExtra("sdfile", "1");
					context.startActivity(intent);
				} catch (IOException e) {Toast.makeText(context,"无法打开数据，找不到SD卡或空间不够！",Toast.LENGTH_LONG).show();
				e.printStackTrace();}				
			}else if(str_stype.equals("file")){
				LoadData ld = new LoadData();
		    	// file reads a JSON asset whose ResType picks the screen. The asset path is passed
		    	// on, not the parsed content.
		    	String str_file = ld.LoadAssetsFile(context,str_url);
		    	try {
		    		JSONObject jsonFobj = new JSONObject(str_file);
		    		String str_ftype = (String) jsonFobj.get("ResType");
		    		// Any other ResType, or a parse failure caught below, makes the tap do
		    		// nothing.
		    		if(str_ftype.equals("PIC_LIST")){
		    			Intent intent = new Intent(context, PicListActivity.class);
		    			intent.putExtra("url", str_url);
		    			intent.putExtra("title", str_title);
		    			context.startActivity(intent);
		    		}else if(str_ftype.equals("LIST")){
		    			Intent intent = new Intent(context, ViewListActivity.class);
		    			intent.putExtra("url", str_url);
		    			intent.putExtra("title", str_title);
		    			context.startActivity(intent);
		    		}
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}else if(str_stype.equals("webapp")){
				Intent intent = new Intent(context, Ex_APP_Activity.class);
    			intent.putExtra("title", str_title);
    			intent.putExtra("use_server", "");
    			// For webapp, cls_path is reused as the subsystem id, and use_server is left
    			// empty.
    			intent.putExtra("subsys_id", str_cls_path);
    			context.startActivity(intent);		
			}else if(str_stype.equals("curapp")){
				if(str_title.equals("车牌号码")){
					Intent intent = new Intent(context, CpActivity.class);
					context.startActivity(intent);
				}else if(str_title.equals("违章查询")){
					Intent intent = new Intent(context, WzcxActivity.class);
					context.startActivity(intent);	
				}
			}			
		}								
     }
   

}
