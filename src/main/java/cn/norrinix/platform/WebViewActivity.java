/*
 * Shows one page in a WebView, chosen by intent extras, after filling placeholders in its address.
 * @device_id is replaced by a device identifier straight away, while @gps and @barcode delay the
 * load until a location fix or a scan result fills them in. The WebViewClient routes links: some
 * open new instances of this activity, and the rest load in place. Only app pages get the
 * ViewInterface bridge, and every finished page gets image click hooks that call its openImage.
 * Toolbar handlers write comments, jump to the comment anchor, or post a favourite request on a
 * worker thread whose reply comes back through the handler.
 */
package cn.norrinix.platform;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norrinix.platform.network.webservice;

import com.android.xcy.carstudy.R;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zentetor.android.carstudy.NewsCommentActivity;
import com.zentetor.android.tools.LoadData;
import com.welvelix.client.util.AppConstants;
import com.zxing.CaptureActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewActivity extends Activity {

	private static final String TAG = "EGIM_WebViewAcitivity";
	/**
	 * Target address. Placeholders are replaced in this field itself, so after a fix or a scan it
	 * holds the final address that the comment and favourite buttons send.
	 */
	public String HOMEPAGE;
	private RelativeLayout loading_gps;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	private WebView webview;
	private LinearLayout CommentView;
	private ProgressBar progressBar;
	private FrameLayout tool_bar_ly;
	private TextView tv_title;
	private Boolean isNetUrl;
	/**
	 * True only when the start page lies under the price or level asset folders. In that case
	 * every followed link that is not a shop link opens in a new instance with hview set.
	 */
	private Boolean isOpenNew;
	protected static UUID uuid;
	private String str_title;
	/**
	 * Values from the extras: a non-empty hview makes the raw hview script run after each load,
	 * pageid goes with comments and favourites, and comment_num feeds the toolbar badge.
	 */
	private String str_hview,str_pageid,str_comment_num;
	/**
	 * Cache of the hview script. Empty means it has not been read yet, so the raw resource is read
	 * only until a read succeeds.
	 */
	private String str_hview_js="";
	/**
	 * Set by a non-empty newwin extra. It stops shop links from spawning yet another window, so a
	 * window opened for a shop link loads further shop links in itself.
	 */
	private Boolean isOpenWin=false;
	private Boolean iswebview=true;
	
	@SuppressLint("JavascriptInterface")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 接收页面
		HOMEPAGE = getIntent().getStringExtra("page");
		String str_file=getIntent().getStringExtra("file");
		String str_noback=getIntent().getStringExtra("noback");
		String str_type=getIntent().getStringExtra("ttype");
		str_hview=getIntent().getStringExtra("hview");
		str_pageid=getIntent().getStringExtra("pageid");
		str_comment_num=getIntent().getStringExtra("comment_num");

		if (AppConstants.Debug)
			Log.i(TAG, "HOMEPAGE="+HOMEPAGE);

		setContentView(R.layout.web);

		tool_bar_ly = (FrameLayout) findViewById(R.id.tool_bar_layout);
		String str_toolbar=getIntent().getStringExtra("toolbar");
		if (str_toolbar!=null && !str_toolbar.equals(""))
		{
			tool_bar_ly.setVisibility(View.VISIBLE);
			TextView txt_comment_count=(TextView)findViewById(R.id.action_comment_count);
			// The count badge stays hidden when the count is null, empty or "0".
			if (str_comment_num!=null && !str_comment_num.equals("") && !str_comment_num.equals("0"))
			{
				txt_comment_count.setVisibility(View.VISIBLE);
				txt_comment_count.setText(str_comment_num);
			}
		}
		tv_title = (TextView) findViewById(R.id.hos_name);
		str_title=getIntent().getStringExtra("title");
		if (str_title!=null && !str_title.equals(""))
			tv_title.setText(str_title);

		String str_newwin=getIntent().getStringExtra("newwin");
		if (str_newwin!=null && !str_newwin.equals(""))
			isOpenWin=true;


		loading_gps = (RelativeLayout) findViewById(R.id.loading_gps);
		loading_gps.setVisibility(View.GONE);

		webview = (WebView) findViewById(R.id.webView1);
		CommentView = (LinearLayout) findViewById(R.id.CommentView1);
		progressBar = (ProgressBar) this.findViewById(R.id.progressBar1);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDefaultTextEncodingName("UTF-8");
		webview.getSettings().setBuiltInZoomControls(true);


		// The settings method is looked up by reflection and called with false, turning off
		// universal access from file URLs. If the method is absent, only the stack trace is
		// printed and the setting is left unchanged.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN){
			Method m = null;
			Class clazz = webview.getSettings().getClass();
			try {
				m = clazz.getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
			if(m != null){
				try {
					m.invoke(webview.getSettings(), false);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}

		// This test uses the address as received, before &amp; decoding and placeholder
		// replacement.
		if (isAppPage(HOMEPAGE))
			webview.addJavascriptInterface(new WebViewInterface(this),
					"ViewInterface");
		
		// indexOf(...) == 0 serves as a case-insensitive prefix test on the asset path.
		if (HOMEPAGE.toLowerCase().indexOf("file:///android_asset/price/") == 0 ||
			HOMEPAGE.toLowerCase().indexOf("file:///android_asset/level/") == 0) 
			isOpenNew=true;
		else
			isOpenNew=false;
		
		if (HOMEPAGE.toLowerCase().indexOf("http") == 0) 
			isNetUrl=true;
				
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
				// Runs after every finished load, so each page's img elements get the openImage
				// hook anew.
				addImageClickListner();
				if (str_hview!=null && !str_hview.equals(""))
				{
					// The script is read from the raw resource on first use; a failed read leaves
					// the cache empty, and the script is then skipped for this load.
					if (str_hview_js.equals(""))
					{
						try{
							LoadData ld=new LoadData();
							str_hview_js=ld.LoadRawFile(WebViewActivity.this, R.raw.hview);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					if (!str_hview_js.equals(""))
					{
						// From KitKat on, the script runs through evaluateJavascript with its
						// result ignored; older versions run it as a javascript: URL.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							webview.evaluateJavascript(str_hview_js,
									new ValueCallback<String>() {
										@Override
										public void onReceiveValue(String s) {
										}
									});
						}else
							webview.loadUrl("javascript:"+str_hview_js);

					}
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
										String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progressBar.setVisibility(View.GONE);
				// For http failures the view is blanked so the failed content is not left showing.
				// The error dialog appears for every failure.
				if (failingUrl.toLowerCase().indexOf("http") == 0) {
					view.loadData("", "text/html", "UTF-8");
					view.clearView();
				}
				new AlertDialog.Builder(WebViewActivity.this)
						.setTitle("打开数据出错")
						.setMessage("内容无法加载[检查一下网络是否常]，请刷新重试一下吧！")
						.setPositiveButton("确定", null).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// tel: links open the dialer with the number filled in instead of loading; any
				// failure is only printed.
				if (url.toLowerCase().indexOf("tel:") == 0) {
					try {
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						startActivity(it);
					} catch (Exception ex) {
						ex.printStackTrace();
					}

				} else {
					if (url.toLowerCase().indexOf("http") == 0)
						isNetUrl=true;
					// indexOf(...) > 0 holds whenever the host text appears after position 0,
					// which is true for any http or https address that contains it.
					if (!isOpenWin && (url.toLowerCase().indexOf("detail.tmall.com") > 0 
							|| url.toLowerCase().indexOf("a.m.taobao.com") > 0
							|| url.toLowerCase().indexOf("s.click.taobao.com") > 0)){
						Intent intent = new Intent(WebViewActivity.this,WebViewActivity.class);
						intent.putExtra("page", url);
						intent.putExtra("title", "商品详情");
						intent.putExtra("newwin", "1");
						startActivity(intent);
					}
					else if (isOpenNew){
						Intent intent = new Intent(WebViewActivity.this,WebViewActivity.class);
						intent.putExtra("page", url);
						intent.putExtra("title", "查看详情");
						intent.putExtra("hview", "1");
						startActivity(intent);
					}
					else if (isAppPage(HOMEPAGE) && !isAppPage(url)){
						// 外部网页在新窗口打开，本窗口的 ViewInterface 不给外部网页调用
						Intent intent = new Intent(WebViewActivity.this,WebViewActivity.class);
						intent.putExtra("page", url);
						intent.putExtra("title", str_title);
						intent.putExtra("hview", str_hview);
						startActivity(intent);
					}
					else
						webview.loadUrl(url);
				}

				// Always returns true, so the WebView never follows a link by itself; every
				// navigation goes through the branches above.
				return true;
			}
		});


		// Repeats until no &amp; is left, so "a=1&amp;amp;b=2" becomes "a=1&amp;b=2" and then
		// "a=1&b=2".
		while(HOMEPAGE.indexOf("&amp;")>=0)
		{
			HOMEPAGE=HOMEPAGE.replace("&amp;","&");
		}

		// The placeholder counts only past position 0. It is replaced before the load branches
		// below, so every path sees the filled address.
		if (HOMEPAGE.indexOf("@device_id") > 0) {
			// 得到设备ID
			String strIMEI = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			try {
				// This ANDROID_ID value is shared by many devices, fall back to the device ID
				if ("9774d56d682e549c".equals(strIMEI)) {
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String temp = telephonyManager.getDeviceId();
					if (temp != null) {
						strIMEI = temp;
					} else {
						strIMEI = "NorriNixError";
					}
				}

			} catch (Exception ex) {
				// Any exception in the fallback also yields the error marker in place of the id.
				strIMEI = "NorriNixError";
			}
			if (AppConstants.Debug)
				Log.i(TAG, "设备ID号：" + strIMEI);
			HOMEPAGE = HOMEPAGE.replace("@device_id", strIMEI);
		}

		// Only one of @gps and @barcode is handled, @gps first. Neither branch loads the page
		// here: the listener or onActivityResult loads it once the placeholder is filled, and the
		// GPS overlay stays visible until a fix arrives.
		if (HOMEPAGE.indexOf("@gps") > 0) {
			loading_gps.setVisibility(View.VISIBLE);
			if (AppConstants.Debug)
				Log.i(TAG, "开始定位");
			mLocClient = new LocationClient(this); // 声明LocationClient类;
			mLocClient.registerLocationListener(myListener); // 注册监听函数;
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true); // 打开GPS;
			option.setAddrType("all");// 设置需要地址信息;
			option.setCoorType("bd09ll");// 设置返回坐标类型;
			option.disableCache(true);// 禁止启用缓存定位;
			mLocClient.setLocOption(option);// 使用设置;
			mLocClient.start();// 开始定位;
		} else if (HOMEPAGE.indexOf("@barcode") > 0) {
			try {
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, 0);
			} catch (Exception ex) {
				Toast.makeText(this, "您的手机暂不支持扫描。", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (str_type!=null && str_type.equals("localdat"))
		{
			webview.loadDataWithBaseURL(HOMEPAGE, "", "text/html",
					"utf-8", ""); 
			webview.loadUrl(HOMEPAGE);
		} 
		else if (str_file!=null && !str_file.equals(""))
		{
			LoadData ld=new LoadData();
			String str_data=ld.LoadAssetsFile(this, str_file);
			if (str_type!=null && str_type.equals("1"))
			{
				str_data=str_data.replace(" ", "&nbsp;");
				str_data=str_data.replace("\r\n", "<br>");
			}
			str_data="<h3 align='center'>"+(str_title!=null?str_title:"")+"</h3>"+str_data;
			webview.getSettings().setDefaultTextEncodingName("UTF-8");
			webview.loadDataWithBaseURL("file:///android_asset/", str_data, "text/html",
					"utf-8", ""); 
			
		}else
			webview.loadUrl(HOMEPAGE);

	}

	/**
	 * Opens the comment editor with the current address and page id; after placeholder
	 * replacement, this is the filled-in address.
	 */
	public void tbtn_comment_write(View v)
	{
		Intent intent = new Intent(this,NewsCommentActivity.class);
		intent.putExtra("page",HOMEPAGE);
		intent.putExtra("pageid",str_pageid);
		startActivity(intent);
	}

	/**
	 * Jumps to the #news_hot_comment anchor by setting location.hash, through evaluateJavascript
	 * from KitKat on and a javascript: URL before.
	 */
	@SuppressLint("NewApi")
	public void tbtn_comment_view(View v)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript("javascript:location.hash='#news_hot_comment';",
					new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
						}
					});
		}else
			webview.loadUrl("javascript:location.hash='#news_hot_comment';");
	}

	/**
	 * Builds a news_favor XML request from the user id, the HTML-encoded current address and the
	 * page id, then sends it on a new thread so the network call stays off the UI thread.
	 */
	public void tbtn_favor(View v)
	{
		final String message="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<NorriNix>" + "<request>"
				+ "<command>news_favor</command>" + "<user_name>"
				+ AppConstants.USERID
				+ "</user_name>"
				+ "<fav_url>"
				+ android.text.TextUtils.htmlEncode(HOMEPAGE)
				+ "</fav_url>"
				+ "<pageid>"
				+ str_pageid
				+ "</pageid>"
				+ "<subsys_id>egim</subsys_id>"
				+ "</request>" + "</NorriNix>";
		new Thread() {
			public void run() {
				try {
					webservice ws = new webservice();
					String str_Json = ws.getWsData("guest",
							"guest", message);
					JSONObject jsonObject = new JSONObject(str_Json);

					// The first ResData entry supplies fav_flag as the text to show. If ResData is
					// absent, getJSONArray throws and the catch reports the exception.
					JSONArray jsonArray = jsonObject.getJSONArray("ResData");
					String str_hint="";
					if (jsonArray!=null && jsonArray.length()>=1)
					{
						JSONObject jsonObject1= (JSONObject)jsonArray.opt(0);
						str_hint=jsonObject1.getString("fav_flag");
					}

					// Both replies use what 1: status "1" shows fav_flag, and any other status
					// shows ResDetails. Exceptions use what 0 with the exception text.
					if (jsonObject.getString("ResStatus").equals("1")) {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = str_hint;
						handler.sendMessage(msg);

					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = jsonObject.get("ResDetails");
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = e.toString();
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	public  class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, and the overlay stays visible.
			if (location == null)
				return;

			// px holds latitude and py longitude, in the bd09ll coordinates set in onCreate.
			double px = location.getLatitude(); // 纬度;
			double py = location.getLongitude(); // 经度;
			String address = location.getProvince() + location.getCity()
					+ location.getDistrict() + location.getStreet()
					+ location.getStreetNumber();

			if (AppConstants.Debug)
				Log.i(TAG, "HOMEPAGE=" + HOMEPAGE);
			if (AppConstants.Debug)
				Log.i(TAG, String.valueOf(px) + "," + String.valueOf(py) + ","
						+ address); // 输出坐标信息;

			HOMEPAGE = HOMEPAGE.replace("@gps", String.valueOf(px) + ","
					+ String.valueOf(py) + "," + address);

			loading_gps.setVisibility(View.GONE);
			webview.loadUrl(HOMEPAGE);
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 is the scan started in onCreate. The "result" extra replaces @barcode, so
		// "...?code=@barcode" becomes "...?code=6901234567892". Result codes other than OK and
		// CANCELED do nothing.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("result");
				String format = intent.getStringExtra("result_format");

				HOMEPAGE = HOMEPAGE.replace("@barcode", contents);

				if (AppConstants.Debug)
					Log.d(TAG, " 条形码为:" + contents + " 条码类型为: " + format);
				webview.loadUrl(HOMEPAGE);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "取消扫描了", Toast.LENGTH_SHORT).show();

			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_web, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.menu_back:
				if (webview.canGoBack())
					webview.goBack();
				else
					Toast.makeText(this, "不能再后退了！", Toast.LENGTH_LONG).show();
				break;
			case R.id.menu_go:
				if (webview.canGoForward())
					webview.goForward();
				else
					Toast.makeText(this, "不能再前进了！", Toast.LENGTH_LONG).show();
				break;

			case R.id.menu_pause:
				webview.stopLoading();
				break;
			// Deletes two WebView database files before reloading; a failed deletion is only
			// printed, and the reload still happens.
			case R.id.menu_refresh:
				try {
					deleteDatabase("webview.db");
					deleteDatabase("webviewCache.db");
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				webview.reload();
				break;
		}
		// Every item, handled or not, ends by returning the superclass result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// The location client exists only when the address had @gps, and it is stopped only if it
		// was started.
		if (mLocClient != null && mLocClient.isStarted()) {
			mLocClient.stop();
			mLocClient = null;
		}

		super.onDestroy();
	}
	/**
	 * Created with the activity, so it handles messages on the main thread. It always closes the
	 * shared progress dialog first, then toasts msg.obj the same way for what 1 and 0.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AppConstants.closeProgressDialog();
			switch (msg.what) {
				case 1:
					Toast.makeText(WebViewActivity.this, msg.obj + "",
							Toast.LENGTH_SHORT).show();
					break;

				case 0:
					Toast.makeText(WebViewActivity.this, msg.obj + "",
							Toast.LENGTH_SHORT).show();
					break;
			}

		}

	};
	
	@SuppressLint("NewApi")
	private void addImageClickListner() {
		// Sets onclick on every img present when this runs, passing its src to
		// ViewInterface.openImage. Images added to the page later get no handler.
		final String str_js = "javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function() " + "{"
				+ "          window.ViewInterface.openImage(this.src);  "
				+ "    }" + "   }" + " })()";

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webview.evaluateJavascript(str_js, new ValueCallback<String>() {
				@Override
				public void onReceiveValue(String s) {
				}
			});
		}else
			webview.loadUrl(str_js);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through WebView history first and closes the activity only when no history is
		// left; either way the key is consumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (webview.canGoBack()) {
				webview.goBack();
			} else {
				finish();
			}
			return true;
		}
		// Other keys return false, so they are not consumed here.
		return false;
	}

	public void webBack(View v)
	{
		finish();
	}

	// 本地页面与应用服务器的页面才可调用 ViewInterface
	private boolean isAppPage(String url)
	{
		return url.toLowerCase().indexOf("file:") == 0
				|| url.toLowerCase().indexOf(("http://" + AppConstants.SOCKET_IP + "/").toLowerCase()) == 0;
	}
}
