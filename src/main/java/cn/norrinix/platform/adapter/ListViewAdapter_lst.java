/*
 * Renders each map as a list_item_lst row with a drawable icon looked up by name and three text
 * fields, reusing recycled rows through a ListItemView tag. The gtype value is written into a text
 * view on the row itself, so it travels with the row's views. The context is kept so icon names
 * can be resolved to resource ids at bind time.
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
import com.zentetor.android.tools.LoadData;

import java.util.List;
import java.util.Map;

/**
 * 列表项：itemText 标题，itemImage 图标名（drawable），itemUrl 地址，gtype 类型（点击时从行中读回）
 */
public class ListViewAdapter_lst extends BaseAdapter {
	/**
	 * Needed at every getView call for the drawable name lookup, not only for inflating.
	 */
	private Context context; // 运行上下文

	private List<Map<String, Object>> listItems; // 信息集合

	private LayoutInflater listContainer; // 视图容器

	/**
	 * Stored as the row view's tag so a recycled row reuses its child views without new lookups.
	 */
	public final class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView title;
		public TextView url;
		public TextView gtype;
	}

	public ListViewAdapter_lst(Context context, List<Map<String, Object>> listItems) {
		this.context = context;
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
			convertView = listContainer.inflate(R.layout.list_item_lst, null);
			listItemView.image = (ImageView) convertView.findViewById(R.id.iv_list_item);
			listItemView.title = (TextView) convertView.findViewById(R.id.tv_list_item);
			listItemView.url = (TextView) convertView.findViewById(R.id.tv_list_url);
			listItemView.gtype = (TextView) convertView.findViewById(R.id.tv_list_type);
			convertView.setTag(listItemView);
		} else {
			// A recycled row keeps its holder; every field is rebound below, so no stale text or
			// icon survives.
			listItemView = (ListItemView) convertView.getTag();
		}
		Map<String, Object> map = listItems.get(position);
		// 图标按名称取 drawable，找不到时为 0，行中不显示图标
		LoadData ld = new LoadData();
		// The name is built with + "", so a missing itemImage looks up a drawable named "null".
		listItemView.image.setImageResource(ld.getResourceId(context, map.get("itemImage") + "", "drawable"));
		// Appending "" converts any value with toString, and a missing key shows the text "null"
		// rather than an empty field.
		listItemView.title.setText(map.get("itemText") + "");
		listItemView.url.setText(map.get("itemUrl") + "");
		// gtype must be bound on every call, since a recycled row would otherwise keep the
		// previous row's type.
		listItemView.gtype.setText(map.get("gtype") + "");
		return convertView;
	}
}
