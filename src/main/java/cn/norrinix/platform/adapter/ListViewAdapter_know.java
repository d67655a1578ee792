/*
 * Shows knowledge rows with an icon, a title, url text, type text and a hint marker, read from the
 * "title", "image", "url" and "gtype" keys of each map. getView reuses recycled rows through a
 * ListItemView tag and picks the icon source from the "image" value. A web address is fetched
 * through an ImageDownloader that is created lazily and shared by later rows. Any other non-empty
 * value is looked up by name as a drawable resource through LoadData, and an empty value leaves
 * the default knowledge icon. The hint marker is hidden on each bind and shown only for one title.
 */
package cn.norrinix.platform.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.util.AppConstants;

import java.util.List;
import java.util.Map;

public class ListViewAdapter_know extends BaseAdapter {
	private Context context; // 运行上下文

	private List<Map<String, Object>> listItems; // 信息集合

	private LayoutInflater listContainer; // 视图容器

	private boolean[] hasChecked; // 记录选中状态

	private ImageDownloader mDownloader = null;

	public final class ListItemView { // 自定义控件集合
		public ImageView image;
		public TextView title;
		public TextView url;
		public ImageView img_hint;
		public TextView ttype;
	}

	public ListViewAdapter_know(Context context,
			List<Map<String, Object>> listItems) {
		super();
		this.context = context;
		this.listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;
		// The flags cover only the positions present at construction.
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

	// 改变选中状态
	private void checkedChange(int checkedID) {
		hasChecked[checkedID] = !hasChecked[checkedID];
	}

	// 返回选中状态
	public boolean hasChecked(int checkedID) {
		return hasChecked[checkedID];
	}

	/**
	 * ListView Item设置
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		ListItemView listItemView = null;

		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.list_item_know, null);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.imageView_icon);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.tv_list_item);
			listItemView.url = (TextView) convertView
					.findViewById(R.id.tv_list_url);
			listItemView.ttype = (TextView) convertView
					.findViewById(R.id.tv_list_type);
			listItemView.img_hint = (ImageView) convertView
					.findViewById(R.id.imageView_new);
			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// Hidden first, so a recycled row that showed the marker does not keep it for a different
		// title.
		listItemView.img_hint.setVisibility(View.INVISIBLE);
		String str_title = (String) listItems.get(position).get("title");
		String str_image = (String) listItems.get(position).get("image");
		listItemView.image.setTag(str_image);
		listItemView.image.setImageResource(R.drawable.icon_knowledge);
		if (!str_image.equals("") && (str_image.indexOf("http://") >= 0 || str_image.indexOf("https://") >= 0)) {
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			if (mDownloader != null) {
				mDownloader.imageDownload(str_image, listItemView.image,
						AppConstants.appdir + "/exapp/", (Activity) context,
						false, new OnImageDownload() {
							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {

								if (mimageView != null) {
									mimageView.setImageBitmap(bitmap);

								}
							}
						});
			}
		} else if (!str_image.equals("")) {
			// The name is resolved as a drawable resource of this context, and the resulting id
			// goes straight to getDrawable.
			LoadData ld = new LoadData();
			listItemView.image.setImageDrawable(context.getResources()
					.getDrawable(
							ld.getResourceId(context, str_image, "drawable")));
		}

		listItemView.title.setText((String) listItems.get(position).get(
				"title"));
		listItemView.url.setText((String) listItems.get(position).get("url"));
		listItemView.ttype
				.setText((String) listItems.get(position).get("gtype"));
		// Only the exact title "汽车资讯" shows the marker.
		if (str_title.equals("汽车资讯")) {
			listItemView.img_hint.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

}
