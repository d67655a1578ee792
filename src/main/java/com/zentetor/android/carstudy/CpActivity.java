/*
 * Shows a two-level list built from a bundled JSON resource. onCreate reads the raw file once into
 * str_Json, and each list view parses it again. The top level lists each run of equal cls values.
 * Tapping a row whose hidden url text is non-empty shows the entries of that cls. Enter or the
 * search button shows the entries whose cls or title contains the upper-cased keyword. bl_select
 * records whether a sub-list is showing, so Back returns to the top level instead of closing the
 * screen.
 */
package com.zentetor.android.carstudy;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.adapter.ListViewAdapter_cphm;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CpActivity extends Activity {
	private ListView listView;
	private List<Map<String, Object>> listItems;
	private ListViewAdapter_cphm listViewAdapter;
	private String TAG = "cphm";
	private String str_Json = "";
	/**
	 * getDetailItems and getSearchItems set this true and getListItems sets it false; onKeyDown
	 * reads it to choose between going back a level and finishing.
	 */
	private boolean bl_select = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cp);
		// 获取数据
		LoadData md = new LoadData();
		str_Json = md.LoadRawFile(this, R.raw.cp);
		// 设置数据
		listView = (ListView) findViewById(R.id.list_cp);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter_cphm(this, listItems);
		listView.setAdapter(listViewAdapter);

		// 绑定点击跳转动作
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				TextView tv = (TextView) view.findViewById(R.id.tv_list_item);
				String str = tv.getText().toString();

				TextView tv_url = (TextView) view
						.findViewById(R.id.tv_list_url);
				String str_url = tv_url.getText().toString();
				// Top-level rows carry their cls as url, while detail and search rows carry an
				// empty url, so tapping a detail row changes nothing.
				if (!str_url.equals("")) {
					ListView lv = (ListView) findViewById(R.id.list_cp);
					listItems = getDetailItems(str_url);
					listViewAdapter = new ListViewAdapter_cphm(CpActivity.this,
							listItems, false);
					lv.setAdapter(listViewAdapter);
				}
			}
		});
		// 绑定回车搜索事件
		EditText edt_search = (EditText) findViewById(R.id.edit_search_cp);
		edt_search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (KeyEvent.KEYCODE_ENTER == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Passes null because btn_search_cp reads the text field directly and never
					// uses its view argument.
					btn_search_cp(null);
					handled = true;
				}
				return handled;
			}
		});
	}

	/**
	 * 页面返回上一步
	 * 
	 * @param v
	 */
	public void btn_back(View v) {
		finish();
	}

	public void btn_search_cp(View v) {
		EditText edt_search = (EditText) findViewById(R.id.edit_search_cp);
		String str_s = edt_search.getText().toString();
		if (str_s.equals("")) {
			Toast.makeText(this, "请输入要查询的关键字！", Toast.LENGTH_LONG).show();
		} else {
			// Matching in getSearchItems uses case-sensitive indexOf. After upper-casing, a typed
			// "ab" matches only "AB" in the data, never "ab".
			str_s = str_s.toUpperCase();
			ListView lv = (ListView) findViewById(R.id.list_cp);
			listItems = getSearchItems(str_s);
			listViewAdapter = new ListViewAdapter_cphm(CpActivity.this,
					listItems, false);
			lv.setAdapter(listViewAdapter);
		}

	}

	/**
	 * 获取主列表信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		try {
			bl_select = false;
			String str_old_name = "";
			JSONObject jsObject = new JSONObject(str_Json);
			JSONArray jArray = jsObject.getJSONArray("ResData");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject info = (JSONObject) jArray.opt(i);
				// 避免重复加载
				String str_s_name = info.getString("cls");
				// Compares only with the previous entry, so only consecutive duplicates collapse.
				// For example, cls values A, A, B, A produce the rows A, B, A.
				if (!str_s_name.equals(str_old_name)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", str_s_name);
					// The url holds the cls itself; the click handler passes it back to
					// getDetailItems as the filter.
					map.put("url", info.getString("cls"));
					map.put("nopic", "0");
					listItems.add(map);
					str_old_name = str_s_name;
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return listItems;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			try {
				// A sub-list is showing, so Back rebuilds the top-level list and adapter instead
				// of closing the screen.
				if (bl_select) {
					listView = (ListView) findViewById(R.id.list_cp);
					listItems = getListItems();
					listViewAdapter = new ListViewAdapter_cphm(CpActivity.this,
							listItems);
					listView.setAdapter(listViewAdapter);				
				} else {
					this.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Consumes every Back key-down, both when returning a level and when finishing.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取明细列表信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getDetailItems(String str_title) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		try {
			bl_select = true;
			JSONObject jsObject = new JSONObject(str_Json);
			JSONArray jArray = jsObject.getJSONArray("ResData");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject info = (JSONObject) jArray.opt(i);
				if (info.getString("cls").equals(str_title)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", info.getString("title"));
					map.put("url", "");
					map.put("nopic", "1");
					listItems.add(map);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listItems;
	}

	/**
	 * 获取查询列表信息
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getSearchItems(String str_title) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		try {
			bl_select = true;
			JSONObject jsObject = new JSONObject(str_Json);
			JSONArray jArray = jsObject.getJSONArray("ResData");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject info = (JSONObject) jArray.opt(i);
				if (info.getString("cls").indexOf(str_title) >= 0
						|| info.getString("title").indexOf(str_title) >= 0) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", info.getString("title"));
					map.put("url", "");
					map.put("nopic", "1");
					listItems.add(map);
				}

			}
			// Runs on the UI thread because getSearchItems is reached only from btn_search_cp, so
			// the toast can be shown directly.
			if (listItems.size() <= 0) {
				Toast.makeText(this, "没有查到相关数据，请试试其它关键字！", Toast.LENGTH_LONG)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listItems;
	}
}
