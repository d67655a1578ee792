/*
 * Binds a list of maps to rows of the list_item_cp layout for a ListView. getView inflates a row
 * only when no recycled view is passed in, and caches the row's child views in a ListItemView
 * stored as the view's tag. On every call it refills the title and url text and sets the icon and
 * arrow visibility. The arrow flag is fixed when the adapter is built and applies to every row
 * alike.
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
 * 车牌号码列表项：title 标题，url 地区（只有地区行有），nopic 为 "1" 时不显示图标。
 * bl_more 为 true（地区列表）时每行带箭头，表示可以点开；明细和查找结果传 false。
 */
public class ListViewAdapter_cphm extends BaseAdapter {
	/**
	 * Held by reference, not copied, so the caller's later changes appear once
	 * notifyDataSetChanged is called.
	 */
	private List<Map<String, Object>> listItems; // 信息集合

	private LayoutInflater listContainer; // 视图容器

	/**
	 * Stays true when the two-argument constructor is used, so arrows show unless false is passed
	 * explicitly.
	 */
	private boolean bl_more = true;

	/**
	 * Stored as the row view's tag so recycled rows skip the findViewById lookups.
	 */
	public final class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView title;
		public TextView url;
		public ImageView arrow;
	}

	public ListViewAdapter_cphm(Context context, List<Map<String, Object>> listItems) {
		this.listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
	}

	public ListViewAdapter_cphm(Context context, List<Map<String, Object>> listItems, boolean bl_more) {
		this(context, listItems);
		this.bl_more = bl_more;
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
			convertView = listContainer.inflate(R.layout.list_item_cp, null);
			listItemView.image = (ImageView) convertView.findViewById(R.id.iv_list_item);
			listItemView.title = (TextView) convertView.findViewById(R.id.tv_list_item);
			listItemView.url = (TextView) convertView.findViewById(R.id.tv_list_url);
			listItemView.arrow = (ImageView) convertView.findViewById(R.id.iv_list_arrow);
			convertView.setTag(listItemView);
		} else {
			// A recycled row already carries its holder, so only the data binding below runs
			// again.
			listItemView = (ListItemView) convertView.getTag();
		}
		Map<String, Object> map = listItems.get(position);
		// Values are cast to String, so a non-String value throws ClassCastException and a missing
		// key sets null text.
		listItemView.title.setText((String) map.get("title"));
		listItemView.url.setText((String) map.get("url"));
		// Only the exact string "1" hides the icon; a missing key, null or any other value leaves
		// it visible, and GONE also releases the icon's space.
		listItemView.image.setVisibility("1".equals(map.get("nopic")) ? View.GONE : View.VISIBLE);
		// INVISIBLE rather than GONE keeps the arrow's space reserved even when it is hidden.
		listItemView.arrow.setVisibility(bl_more ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
