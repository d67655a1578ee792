/*
 * Adapter for rows of a title and a query address built from the list_item_wzcx layout, reusing
 * recycled rows through a ListItemView tag. A row whose url is the empty string shows an arrow,
 * and every other row hides it.
 */
package cn.norrinix.platform.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;

import java.util.List;
import java.util.Map;

/**
 * 违章查询列表项：title 标题，url 查询地址；地址为空的是地区分组，带箭头
 */
public class ListViewAdapter_wzcx extends BaseAdapter {
	private List<Map<String, Object>> listItems; // 信息集合

	private LayoutInflater listContainer; // 视图容器

	/**
	 * Stored as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	public final class ListItemView { // 自定义控件集合
		public TextView title;
		public TextView url;
		public ImageView arrow;
	}

	public ListViewAdapter_wzcx(Context context, List<Map<String, Object>> listItems) {
		this.listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.list_item_wzcx, null);
			listItemView.title = (TextView) convertView.findViewById(R.id.tv_list_item);
			listItemView.url = (TextView) convertView.findViewById(R.id.tv_list_url);
			listItemView.arrow = (ImageView) convertView.findViewById(R.id.iv_list_arrow);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Each row must hold a String url, empty for group rows, since equals is called on it
		// directly; it is read once and used for both the text and the arrow.
		String str_url = (String) listItems.get(position).get("url");
		listItemView.title.setText((String) listItems.get(position).get("title"));
		listItemView.url.setText(str_url);
		// Example: url "" shows the arrow, and any non-empty url makes it INVISIBLE, which keeps
		// its space reserved.
		listItemView.arrow.setVisibility(str_url.equals("") ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
