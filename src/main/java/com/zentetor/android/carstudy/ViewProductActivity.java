/*
 * Lists entries with picture, name and price from a JSON asset chosen by the id extra, and opens a
 * tapped entry in WebViewActivity. onCreate uses the type extra to pick which JSON key holds each
 * entry's link and stores that key in str_url_field. It then loads the text into str_Json, and
 * getListItems builds HashMaps from the ResData array. The tap handler sends the map's title and
 * url to the web view, together with an hview extra of "1".
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_car;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewProductActivity extends Activity {
	private List<Map<String, Object>> listItems;
	private ListView listView;
	private ListViewAdapter_car listViewAdapter;
	private String TAG="product";
	private String str_Json="";
	/**
	 * Key read for each entry's link. It is set once in onCreate, before getListItems uses it.
	 */
	private String str_url_field;
	private String str_type;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		setContentView(R.layout.activity_view_product);
		
		Bundle extras = this.getIntent().getExtras();
		String str_id = extras.getString("id");
		String str_title = extras.getString("title");
		str_type = extras.getString("type");
		
		// type must be present, since a null value throws here. product and config read the url
		// key, and any other value reads pic_url.
		if (str_type.equals("product")){
			str_url_field="url";
		}else if (str_type.equals("config")){
			str_url_field="url";
		}else{
			str_url_field="pic_url";
		}
		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(str_title);
		
		LoadData ld=new LoadData();
		// The asset path is built from id, so id 12 gives pp/12_dtl.png, and that file's text is
		// parsed as JSON.
		str_Json = ld.LoadAssetsFile(this,"pp/"+str_id+"_dtl.png");
		
		//BACK BUTTON
		Button btn_back = (Button) this.findViewById(R.id.btn_left);
		btn_back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});	
		
		listView = (ListView) findViewById(R.id.list_search);		
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter_car(this, listItems);
		listView.setAdapter(listViewAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// The cast relies on the adapter handing back the maps built in getListItems,
				// which are HashMaps keyed title and url.
				Object obj=listViewAdapter.getItem(position);
				@SuppressWarnings("unchecked")
				HashMap<String,Object> map=(HashMap<String, Object>) obj;
				String str_title =(String)map.get("title");
				String str_url =(String)map.get("url");
				
				Intent intent = new Intent(ViewProductActivity.this,WebViewActivity.class);
				intent.putExtra("page", str_url);
				intent.putExtra("title",str_title);
				intent.putExtra("hview", "1");
				startActivity(intent);
			}

		});	
		
	}
	
	//数据
	private List<java.util.Map<String, Object>> getListItems()
	{
		List<java.util.Map<String, Object>> listItems = new ArrayList<java.util.Map<String, Object>>();
		try
		{
			
			JSONObject json = new JSONObject(str_Json);
			JSONArray jsonArray=json.getJSONArray("ResData");

			// A parse error or missing key ends the loop early. Earlier entries stay, and a bad
			// file yields an empty list.
			for (int i=0;i<jsonArray.length();i++){
				JSONObject info = (JSONObject) jsonArray.opt(i);
				String str_s_name=info.getString("product"); 
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pic", info.getString("pic"));
				map.put("title", str_s_name);
				map.put("price", info.getString("price"));
				String str_url =info.getString(str_url_field); 
				// For config the suffix is appended to the link, so a url of a/b/ becomes
				// a/b/config.html.
				if (str_type.equals("config")){
					str_url+="config.html";
				}
				map.put("url", str_url);
				listItems.add(map);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return listItems;
	}	
	
}
