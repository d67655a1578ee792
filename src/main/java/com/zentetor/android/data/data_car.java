/*
 * Builds the car category list in the view's list_car ListView from the bundled car JSON, and
 * handles both row taps and the brand search box. Init_data must run once after construction. It
 * fills listItems_car through getListItems_car and wires a click listener that either swaps the
 * same ListView to a sub-list read from assets under pp/ or opens another activity.
 * AppConstants.open_car_child records whether a sub-list is showing: Init_data and
 * getListItems_car set it false, and a "list" tap sets it true.
 */
package com.zentetor.android.data;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_pp;

import com.android.xcy.carstudy.R;
import com.zentetor.android.carstudy.PicActivity;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class data_car {
	private static final String TAG = "EGIM_Data_car";
	private Context context;
	private View view;
	private ListView listView_car;
	private ListViewAdapter_pp listViewAdapter_car;
	/**
	 * Static, so the current list is shared by every data_car instance; each Init_data call or
	 * "list" tap replaces it.
	 */
	private static List<Map<String, Object>> listItems_car;
	
	public data_car(Context context, View view_in) {
		this.context = context;
		this.view = view_in;
	}
	
	public void Init_data(){
	
		AppConstants.open_car_child=false;
		listView_car = (ListView) view.findViewById(R.id.list_car); 
        listItems_car=getListItems_car();          
        listViewAdapter_car = new ListViewAdapter_pp(context,listItems_car); 
        listView_car.setAdapter(listViewAdapter_car);
        listView_car.setOnItemClickListener(new AdapterView.OnItemClickListener() {   		
       	@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    	    		long id) {
       		
       		// The title, URL and type are read back from the tapped row's text views, not from
       		// listItems_car, so they hold whatever the adapter displayed in that row.
       		TextView tv_list_item = (TextView)view.findViewById(R.id.tv_list_item);
    		String str_title = tv_list_item.getText().toString();
    		TextView tv_list_url = (TextView)view.findViewById(R.id.tv_list_url);
    		String str_url = tv_list_url.getText().toString();
			TextView tv_list_gtype = (TextView)view.findViewById(R.id.tv_list_gtype);
			String str_gtype = tv_list_gtype.getText().toString();
			if(str_gtype.equals("list")){
				// Drills down in place: the same ListView gets a new adapter over the sub-list,
				// and the previous level is not kept here.
				listItems_car=getPPListItems_car(str_url);
				listViewAdapter_car = new ListViewAdapter_pp(context,listItems_car);
				listView_car.setAdapter(listViewAdapter_car);
				AppConstants.open_car_child=true;
			}else if (str_gtype.equals("html")){
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("page", str_url);
				intent.putExtra("title", str_title);
				intent.putExtra("hview", "1");
				context.startActivity(intent);
			}else if(str_gtype.equals("curfunc")){
				if(str_title.equals("二手汽车")){
				}
			}else{
				// Any type other than list, html or curfunc, including an empty one, falls through
				// to the picture screen.
				Intent intent = new Intent(context, PicActivity.class);
				intent.putExtra("url", str_url);
				intent.putExtra("title", str_title);
				context.startActivity(intent);
			}
       		
       	}   		
       });
		// 搜索框：键盘的搜索或回车查找品牌
		((EditText) view.findViewById(R.id.edit_search_car)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The soft keyboard sends editor actions with a null event, while a hardware Enter
				// key sends both a down and an up event; accepting only null or ACTION_DOWN starts
				// the activity once per press.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
					Intent intent = new Intent(context, PicActivity.class);
					intent.putExtra("url", v.getText().toString());
					// The typed text travels in the url extra, and the fixed title search marks
					// the request as a query for PicActivity.
					intent.putExtra("title", "search");
					context.startActivity(intent);
				}
				// Returning true consumes every editor action, including the key-up events that
				// were ignored above.
				return true;
			}
		});
        
	}
	
	private List<Map<String, Object>> getListItems_car(){  	
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();	
		try {
			AppConstants.open_car_child=false;
			LoadData ld = new LoadData();
			String str_Json =ld.LoadRawFile(this.context,R.raw.car);
			// Each ResData entry must carry cls, cls_img, cls_url and gtype. A missing key throws
			// JSONException, which the catch swallows, so the list keeps only the entries parsed
			// before it, possibly none.
			JSONArray jsonArray = new JSONObject(str_Json).getJSONArray("ResData");
            for (int i = 0; i <jsonArray.length(); i++) {
                JSONObject info = (JSONObject) jsonArray.opt(i);
                String str_s_name = info.getString("cls");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", str_s_name);
                map.put("pic", info.getString("cls_img"));
                map.put("url", info.getString("cls_url"));
                map.put("gtype", info.getString("gtype"));
                listItems.add(map);
            }                     
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return listItems;
	}
	
	/**
	 * Parses the same way as getListItems_car, but reads the JSON from assets at "pp/" plus fname,
	 * so fname a.json reads pp/a.json. It leaves open_car_child untouched, so the caller sets the
	 * flag.
	 */
	private List<Map<String, Object>> getPPListItems_car(String fname){
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();	
		try {
			LoadData ld = new LoadData();
			String str_Json =ld.LoadAssetsFile(this.context,"pp/"+fname);
			JSONArray jsonArray = new JSONObject(str_Json).getJSONArray("ResData");
            for (int i = 0; i <jsonArray.length(); i++) {
                JSONObject info = (JSONObject) jsonArray.opt(i);
                String str_s_name = info.getString("cls");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", str_s_name);
                map.put("pic", info.getString("cls_img"));
                map.put("url", info.getString("cls_url"));
                map.put("gtype", info.getString("gtype"));
                listItems.add(map);
            }                     
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return listItems;
	}	
		
}
