/*
 * Binds a list of maps to rows that show a name and a picture, for an Android list or grid.
 * getView inflates a row only when no recycled view is passed in. It caches the two child views in
 * a ViewHolder tag, fills the text from "func_name", and loads the picture from the "func_pic" URL
 * through one ImageDownloader. That downloader is created on first need and reused for later rows.
 * The context must be an Activity, since it is cast to one for each download.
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
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.util.AppConstants;

import java.util.ArrayList;
import java.util.Map;

public class ExAPP_MainAdapter extends BaseAdapter {

	public String[] names;

	public String[] urls;

	public String[] pics;

	private LayoutInflater mInflater;

	private ArrayList<Map<String, Object>> coll;

	private ImageDownloader mDownloader = null;

	private Context ctx;

	public ExAPP_MainAdapter(Context context,
			ArrayList<Map<String, Object>> coll) {
		ctx = context;
		mInflater = LayoutInflater.from(context);
		this.coll = coll;
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The map for this row; its "func_pic" value must be non-null, since equals is called on
		// it below.
		Map<String, Object> map = coll.get(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.ex_app_item_main, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView
					.findViewById(R.id.item_main_tv);
			holder.ivImg = (ImageView) convertView
					.findViewById(R.id.item_main_iv);
			convertView.setTag(holder);
			// Padding is set only on freshly inflated rows; recycled rows already carry it.
			convertView.setPadding(15, 15, 15, 15);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Concatenating with an empty string turns a missing name into the text "null" instead of
		// throwing.
		holder.tvName.setText(map.get("func_name") + "");
		holder.ivImg.setTag(map.get("func_pic"));
		if (!map.get("func_pic").equals("")) {
			holder.ivImg.setTag(map.get("func_pic"));
			if (mDownloader == null) {
				mDownloader = new ImageDownloader();
			}
			if (mDownloader != null) {
				mDownloader.imageDownload(map.get("func_pic") + "",
						holder.ivImg, AppConstants.appdir + "/exapp/",
						(Activity) ctx, false, new OnImageDownload() {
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
			// An empty picture value clears the image, so a recycled row does not keep the
			// previous row's picture.
			holder.ivImg.setImageBitmap(null);
		}
		return convertView;
	}

	static class ViewHolder {
		public TextView tvName;
		public ImageView ivImg;
	}
}
