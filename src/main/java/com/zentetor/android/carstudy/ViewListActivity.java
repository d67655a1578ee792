/*
 * Shows a titled list of entries read from a JSON file and acts on the entry the user taps.
 * onCreate takes the title, url and sdfile extras and loads the file text into str_Json.
 * getListItems then turns the file's ResData array into maps for the list adapter. A tap reads the
 * entry's title, url and type back from the row's views, then either opens WebViewActivity with
 * page and title extras or opens the dialer with a tel: number.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;
import cn.norrinix.platform.adapter.ListViewAdapter_lst;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewListActivity extends Activity {
	private List<Map<String, Object>> listItems;
	private ListView listView;
	private ListViewAdapter_lst listViewAdapter;

	private String TAG="view_list";

	/**
	 * Holds the raw JSON text, which must be loaded before getListItems runs. Parsing the initial
	 * empty string throws and leaves the list empty.
	 */
	private String str_Json="";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature can no longer be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题
		setContentView(R.layout.activity_view_product);
		
		// The launching intent must carry extras, since getExtras returns null otherwise and the
		// reads below would throw.
		Bundle extras = this.getIntent().getExtras();
		String str_title = extras.getString("title");
		String str_url = extras.getString("url");
		String str_sdfile = extras.getString("sdfile");

		TextView tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(str_title);
		
		LoadData ld=new LoadData();
		// sdfile acts only as a flag. A non-empty value makes url a path read through LoadSDFile,
		// while null or empty reads url as an asset.
		if (str_sdfile!=null && !str_sdfile.equals("")){
			str_Json = ld.LoadSDFile(this,str_url);
		}else{
			str_Json = ld.LoadAssetsFile(this,str_url);
		}
		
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
		listViewAdapter = new ListViewAdapter_lst(this, listItems);
		listView.setAdapter(listViewAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Values are read back from the tapped row's views rather than from listItems, so
				// they are only as correct as what the adapter put into those views.
				TextView tv_list_item= ((TextView) view.findViewById(R.id.tv_list_item));
				final String str_title =tv_list_item.getText().toString();
				TextView tv_list_url= ((TextView) view.findViewById(R.id.tv_list_url));
				final String str_url =tv_list_url.getText().toString();
				TextView tv_list_gtype= ((TextView) view.findViewById(R.id.tv_list_type));
				final String str_gtype =tv_list_gtype.getText().toString();
				// Any type other than html or OpenPhone makes the tap do nothing.
				if (str_gtype.equals("html")){
					Intent intent = new Intent(ViewListActivity.this,WebViewActivity.class);
					intent.putExtra("page", str_url);
					intent.putExtra("title",str_title);
					startActivity(intent);
				}else if (str_gtype.equals("OpenPhone")){
					// Failures such as no activity handling ACTION_DIAL are caught and printed, so
					// the tap cannot crash the screen.
					try 
					{
						Uri uri = Uri.parse("tel:"+str_url);
						Intent intent = new Intent(Intent.ACTION_DIAL, uri);	
						startActivity(intent);	
					} 
					catch(Exception ex) 
					{
						ex.printStackTrace();
					}
				}
			}
		});
		
	}
	
	//data
	private List<java.util.Map<String, Object>> getListItems()
	{
		List<java.util.Map<String, Object>> listItems = new ArrayList<java.util.Map<String, Object>>();
		try
		{
			
			// A parse error, missing key or non-object element ends the loop. Rows added before it
			// stay, so the result may be partial or empty but is never null.
			JSONObject json = new JSONObject(str_Json);
			JSONArray jsonArray=json.getJSONArray("ResData");

			for (int i=0;i<jsonArray.length();i++){
				JSONObject info = (JSONObject) jsonArray.opt(i);
				
				Map<String, Object> map = new HashMap<String, Object>();
				// get keeps cls and cls_url as their raw JSON types, while getString turns cls_img
				// and gtype into strings.
				map.put("itemText", info.get("cls"));
				map.put("itemImage", info.getString("cls_img"));
				map.put("gtype", info.getString("gtype"));
				map.put("itemUrl", info.get("cls_url"));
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
