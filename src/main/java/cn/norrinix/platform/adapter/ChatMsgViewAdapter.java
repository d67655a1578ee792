/*
 * Builds one row view per chat message for a list. The prefix of the message's froms decides the
 * side, and the type prefix decides how the content is shown. The sender's head image is looked up
 * in the contact store. Images and heads are downloaded asynchronously into app folders, and file
 * rows open FileShowActivity. Audio plays through one MediaPlayer held by the adapter. refresh
 * swaps in a new list and redraws.
 */
package cn.norrinix.platform.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norrinix.platform.ChatActivity;
import cn.norrinix.platform.FileShowActivity;

import com.android.xcy.carstudy.R;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.db.SortDao;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.NewsDetail;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.OnImageDownload;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.widget.FileLoadView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天记录列表：收到的消息(IN)在左，发出的在右，按消息类型显示文字、图片、文件、语音、位置或图文
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final String TAG = "ChatMsgViewAdapter";
	private Context context;
	/**
	 * The list is held by reference; refresh replaces the reference and does not copy the list.
	 */
	private List<Msg> coll;
	private SortDao sortdao;
	private LayoutInflater mInflater;
	private ImageDownloader mDownloader = new ImageDownloader();
	/**
	 * One player serves the whole adapter. Starting a clip releases the previous player, so only
	 * one clip plays at a time.
	 */
	private MediaPlayer mPlayer;

	public ChatMsgViewAdapter(Context context, List<Msg> coll, MsgInfoDao msgdao, SortDao sortdao) {
		this.context = context;
		this.coll = coll;
		this.sortdao = sortdao;
		mInflater = LayoutInflater.from(context);
	}

	public void refresh(List<Msg> list) {
		coll = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Msg msg = coll.get(position);
		// A froms starting with "IN" marks a received message. Any other value, such as "OUT" or
		// one ending in "_ERROR", is outgoing and drawn on the right.
		final boolean isIn = msg.getFroms().startsWith("IN");
		// Every call inflates a new row, so the file and news views added below never build up on
		// a reused row.
		View view = mInflater.inflate(isIn ? R.layout.chatting_item_msg_text_left : R.layout.chatting_item_msg_text_right, null);
		((TextView) view.findViewById(R.id.tv_sendtime)).setText(msg.getDate());
		showHead((ImageView) view.findViewById(R.id.iv_ruserhead), msg.getUserid());

		TextView tvContent = (TextView) view.findViewById(R.id.tv_chatcontent);
		final ImageView ivContent = (ImageView) view.findViewById(R.id.iv_chatcontent);
		ImageView ivPlay = (ImageView) view.findViewById(R.id.iv_play);
		RelativeLayout rlContent = (RelativeLayout) view.findViewById(R.id.rl_chatcontent);
		String type = msg.getType();
		final String content = msg.getMsg();

		if (type.startsWith(ChatActivity.imageTag)) {
			// 本地图片直接显示，收到的图片从地址下载
			tvContent.setVisibility(View.GONE);
			ivContent.setVisibility(View.VISIBLE);
			// For sent images the content is a local path. If no file exists at that path, the
			// content is treated as a download address and cached under the image folder.
			if (new File(content).exists()) {
				ivContent.setImageBitmap(BitmapFactory.decodeFile(content));
			} else {
				mDownloader.imageDownload(content, ivContent, AppConstants.appdir + AppConstants.fileImage, (Activity) context, false,
						new OnImageDownload() {
							public void onDownloadSucc(Bitmap bitmap, String netPath, ImageView imageView) {
								imageView.setImageBitmap(bitmap);
							}
						});
			}
		} else if (type.startsWith(ChatActivity.fileTag)) {
			// 文件：图标和文件名，点击进入文件详情（下载/打开）
			tvContent.setVisibility(View.GONE);
			// Received file names are URL-decoded, so "a%20b.txt" becomes "a b.txt"; sent names
			// are used as they are.
			final String fileName = isIn ? Uri.decode(FileUtils.getFileName(content)) : FileUtils.getFileName(content);
			final int fileType = fileIcon(fileName);
			FileLoadView fileView = new FileLoadView(context);
			fileView.setType(fileType);
			fileView.setName(fileName);
			fileView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(context, FileShowActivity.class);
					intent.putExtra("path", content);
					intent.putExtra("fileName", fileName);
					// "IN" or "OUT" tells the detail screen which direction the message took.
					intent.putExtra("dir", isIn ? "IN" : "OUT");
					intent.putExtra("fileType", fileType);
					context.startActivity(intent);
				}
			});
			rlContent.addView(fileView);
		} else if (type.startsWith(ChatActivity.audioTag)) {
			// 语音：点击播放
			tvContent.setVisibility(View.GONE);
			ivPlay.setVisibility(View.VISIBLE);
			ivPlay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// The old player is released before the new one is created. A failure to
						// play is only logged, and only in debug mode.
						if (mPlayer != null) {
							mPlayer.release();
						}
						mPlayer = new MediaPlayer();
						mPlayer.setDataSource(content);
						// prepare is synchronous, so the click waits until the source is ready.
						mPlayer.prepare();
						mPlayer.start();
					} catch (Exception e) {
						if (AppConstants.Debug) Log.e(TAG, "无法播放：" + content);
					}
				}
			});
		} else if (type.startsWith(ChatActivity.gpsTag)) {
			// 位置：去掉经纬度标签
			int i_pos = content.indexOf("<locate_x>");
			tvContent.setText(i_pos >= 0 ? content.substring(0, i_pos) : content);
		} else if (type.startsWith(ChatActivity.newsTag)) {
			// 图文：每个detail一条
			tvContent.setVisibility(View.GONE);
			List<NewsDetail> list = new ArrayList<NewsDetail>();
			String str = content;
			// The same walk as contact parsing: count the closing tags, read the first detail,
			// then cut past it.
			int detailCount = Tool.returnNumberByKeyword(str, "</detail>");
			for (int i = 0; i < detailCount; i++) {
				String detail = Tool.splitStringByKeyword(str, "<detail>", "</detail>");
				NewsDetail news = new NewsDetail();
				news.setTitle(unescape(Tool.splitStringByKeyword(detail, "<title>", "</title>")));
				news.setPicurl(unescape(Tool.splitStringByKeyword(detail, "<picurl>", "</picurl>")));
				news.setDescription(unescape(Tool.splitStringByKeyword(detail, "<description>", "</description>")));
				list.add(news);
				str = str.substring(str.indexOf("</detail>") + "</detail>".length());
			}
			NewsAdapter newsAdapter = new NewsAdapter(context, R.layout.news_item, list);
			LinearLayout newsView = new LinearLayout(context);
			newsView.setOrientation(LinearLayout.VERTICAL);
			// The NewsAdapter only supplies views; its rows are stacked in a vertical LinearLayout
			// inside the bubble rather than placed in a nested list.
			for (int i = 0; i < newsAdapter.getCount(); i++) {
				newsView.addView(newsAdapter.getView(i, null, newsView), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));
			}
			rlContent.addView(newsView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			tvContent.setText(content);
		}

		// 发出的消息：发送中显示进度，失败显示提示
		if (!isIn) {
			// A froms of exactly "OUT" shows send_warningl, and one ending in "_ERROR" shows
			// send_warningt; other outgoing values show neither.
			if (msg.getFroms().equals("OUT")) {
				view.findViewById(R.id.send_warningl).setVisibility(View.VISIBLE);
			} else if (msg.getFroms().endsWith("_ERROR")) {
				view.findViewById(R.id.send_warningt).setVisibility(View.VISIBLE);
			}
		}
		return view;
	}

	// 联系人头像
	private void showHead(ImageView ivHead, String user) {
		// Heads are loaded only for known contacts with a non-empty head address; otherwise the
		// layout's default image stays.
		SortModel sort = sortdao.querySort(AppConstants.USERID, user);
		if (sort == null || sort.getUser_head() == null || sort.getUser_head().equals("")) {
			return;
		}
		mDownloader.imageDownload(sort.getUser_head(), ivHead, AppConstants.appdir + AppConstants.fileHead, (Activity) context, false,
				new OnImageDownload() {
					public void onDownloadSucc(Bitmap bitmap, String netPath, ImageView imageView) {
						imageView.setImageBitmap(bitmap);
					}
				});
	}

	// 按扩展名选文件图标
	private static int fileIcon(String fileName) {
		// The extension is the text after the last dot, lowercased, so "Report.PDF" gives "pdf".
		// With no dot, lastIndexOf returns -1 and the whole name is tested, so it falls through to
		// the generic icon.
		String end = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
		if (end.equals("txt")) {
			return R.drawable.txt;
		} else if (end.equals("doc") || end.equals("docx")) {
			return R.drawable.doc;
		} else if (end.equals("pdf")) {
			return R.drawable.pdf;
		} else if (end.equals("zip") || end.equals("rar")) {
			return R.drawable.zip;
		} else if (end.equals("jpg") || end.equals("jpeg") || end.equals("png") || end.equals("gif")) {
			return R.drawable.jpg;
		} else if (end.equals("mp3") || end.equals("amr") || end.equals("wav")) {
			return R.drawable.mp3;
		}
		return R.drawable.file_icon_other;
	}

	// 服务器发来的图文字段是转义过的XML文字
	private static String unescape(String s) {
		// Html.fromHtml decodes entities (so "&amp;" becomes "&") and drops any markup tags,
		// leaving plain text.
		return Html.fromHtml(s).toString();
	}
}
