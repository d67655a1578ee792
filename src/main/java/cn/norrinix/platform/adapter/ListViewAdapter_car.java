/*
 * Shows a list of cars as rows with a picture, a title and a price, read from the "pic", "title"
 * and "price" keys of each map. getView reuses recycled rows through a ListItemView tag and first
 * resets the picture to a placeholder. It then hands the URL to an ImageDownloader that is created
 * lazily and shared by later rows; its success callback puts the bitmap on the view. The price
 * colour depends on the price text. A boolean array holds one selection flag per position, sized
 * from the list at construction.
 */
package cn.norrinix.platform.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.util.AppConstants;

import java.util.List;
import java.util.Map;

public class ListViewAdapter_car extends BaseAdapter {
	private Context context; // 运行上下文

	private List<Map<String, Object>> listItems; // 商品信息集合

	private LayoutInflater listContainer; // 视图容器

	private boolean[] hasChecked; // 记录商品选中状态

	private ImageDownloader mDownloader = null;

	public final class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView title;
		public TextView price;
	}

	public ListViewAdapter_car(Context context,
			List<Map<String, Object>> listItems) {
		super();
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		// Sized once from the list here; positions added to the list later have no flag, so
		// hasChecked on them throws ArrayIndexOutOfBoundsException.
		hasChecked = new boolean[this.getCount()];

	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {

		// Returns null for a null or empty list instead of indexing into it; otherwise position
		// must be in range.
		return listItems == null || listItems.size() == 0 ? null : listItems
				.get(position);
	}

	public long getItemId(int arg0) {

		// Every row reports id 0.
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
			convertView = listContainer.inflate(R.layout.list_item_car, null);

			// 获取控件对象
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.item_image);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.item_title);
			listItemView.price = (TextView) convertView
					.findViewById(R.id.item_price);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		String str_page_image = (String) listItems.get(position).get("pic");
		listItemView.image.setTag(str_page_image);
		// The placeholder replaces any picture a recycled row still shows, before the new download
		// is requested.
		listItemView.image
				.setImageResource(R.drawable.small_image_holder_listpage);
		if (mDownloader == null) {
			mDownloader = new ImageDownloader();
		}
		if (mDownloader != null) {
			// The context must be an Activity, as it is cast to one here.
			mDownloader.imageDownload(str_page_image, listItemView.image,
					AppConstants.appdir + "/exapp/", (Activity) context, false,
					new OnImageDownload() {
						@Override
						public void onDownloadSucc(Bitmap bitmap,
								String c_url, ImageView mimageView) {

							if (mimageView != null) {
								mimageView.setImageBitmap(bitmap);

							}
						}
					});
		}
		listItemView.title.setText((String) listItems.get(position)
				.get("title"));
		String str_price = (String) listItems.get(position).get("price");
		listItemView.price.setText(str_price);

		// Only the exact text "暂无报价" is drawn light grey (204, 204, 204); any other price is drawn
		// red. The price value must be non-null because equals is called on it.
		if (str_price.equals("暂无报价")) {
			listItemView.price.setTextColor(Color.rgb(204, 204, 204));
		} else {
			listItemView.price.setTextColor(Color.rgb(255, 0, 0));
		}

		return convertView;
	}
}
