/*
 * Shows a grid of categories listed in an asset JSON file whose path arrives as the "url" extra.
 * Each ResData entry becomes a map holding its cls text, cls_img image name, gtype and cls_url.
 * MyAdapter draws each tile from those maps, trying an asset image first and then a drawable
 * resource. gridViewClickListener opens WebViewActivity with cls_url for "html" entries only.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norrinix.platform.WebViewActivity;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicListActivity extends Activity {
	GridView _gridView1;
	/**
	 * Shared by the adapter and click listener; keys are itemText (cls), itemId (cls_img), gtype
	 * and itemUrl (cls_url).
	 */
	ArrayList<HashMap<String, Object>> lst; 
	
	private MyAdapter myAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_piclist);
		Bundle extras = getIntent().getExtras();
		String str_url = extras.getString("url");
		String str_title = extras.getString("title");
		
		Button btn_back = (Button)findViewById(R.id.btn_left);
		btn_back.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText(str_title);
		
		_gridView1 = (GridView)findViewById(R.id.gridview);
		lst = new ArrayList<HashMap<String, Object>>();
		
		LoadData ld = new LoadData();
		// Here "url" is an asset file path, not a web address.
		String str_Json = ld.LoadAssetsFile(this, str_url);
		
		try {
			JSONObject json_data = new JSONObject(str_Json);
			JSONArray json_childs = json_data.getJSONArray("ResData");
			for(int i=0;i<json_childs.length();i++){
				JSONObject info = (JSONObject) json_childs.opt(i);
				HashMap<String, Object> map = new HashMap<String, Object>(); 
				map.put("itemImage", R.drawable.icon); 
				map.put("itemText", info.get("cls")); 
				map.put("itemId", info.get("cls_img"));
				map.put("gtype", info.get("gtype"));
				map.put("itemUrl", info.get("cls_url"));
				lst.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}   
		
	    //加载适配器，适配器起到桥梁的作用，将数据源和你的布局进行捆绑 
		myAdapter = new MyAdapter(); 
		_gridView1.setAdapter(myAdapter); 
		//作用是对GridView的项点击的事件进行监听 
		_gridView1.setOnItemClickListener(new gridViewClickListener()); 
	}
	
	class gridViewClickListener implements AdapterView.OnItemClickListener { 
        @Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) { 
			Object obj = _gridView1.getAdapter().getItem(position); 
			HashMap<String, Object> map=(HashMap<String, Object>)obj; 
			//取出点中项的标题、类型和地址 
			String str_title=(String) map.get("itemText");
			// gtype and cls_url must be JSON strings for these casts to succeed.
			String str_gtype=(String) map.get("gtype");
			String str_url=(String) map.get("itemUrl");
			
			// Only "html" entries react to a tap; every other gtype does nothing.
			if(str_gtype.equals("html")){
				Intent intent = new Intent(PicListActivity.this, WebViewActivity.class); 

				intent.putExtra("page", str_url); 
				intent.putExtra("title", str_title); 

				startActivity(intent); 
			}
		} 
    } 

	class MyAdapter extends BaseAdapter { 

		@Override
		public int getCount() { 
			return lst.size(); 
		} 

		@Override
		public Object getItem(int position) { 
			return lst.get(position); 
		} 

		@Override
		public long getItemId(int position) { 
			return position; 
		} 

		@Override
		public View getView(int position, View convertView, ViewGroup parent) { 
			// 获得一个布局实例 
			View view=View.inflate(PicListActivity.this, R.layout.list_item_pic, null); 
			String str_id = lst.get(position).get("itemId").toString();
			
			ImageView iv=(ImageView) view.findViewById(R.id.imageView_ItemImage); 
			TextView tv=(TextView) view.findViewById(R.id.textView_ItemText); 
			
			try{
				// cls_img is first tried as an asset path; if opening or reading throws, the catch
				// treats the same string as a drawable name.
				InputStream in = getAssets().open(str_id);
				Bitmap bit = BitmapFactory.decodeStream(in);
				// The stream is closed once decoding finishes; when open throws there is nothing
				// to close.
				in.close();
				iv.setImageBitmap(bit);
			}catch(Exception e){
				LoadData ld = new LoadData();
				// 绑定对象 
				iv.setImageDrawable(getResources().getDrawable(ld.getResourceId(PicListActivity.this, str_id, "drawable")));
			}

			// The label always comes from cls, whichever image source was used.
			tv.setText(lst.get(position).get("itemText").toString()); 

			// 返回视图 
			return view; 
		} 
	} 
}
