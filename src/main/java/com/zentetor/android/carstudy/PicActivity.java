/*
 * Shows a grid of entries read from a bundled JSON resource, filtered by the intent extras "url"
 * and "title". A "url" of "earth" lists every entry of one file; a title of "search" treats "url"
 * as a keyword matched against each entry's name and mark; otherwise "url" is a class key matched
 * against each entry's cls. Matching entries go into lst as maps, which MyAdapter renders as tiles
 * and gridViewClickListener reads back by position. Tapping a tile opens ViewActivity with that
 * entry's id and name.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Toast;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PicActivity extends Activity {
	GridView _gridView1;
	/**
	 * Backing list shared by the adapter and the click listener; each map holds itemText (the
	 * entry's name) and itemId (its id), read back by position.
	 */
	ArrayList<HashMap<String, Object>> lst; 

	private MyAdapter myAdapter;
	/**
	 * Upper-cased search keyword, or empty when not searching; empty makes the loop filter by cls
	 * instead.
	 */
	private String str_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pic);
		Bundle extras = getIntent().getExtras();
		String str_url = extras.getString("url");
		String str_title = extras.getString("title");
		
		// "earth" becomes an empty url, which selects pp_cls_dtl below and adds every entry
		// without filtering.
		if (str_url.equals("earth")) {
			str_url="";
		}
		// For a search, url carries the keyword: url "ab" with title "search" gives str_search
		// "AB" and the title "查找：ab".
		if (str_title.equals("search")) {
			str_search = str_url.toUpperCase();
			str_title = "查找："+str_url;
		}else{
			str_search = "";
		}
		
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
		String str_Json = "";
		// A non-empty url, either a class key or a search keyword, reads pp_cls_all; an empty one
		// reads pp_cls_dtl.
		if (!str_url.equals("")) {
			str_Json = ld.LoadRawFile(this, R.raw.pp_cls_all);
		}else{
			str_Json = ld.LoadRawFile(this, R.raw.pp_cls_dtl);
		}
		
		try {
			JSONObject json_data = new JSONObject(str_Json);
			JSONArray json_childs = json_data.getJSONArray("ResData");
			for(int i=0;i<json_childs.length();i++){
				JSONObject info = (JSONObject) json_childs.opt(i);
				if(!str_search.equals("")){
					// Case-insensitive substring match on name or mark: keyword "AB" matches a
					// name "xaby" because both sides are upper-cased.
					if(info.get("name").toString().toUpperCase().indexOf(str_search)>=0 || info.get("mark").toString().toUpperCase().indexOf(str_search)>=0){
						HashMap<String, Object> map = new HashMap<String, Object>(); 
						map.put("itemImage", R.drawable.icon); 
						map.put("itemText", info.get("name")); 
						map.put("itemId", info.get("id")); 
						lst.add(map); 
					}
				}else{
					if(!str_url.equals("")){
						// Matches only when cls is a JSON string equal to url; the comparison is
						// exact and case-sensitive.
						if(info.get("cls").equals(str_url)){
							HashMap<String, Object> map = new HashMap<String, Object>(); 
							map.put("itemImage", R.drawable.icon); 
							map.put("itemText", info.get("name")); 
							map.put("itemId", info.get("id")); 
							lst.add(map); 
						}
					}else{
						HashMap<String, Object> map = new HashMap<String, Object>(); 
						map.put("itemImage", R.drawable.icon); 
						map.put("itemText", info.get("name")); 
						map.put("itemId", info.get("id")); 
						lst.add(map); 
					}
				}
			}
			
			// An empty result only shows a toast; the grid still gets an adapter with zero items.
			if(lst.size()<=0){
				Toast.makeText(PicActivity.this, "没有查到相关数据，请试试其它关键字！", Toast.LENGTH_LONG).show();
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
			//取出点中项的itemId和itemText的值 
			String str=(String) map.get("itemId");
			String str_title=(String) map.get("itemText");
			
			Intent intent = new Intent(PicActivity.this, ViewActivity.class); 
			Bundle bundle = new Bundle(); 
			bundle.putString("id", str); 
			bundle.putString("title", str_title); 
			intent.putExtras(bundle); 

			startActivity(intent); 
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
			View view=View.inflate(PicActivity.this, R.layout.list_item_pic, null); 
			String str_id = lst.get(position).get("itemId").toString();
			
			ImageView iv=(ImageView) view.findViewById(R.id.imageView_ItemImage); 
			TextView tv=(TextView) view.findViewById(R.id.textView_ItemText); 

			LoadData ld = new LoadData();
			// 绑定对象 
			iv.setImageDrawable(getResources().getDrawable(ld.getResourceId(PicActivity.this, "pp"+str_id, "drawable")));
			tv.setText(lst.get(position).get("itemText").toString()); 

			// 返回视图 
			return view; 
		} 
	} 
}
