/*
 * Shows news rows in one of three shapes: a strip of three pictures, a single picture on the
 * right, or text only. The shape is chosen from the "page_image", "page_2image" and "page_3image"
 * values of each map. getView reuses recycled rows through a ListItemView tag and resets every
 * picture view to visible with a placeholder. It then hides the views the chosen shape does not
 * use and starts downloads for the ones it does, through one ImageDownloader created lazily and
 * shared by later rows. Title, source, time and comment count are filled from their own keys. The
 * context must be an Activity, as it is cast to one for each download.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.util.AppConstants;

import java.util.List;
import java.util.Map;

public class ListViewAdapter_news extends BaseAdapter {
	private Context context; // 运行上下文

	private List<Map<String, Object>> listItems; // 信息集合

	private LayoutInflater listContainer; // 视图容器

	private ImageDownloader mDownloader = null;

	public final class ListItemView { // 自定义控件集合
		public ImageView img_0;
		public ImageView img_1;
		public ImageView img_2;
		public ImageView img_large;
		public ImageView img_right;
		public ImageView img_video;
		public LinearLayout ly_pics;
		public TextView title;
		public TextView url;
		public TextView page_remark;
		public TextView page_from;
		public TextView writetime;
		public TextView comment_num;
	}

	public ListViewAdapter_news(Context context,
			List<Map<String, Object>> listItems) {
		super();
		this.context = context;
		listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
		this.listItems = listItems;

	}

	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of throwing.
		return listItems == null ? 0 : listItems.size();
	}

	public Object getItem(int position) {
		// Returns null for a null or empty list; otherwise it returns the map at position, which
		// must be in range.
		return listItems == null || listItems.size() == 0 ? null : listItems
				.get(position);
	}

	public long getItemId(int position) {

		// Ids are the row positions.
		return position;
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
			convertView = listContainer.inflate(R.layout.list_item_news, null);

			// 获取控件对象
			listItemView.img_video = (ImageView) convertView
					.findViewById(R.id.ic_video);
			listItemView.img_right = (ImageView) convertView
					.findViewById(R.id.right_image);
			listItemView.img_0 = (ImageView) convertView
					.findViewById(R.id.item_image_0);
			listItemView.img_1 = (ImageView) convertView
					.findViewById(R.id.item_image_1);
			listItemView.img_2 = (ImageView) convertView
					.findViewById(R.id.item_image_2);
			listItemView.img_large = (ImageView) convertView
					.findViewById(R.id.large_image);
			listItemView.title = (TextView) convertView
					.findViewById(R.id.item_title);
			listItemView.page_from = (TextView) convertView
					.findViewById(R.id.item_source);
			listItemView.writetime = (TextView) convertView
					.findViewById(R.id.publish_time);
			listItemView.page_remark = (TextView) convertView
					.findViewById(R.id.item_abstract);
			listItemView.comment_num = (TextView) convertView
					.findViewById(R.id.comment_count);
			listItemView.ly_pics = (LinearLayout) convertView
					.findViewById(R.id.item_image_layout);

			// 设置控件集到convertView
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 设置文字和图片
		String str_page_image = (String) listItems.get(position)
				.get("page_image");
		String str_page_2image = (String) listItems.get(position).get(
				"page_2image");
		String str_page_3image = (String) listItems.get(position).get(
				"page_3image");
		// Each picture view is tagged with the URL of the row now bound to it.
		listItemView.img_right.setTag(str_page_image);
		listItemView.img_0.setTag(str_page_image);
		listItemView.img_1.setTag(str_page_2image);
		listItemView.img_2.setTag(str_page_3image);

		// Every picture view and the video icon are made visible, and the pictures given the
		// placeholder, on each bind. The branches below only hide views, and a recycled row may
		// carry views hidden by an earlier row's shape.
		listItemView.img_right.setVisibility(View.VISIBLE);
		listItemView.img_0.setVisibility(View.VISIBLE);
		listItemView.img_1.setVisibility(View.VISIBLE);
		listItemView.img_2.setVisibility(View.VISIBLE);
		listItemView.ly_pics.setVisibility(View.VISIBLE);
		listItemView.img_video.setVisibility(View.VISIBLE);
		listItemView.img_right
				.setImageResource(R.drawable.small_image_holder_listpage);
		listItemView.img_0
				.setImageResource(R.drawable.small_image_holder_listpage);
		listItemView.img_1
				.setImageResource(R.drawable.small_image_holder_listpage);
		listItemView.img_2
				.setImageResource(R.drawable.small_image_holder_listpage);
		// The three-picture shape needs all three values non-empty. Example: "a", "b", "c" takes
		// this branch, while "a", "b", "" does not and falls to the single-picture branch because
		// the first value is non-empty.
		if (!str_page_image.equals("") && !str_page_2image.equals("")
				&& !str_page_3image.equals("")) {
			// The right picture and the video icon are hidden here; the strip holding img_0 to
			// img_2 stays visible from the reset above.
			listItemView.img_right.setVisibility(View.GONE);
			listItemView.img_video.setVisibility(View.GONE);
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			if (mDownloader != null) {
				// The tag is set again just before the call, so it matches the URL passed for this
				// view.
				listItemView.img_0.setTag(str_page_image);
				mDownloader.imageDownload(str_page_image, listItemView.img_0,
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
			if (mDownloader != null) {
				listItemView.img_1.setTag(str_page_2image);
				mDownloader.imageDownload(str_page_2image, listItemView.img_1,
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
			if (mDownloader != null) {
				listItemView.img_2.setTag(str_page_3image);
				mDownloader.imageDownload(str_page_3image, listItemView.img_2,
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
		} else if (!str_page_image.equals("")) {
			// In the single-picture shape only the first value is used and the other two are
			// ignored. The strip is hidden, while the right picture and the video icon keep the
			// visibility set by the reset.
			listItemView.ly_pics.setVisibility(View.GONE);
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			if (mDownloader != null) {
				listItemView.img_right.setTag(str_page_image);
				mDownloader.imageDownload(str_page_image,
						listItemView.img_right, AppConstants.appdir
								+ "/exapp/", (Activity) context, false,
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
		} else {
			// The text-only shape applies when the first value is empty, whatever the other two
			// hold. The strip, the right picture and the video icon are all hidden, so only the
			// text fields fill the row.
			listItemView.ly_pics.setVisibility(View.GONE);
			listItemView.img_right.setVisibility(View.GONE);
			listItemView.img_video.setVisibility(View.GONE);
		}

		listItemView.title.setText((String) listItems.get(position).get(
				"page_title"));
		listItemView.page_from.setText((String) listItems.get(position).get(
				"page_from"));
		listItemView.writetime.setText((String) listItems.get(position).get(
				"writetime"));
		// The count is shown after the prefix "评论"; a null count is concatenated as the text
		// "null".
		listItemView.comment_num.setText("评论"
				+ (String) listItems.get(position).get("comment_num"));

		return convertView;
	}
}
