/*
 * Tests WebViewActivity: how the "page" extra is turned into what the WebView loads, including
 * @device_id and @gps placeholders and the file modes. It also covers link handling, the
 * ViewInterface JavaScript bridge, the options menu, and the news toolbar's favourite and comment
 * actions against the stub server. Checks use the shadow WebView's records of loaded URLs,
 * evaluated scripts and back/reload calls. Toolbar results arrive as toasts, and favour clears the
 * toast after each one so the next wait cannot match a stale message.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.util.AppConstants;
import com.zentetor.android.carstudy.NewsCommentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.WebCommands;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private WebViewActivity open(Intent intent) {
		return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
	}

	private static WebView view(WebViewActivity a) {
		return (WebView) a.findViewById(R.id.webView1);
	}

	@Test
	public void pageFileAndLocaldatAddressesLoad() throws Exception {
		TestServer.get();
		// ANDROID_ID is set so the @device_id placeholder has a known value.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "dev0042");
		// Expected: "&amp;" is turned into "&" and @device_id replaced by the device id.
		WebViewActivity page = open(new Intent().putExtra("page", "http://127.0.0.1/reg?a=1&amp;id=@device_id").putExtra("title", "注册"));
		assertEquals("http://127.0.0.1/reg?a=1&id=dev0042", shadowOf(view(page)).getLastLoadedUrl());
		assertEquals("注册", ((TextView) page.findViewById(R.id.hos_name)).getText().toString());

		// A "localdat" page is loaded as given, and the WebView keeps universal file access off.
		WebViewActivity local = open(new Intent().putExtra("page", "file:///sdcard/.CarStudy/jz/index.html").putExtra("ttype", "localdat"));
		assertEquals("file:///sdcard/.CarStudy/jz/index.html", shadowOf(view(local)).getLastLoadedUrl());
		assertFalse(view(local).getSettings().getAllowUniversalAccessFromFileURLs());

		// With a "file" extra the page is loaded as data over the page's base URL, beginning with
		// a centred heading from the title.
		WebViewActivity file = open(new Intent().putExtra("page", "file:///android_asset/").putExtra("file", "none.txt").putExtra("title", "说明"));
		assertEquals("file:///android_asset/", shadowOf(view(file)).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(view(file)).getLastLoadDataWithBaseURL().data.startsWith("<h3 align='center'>说明</h3>"));
	}

	@Test
	public void gpsWaitsForLocationThenPutsItIn() throws Exception {
		TestServer.get();
		Context app = RuntimeEnvironment.getApplication();
		ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("page", "http://127.0.0.1/near?pos=@gps"));
		// Only create runs; the page waits for a location before loading, with the GPS spinner
		// shown.
		WebViewActivity a = c.create().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.loading_gps).getVisibility());
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(30.5);
		l.setLongitude(114.25);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// The page loads only after a location arrives.
		TestServer.waitFor("located", () -> shadowOf(view(a)).getLastLoadedUrl() != null);
		// latitude, longitude, then the address (none known here)
		assertEquals("http://127.0.0.1/near?pos=30.5,114.25,", shadowOf(view(a)).getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.loading_gps).getVisibility());
	}

	@Test
	public void linksBridgeAndMenu() throws Exception {
		TestServer.get();
		// Pages under SOCKET_IP count as the app's own site.
		String site = "http://" + AppConstants.SOCKET_IP;
		WebViewActivity a = open(new Intent().putExtra("page", site + "/about.html"));
		WebView v = view(a);
		// A tel: link starts a dial intent for that number instead of loading.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "tel:10086");
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
		// A link within the site loads in this same WebView.
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, site + "/help.html");
		assertEquals(site + "/help.html", shadowOf(v).getLastLoadedUrl());
		// a link off the app's pages opens a window of its own, which holds no bridge
		shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "http://www.example.com/a.html");
		Intent away = shadowOf(a).getNextStartedActivity();
		assertEquals("http://www.example.com/a.html", away.getStringExtra("page"));
		assertNull(shadowOf(view(open(away))).getJavascriptInterface("ViewInterface"));
		// The outside link did not change what this view shows.
		assertEquals(site + "/help.html", shadowOf(v).getLastLoadedUrl());

		// after a page loads its pictures open the viewer
		shadowOf(v).getWebViewClient().onPageFinished(v, site + "/help.html");
		// After each finished page, script is injected that routes picture taps to the bridge's
		// openImage.
		assertTrue(shadowOf(v).getLastEvaluatedJavascript().contains("window.ViewInterface.openImage(this.src)"));
		WebViewInterface js = (WebViewInterface) shadowOf(v).getJavascriptInterface("ViewInterface");
		js.openImage("http://127.0.0.1/files/news/pic1.png");
		Intent img = shadowOf(a).getNextStartedActivity();
		assertEquals(WebViewImageShowActivity.class.getName(), img.getComponent().getClassName());
		assertEquals("http://127.0.0.1/files/news/pic1.png", img.getStringExtra("image"));
		// OpenNewWin takes title, address and hview, passed on as extras of a new WebViewActivity.
		js.OpenNewWin("详情", "http://127.0.0.1/d.html", "1");
		Intent win = shadowOf(a).getNextStartedActivity();
		assertEquals("http://127.0.0.1/d.html", win.getStringExtra("page"));
		assertEquals("详情", win.getStringExtra("title"));
		assertEquals("1", win.getStringExtra("hview"));
		js.ShowMessageBox("已提交");
		assertEquals("已提交", ShadowToast.getTextOfLatestToast());

		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		// The menu holds four items, including back, forward and refresh.
		assertEquals(4, menu.size());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back));
		// With no history, back shows a toast; once canGoBack is true it calls goBack.
		assertEquals("不能再后退了！", ShadowToast.getTextOfLatestToast());
		shadowOf(v).setCanGoBack(true);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_back));
		assertEquals(1, shadowOf(v).getGoBackInvocations());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_go));
		assertEquals("不能再前进了！", ShadowToast.getTextOfLatestToast());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		assertEquals(1, shadowOf(v).getReloadInvocations());
	}

	/**
	 * toolbar "1" shows the news toolbar, and comment_num fills its comment counter.
	 */
	private WebViewActivity news(String pageid, String comments) {
		return open(new Intent().putExtra("page", "http://127.0.0.1/news/" + pageid + ".html").putExtra("pageid", pageid)
				.putExtra("comment_num", comments).putExtra("toolbar", "1").putExtra("newwin", "1"));
	}

	/**
	 * Favouring uses the current USERID, so setting it switches the user before the toggle.
	 */
	private void favour(WebViewActivity a, String user, final String expected) throws Exception {
		AppConstants.USERID = user;
		a.tbtn_favor(null);
		TestServer.waitFor(expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
		// The reset stops the next wait from being satisfied by this toast.
		ShadowToast.reset();
	}

	@Test
	public void favouriteTogglesPerUserAndPage() throws Exception {
		TestServer.get();
		WebViewActivity a = news("fav1", "3");
		assertEquals(View.VISIBLE, a.findViewById(R.id.tool_bar_layout).getVisibility());
		assertEquals("3", ((TextView) a.findViewById(R.id.action_comment_count)).getText().toString());
		// Favourites toggle per user and page: a then b add fav1, a's second tap removes only a's,
		// and b's add on fav2 leaves b's fav1 favourite to be removed.
		favour(a, "web_fav_a", "收藏成功");
		favour(a, "web_fav_b", "收藏成功");
		favour(a, "web_fav_a", "已取消收藏");
		favour(news("fav2", "0"), "web_fav_b", "收藏成功");
		favour(a, "web_fav_b", "已取消收藏");
		// an address with several query parameters
		favour(open(new Intent().putExtra("page", "http://127.0.0.1/news/fav3.html?id=3&from=list&p=1").putExtra("pageid", "fav3")), "web_fav_a", "收藏成功");
	}

	@Test
	public void commentIsWrittenAndCounted() throws Exception {
		StubServer s = TestServer.get();
		AppConstants.USERID = "web_commenter";
		WebViewActivity a = news("cmt1", "0");
		// A count of "0" hides the counter instead of showing 0.
		assertEquals(View.GONE, a.findViewById(R.id.action_comment_count).getVisibility());
		a.tbtn_comment_view(null);
		// Viewing comments jumps the page to its #news_hot_comment anchor by script.
		assertTrue(shadowOf(view(a)).getLastEvaluatedJavascript().contains("location.hash='#news_hot_comment'"));

		a.tbtn_comment_write(null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("cmt1", i.getStringExtra("pageid"));
		final NewsCommentActivity form = Robolectric.buildActivity(NewsCommentActivity.class, i).setup().get();
		EditText content = (EditText) form.findViewById(R.id.fb_content);
		content.setText("好文");
		form.btn_send(null);
		// "好文" is too short, so nothing is sent and the form stays open.
		assertEquals("评论内容太少了。", ShadowToast.getTextOfLatestToast());
		// Markup and a CDATA end sequence must reach the server unchanged, as the stored content
		// shows.
		content.setText("这篇文章写得很好 <b>]]></b>");
		form.btn_send(null);
		TestServer.waitFor("comment sent", form::isFinishing);
		assertEquals("评论已经提交成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, WebCommands.commentCount(s, "cmt1"));
		assertEquals("这篇文章写得很好 <b>]]></b>", WebCommands.comments(s, "cmt1").get(0).content);
		assertEquals("web_commenter", WebCommands.comments(s, "cmt1").get(0).user);
		// Comments are kept per page id, so another page has none.
		assertEquals(0, WebCommands.commentCount(s, "cmt2"));
	}
}
