/*
 * Shows a two-level list built from the raw JSON resource. The first level holds the distinct
 * s_name groups, headed by a saved last-query row when one exists; the second holds the city links
 * of a chosen group. Tapping a row with an empty url swaps in that group's detail list. Tapping a
 * row with a url saves its name and url to shared preferences and opens it in WebViewActivity.
 * bl_select records which level is shown, so BACK returns from the detail level to the first level
 * and leaves the screen only from the first.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_wzcx;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WzcxActivity extends Activity {
	private List<Map<String, Object>> listItems;
	private ListView listView;
	private ListViewAdapter_wzcx listViewAdapter;
	private String TAG="wzcx";
	private String str_Json="";
	/**
	 * True while the detail level is shown. getDetailItems sets it and getListItems clears it.
	 */
	private boolean bl_select=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		setContentView(R.layout.activity_wzcx);
		
		//读json数据
		LoadData ld=new LoadData();
		str_Json = ld.LoadRawFile(this,R.raw.wz_list);
		
		listView = (ListView) findViewById(R.id.list_wz);	
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter_wzcx(this, listItems);
		listView.setAdapter(listViewAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				TextView tv_list_item= ((TextView) view.findViewById(R.id.tv_list_item));
				final String str_title =tv_list_item.getText().toString();
				TextView tv_list_url= ((TextView) view.findViewById(R.id.tv_list_url));
				final String str_url =tv_list_url.getText().toString();
				
				// Group rows carry an empty url, which is how a group is told apart from a link.
				// The last-query row holds its saved url, so it opens directly.
				if (str_url.equals("")){
					ListView lv = (ListView) findViewById(R.id.list_wz);
					listItems =getDetailItems(str_title);
					listViewAdapter = new ListViewAdapter_wzcx(WzcxActivity.this, listItems);
					lv.setAdapter(listViewAdapter);
				}
				else{
					//保存记录
					try 
					{
					    SharedPreferences sharedPreferences = getSharedPreferences("CarStudy", Context.MODE_PRIVATE); 
					    SharedPreferences.Editor editor = sharedPreferences.edit();
					    // The prefix that getListItems adds to the saved name is stripped first,
					    // so it does not pile up each time the last-query row is reused.
					    editor.putString("last_wzcx_name", str_title.replace("最后查询：", ""));
					    editor.putString("last_wzcx_url", str_url);
					    // commit writes synchronously, so the entry is stored before the web view
					    // starts and appears when the first level is rebuilt.
					    editor.commit();
					}
					catch (Exception e) 
					{
						  e.printStackTrace();
					}					
					Intent intent = new Intent(WzcxActivity.this,WebViewActivity.class);
					intent.putExtra("page", str_url);
					intent.putExtra("title",str_title);
					startActivity(intent);
				}
			}
		});
		
	}
	//Back
	public void btn_back(View v)
	{
		finish();
	}
	
	//数据
	private List<java.util.Map<String, Object>> getListItems()
	{
		List<java.util.Map<String, Object>> listItems = new ArrayList<java.util.Map<String, Object>>();
		try
		{	
			bl_select=false;
			String str_old_name="";
			// Preferences are read before the JSON is parsed, so the last-query row still appears
			// when parsing fails. The row is added only when both the saved name and url are
			// non-empty.
			SharedPreferences sharedPreferences = getSharedPreferences("CarStudy", Context.MODE_PRIVATE); // 私有数据 
			String str_last_wzcx_name=sharedPreferences.getString("last_wzcx_name", ""); // 读取SharedPreferences里的数据
			String str_last_wzcx_url=sharedPreferences.getString("last_wzcx_url", "");
			if(!str_last_wzcx_name.equals("") && !str_last_wzcx_url.equals("")){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", "最后查询："+str_last_wzcx_name );
				map.put("url", str_last_wzcx_url);
				listItems.add(map);
			}			
			
			JSONObject json = new JSONObject(str_Json);
			JSONArray jsonArray=json.getJSONArray("ResData");

			for (int i=0;i<jsonArray.length();i++){
				JSONObject info = (JSONObject) jsonArray.opt(i);
				String str_s_name=info.getString("s_name"); 
				// Only adjacent duplicates are merged, so s_name values A, A, B, A give the groups
				// A, B, A; equal names must sit together in the file to form one group.
				if (!str_s_name.equals(str_old_name)){
					str_old_name=str_s_name;
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", str_s_name );
					map.put("url", "" );
					listItems.add(map);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return listItems;
	}	

	//明细
	private List<java.util.Map<String, Object>> getDetailItems(String str_title)
	{
		List<java.util.Map<String, Object>> listItems = new ArrayList<java.util.Map<String, Object>>();
		try
		{
			bl_select=true;
			JSONObject json = new JSONObject(str_Json);
			JSONArray jsonArray=json.getJSONArray("ResData");

			for (int i=0;i<jsonArray.length();i++){
				JSONObject info = (JSONObject) jsonArray.opt(i);
				String str_s_name=info.getString("s_name"); 
				// Collects every entry with that s_name, wherever it sits in the array, keeping
				// file order. A title that matches nothing gives an empty detail list.
				if (str_s_name.equals(str_title)){
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", info.getString("city"));
					map.put("url", info.getString("url"));
					listItems.add(map);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return listItems;
	}
	
	//下面开始捕捉系统默认按钮BACK
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retflag=false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			//是否按BACK键发生了
			try{
				// At the detail level BACK rebuilds the first level, re-reading the saved last
				// query; at the first level it finishes the screen. Either way the key is consumed
				// by returning true, while other keys get the default handling.
				if (bl_select){
					listView = (ListView) findViewById(R.id.list_wz);	
					listItems = getListItems();
					listViewAdapter = new ListViewAdapter_wzcx(this, listItems);
					listView.setAdapter(listViewAdapter);					

				}else {
					finish();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			retflag=true;
			
		}else{
			retflag=super.onKeyDown(keyCode, event);
		}
		
		return retflag;
	}

	
}
