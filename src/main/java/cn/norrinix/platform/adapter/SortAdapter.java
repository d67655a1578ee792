/*
 * Feeds one row layout from either of two sources, picked once by the recentchat flag: a contact
 * list of SortModel entries or a recent-chat list of Msg entries. Only the list passed to the
 * constructor is set and the other stays null, so methods that read the other list work only in
 * the matching mode. Contact rows show name, memo, last time and a letter header on the first row
 * of each letter group, found through getSectionForPosition and getPositionForSection. Recent-chat
 * rows look the sender up in Main.instance.sortdao, and avatars in both modes load through
 * showHead.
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.norrinix.platform.ChatActivity;
import cn.norrinix.platform.Main;

import com.android.xcy.carstudy.R;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.tools.TimeRender;
import com.welvelix.client.util.AppConstants;

import java.util.List;

/**
 * 通讯列表adapter
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
	public static final String TAG = "SortAdapter";
	private List<SortModel> sortlist = null;
	private Context mContext;
	private ImageDownloader mDownloader = null;
	private List<Msg> msglist = null;
	/**
	 * Chooses the data source for getCount, getItem and getView; nothing changes it after
	 * construction.
	 */
	private boolean recentchat = false;

	/**
	 * 通讯列表使用的构造方法
	 * 
	 * @param mContext
	 * @param list
	 * @param recentchat
	 */
	public SortAdapter(Context mContext, List<SortModel> list, boolean recentchat) {
		this.mContext = mContext;
		this.sortlist = list;
		this.recentchat = recentchat;
	}

	public SortAdapter(List<Msg> list, Context context, boolean recentchat) {
		mContext = context;
		msglist = list;
		this.recentchat = recentchat;
	}

	/**
	 * 当ListView数据发生变化时,调用此方法来更新ListView
	 * 
	 * @param list
	 */
	public void updateListView(List<SortModel> list) {
		// Only replaces the contact list; in recent-chat mode getCount keeps reading msglist, so
		// this has no visible effect there.
		this.sortlist = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		if (recentchat) {
			return this.msglist.size();
		}
		return this.sortlist.size();
	}

	public Object getItem(int position) {
		Object obj = null;
		if (recentchat) {
			// An out-of-range position gives null instead of throwing.
			if (position < msglist.size()) {
				obj = msglist.get(position);
			}
		} else {
			if (position < sortlist.size()) {
				obj = sortlist.get(position);
			}
		}
		return obj;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * 
	 * 描述：加载头像.
	 * @param ivhead
	 * @param tmpface
	 */
	public void showHead(ImageView ivhead, String tmpface) {
		if (mDownloader == null) {
			mDownloader = new ImageDownloader();
		}
		if (mDownloader != null) {
			if (tmpface != null && !tmpface.equals("")) {
				// mContext is cast to Activity here, so whenever an avatar URL is present the
				// adapter must have been built with an Activity context.
				mDownloader.imageDownload(tmpface, ivhead,
						AppConstants.appdir + "/head",
						(Activity) mContext, false, new OnImageDownload() {

							@Override
							public void onDownloadSucc(Bitmap bitmap,
									String c_url, ImageView mimageView) {
								// getView tags the image view with the URL before calling
								// showHead; findViewWithTag returns the view only while its tag
								// still equals c_url, so a row recycled for another contact during
								// the download does not get this bitmap.
								ImageView imageView = (ImageView) mimageView
										.findViewWithTag(c_url);
								if (imageView != null) {
									imageView.setImageBitmap(bitmap);
									imageView.setTag("");
								}
							}
						});
			} else {
				ivhead.setImageResource(R.drawable.upgrade_notification_icon); // 默认的头像
			}
		}
	}

	/**
	 * 
	 * 
	 * 描述：设置显示时间 .
	 * 
	 *            void
	 */
	public void setLasttm(TextView tv, String last_tm) {
		if (last_tm != null && !last_tm.equals("")) {
			// Elements 1 to 4 of TimeRender's result are shown as [a-b c:d]; a null or empty time
			// leaves the view's text unchanged.
			String[] tm = TimeRender.getDetails(last_tm);
			tv.setText("[" + tm[1] + "-" + tm[2] + " " + tm[3] + ":" + tm[4]
					+ "]");
		}
	}

	/**
	 * 
	 * 
	 * 描述：设置消息内容. void
	 */
	public void setMsg(TextView tv, String msg, String type) {
		// msg and type must not be null, since equals and contains are called on them.
		if (!msg.equals("")) {
			// A file, audio, image or location type replaces the whole text with a short label;
			// the checks run in this order, so the first tag found in type wins.
			if (type.contains(ChatActivity.fileTag)) {
				msg = "[文件]";
			} else if (type.contains(ChatActivity.audioTag)) {
				msg = "[语音]";
			} else if (type.contains(ChatActivity.imageTag)) {
				msg = "[图片]";
			} else if (type.contains(ChatActivity.gpsTag)) {
				msg = "[位置]";
			}
			// Text from the first <detail> on is cut off, e.g. "hi<detail>x" becomes "hi".
			int i_pos = msg.indexOf("<detail>");
			if (i_pos >= 0) {
				msg = msg.substring(0, i_pos);
			}
			System.out.println(msg);
			tv.setText(msg);
		} else {
			tv.setText("");
		}
	}

	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder viewHolder = null;
		if (view == null) {
			view = LayoutInflater.from(this.mContext).inflate(
					R.layout.adress_item, null);
			viewHolder = new ViewHolder();
			viewHolder.tvTitle = (TextView) view.findViewById(R.id.title);
			viewHolder.tvStatus = (TextView) view.findViewById(R.id.status);
			viewHolder.tvLetter = (TextView) view.findViewById(R.id.catalog);
			viewHolder.ivHead = (ImageView) view.findViewById(R.id.item_head);
			viewHolder.tvMemo = (TextView) view.findViewById(R.id.memo);
			viewHolder.tvDate = (TextView) view.findViewById(R.id.date);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if (!recentchat) {
			if (position >= sortlist.size()) {
				view = null;
			} else {
				final SortModel mContent = sortlist.get(position);
				viewHolder.tvDate.setVisibility(View.GONE);
				String memo = mContent.getMemo();
				if (memo != null && !memo.equals("")) {
					viewHolder.tvMemo.setText(memo);
				} else
					viewHolder.tvMemo.setText("");
				viewHolder.tvTitle.setText(mContent.getName());
				// The tag must be set before showHead, since its download callback only paints a
				// view whose tag still matches the URL.
				viewHolder.ivHead.setTag(mContent.getUser_head());

				showHead(viewHolder.ivHead, mContent.getUser_head());
				// 根据position获取分类的首字母的Char ascii值
				int section = getSectionForPosition(position);
				// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
				if (position == getPositionForSection(section)) {
					// With sort letters A, A, B at positions 0 to 2, position 1 maps to 'A', whose
					// first row is 0, so its header stays hidden; position 2 maps to 'B', first
					// found at 2, so it shows one.
					viewHolder.tvLetter.setVisibility(View.VISIBLE);
					viewHolder.tvLetter.setText(mContent.getSortLetters());
				} else {
					viewHolder.tvLetter.setVisibility(View.GONE);
				}
				setLasttm(viewHolder.tvStatus, mContent.getLtm());
			}
		} else {
			if (position >= msglist.size()) {
				view = null;
			} else {
				final Msg mContent = msglist.get(position);
				viewHolder.tvStatus.setVisibility(View.GONE);
				viewHolder.tvLetter.setVisibility(View.GONE);
				viewHolder.tvDate.setText(mContent.getDate());
				setMsg(viewHolder.tvMemo, mContent.getMsg(), mContent.getType());
				String tmpface = null;
				// The sender id is looked up among the current user's contacts; a found contact
				// supplies the shown name and avatar, otherwise the raw sender id is shown with
				// the default icon.
				SortModel sort = Main.instance.sortdao.querySort(
						AppConstants.USERID, mContent.getFroms());
				if (sort != null) {
					tmpface = sort.getUser_head();
					viewHolder.tvTitle.setText(sort.getName());
				} else {
					viewHolder.tvTitle.setText(mContent.getFroms());
				}
				viewHolder.ivHead.setTag(tmpface);
				showHead(viewHolder.ivHead, tmpface);
			}
		}
		return view;

	}

	final static class ViewHolder {
		TextView tvLetter;
		TextView tvTitle;
		TextView tvMemo;
		TextView tvStatus;
		TextView tvDate;
		ImageView ivHead;
	}

	public int getSectionForPosition(int position) {
		// Returns the first character of the row's sort letters as an int, or 0 past the end; it
		// reads sortlist only, so it needs contact mode.
		if (position >= sortlist.size()) {
			return 0;
		}
		return sortlist.get(position).getSortLetters().charAt(0);
	}

	/**
	 * 根据分类的首字母的Char ascii值获取其第一次出现的位置
	 */
	public int getPositionForSection(int section) {
		// Linear scan for the first row whose uppercased first letter equals section, or -1 if
		// none; it loops to getCount but reads sortlist, so it also needs contact mode.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = sortlist.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 提取英文的首字母，非英文字母用#代替。
	 * 
	 * @param str
	 * @return
	 */
	@SuppressWarnings("unused")
	private String getAlpha(String str) {

		// str needs at least one non-space character for substring(0, 1); e.g. " zoe" gives "Z"
		// and a leading digit gives "#".
		String sortStr = str.trim().substring(0, 1).toUpperCase();
		// 正则表达式，判断首字母是否是英文字母

		if (sortStr.matches("[A-Z]")) {

			return sortStr;

		} else {

			return "#";

		}

	}

	@Override
	public Object[] getSections() {
		return null;
	}
}
