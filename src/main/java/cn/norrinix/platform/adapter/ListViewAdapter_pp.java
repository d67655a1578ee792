/*
 * Shows rows with a local icon, a title, url text, type text and a hint marker, filled from the
 * "pic", "title", "url" and "gtype" keys of each map. getView reuses recycled rows through a
 * ListItemView tag. The icon is always a drawable resource found by name through LoadData, with no
 * download step. A boolean array sized from the list at construction holds one selection flag per
 * position.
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

public class ListViewAdapter_pp extends BaseAdapter {
	private Context context; // 运行上下文

	private List<Map<String, Object>> listItems; // 商品信息集合

	private LayoutInflater listContainer; // 视图容器

	private boolean[] hasChecked; // 记录商品选中状态

	public final class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView title;
		public TextView url;
		public ImageView img_hint;
		public TextView gtype;
	}

	public ListViewAdapter_pp(Context context,
			List<Map<String, Object>> listItems) {
		super();
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		// Positions beyond the count at construction have no flag and make hasChecked throw.
		hasChecked = new boolean[this.getCount()];

	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int arg0) {

		return null;
	}

	public long getItemId(int arg0) {

		return 0;
	}

	// 改变商品选中状态
	private void checkedChange(int checkedID) {
		hasChecked[checkedID] = !hasChecked[checkedID];
	}

	// 返回商品选中状态
	public boolean hasChecked(int checkedID) {
		return hasChecked[checkedID];
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		// 自定义视图
		ListItemView listItemView = null;

		if (convertView == null) {
			listItemView = new ListItemView();
			// 获取list_item布局文件的视图
			convertView = listContainer.inflate(R.layout.list_item_pp, null);

			// 获取控件对象
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.imageView_pp);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.tv_list_item);
			listItemView.url = (TextView) convertView
					.findViewById(R.id.tv_list_url);
			listItemView.gtype = (TextView) convertView
					.findViewById(R.id.tv_list_gtype);
			listItemView.img_hint = (ImageView) convertView
					.findViewById(R.id.imageView_new);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		String str_title = (String) listItems.get(position).get("title");
		String str_pic = (String) listItems.get(position).get("pic");
		// An empty pic value falls back to the resource name "earth", so every row gets an icon
		// lookup; a null value would throw at equals.
		if (str_pic.equals("")) {
			str_pic = "earth";
		}

		// Reset on each bind, so a recycled row that showed the marker hides it unless this row's
		// title asks for it.
		listItemView.img_hint.setVisibility(View.INVISIBLE);
		LoadData ld = new LoadData();
		listItemView.image.setImageDrawable(context.getResources()
				.getDrawable(ld.getResourceId(context, str_pic, "drawable")));

		listItemView.title.setText((String) listItems.get(position).get(
				"title"));
		listItemView.url.setText((String) listItems.get(position).get("url"));
		listItemView.gtype.setText((String) listItems.get(position)
				.get("gtype"));
		// Only the exact title "二手汽车" shows the marker.
		if (str_title.equals("二手汽车")) {
			listItemView.img_hint.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

}
