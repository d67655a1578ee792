/*
 * Drives the function-grid activity under Robolectric against the shared stub server. It covers
 * three cases: walking from the top grid into submenus and a web page, showing a cached function
 * list until the server's list replaces it, and ending the network worker thread when the activity
 * is destroyed. Each test registers its own user and sets the static credentials, then builds the
 * activity from an intent. Because the list arrives on another thread, each test then polls with
 * TestServer.waitFor until the grid's adapter holds the expected number of rows.
 */
package cn.norrinix.platform;

import static com.zentetor.android.data.Screens.click;
import static com.zentetor.android.data.Screens.next;
import static com.zentetor.android.data.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.util.AppConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Ex_APP_ActivityTest {

	/**
	 * Builds and sets up the activity, then polls until its grid has an adapter with exactly rows
	 * entries. The grid's context is that activity, which callers cast back to when they need to
	 * inspect the next started intent.
	 */
	private AdapterView<?> open(Intent in, final int rows) throws Exception {
		Ex_APP_Activity app = Robolectric.buildActivity(Ex_APP_Activity.class, in).setup().get();
		final AdapterView<?> grid = (AdapterView<?>) app.findViewById(R.id.ex_app_main_grid_view);
		TestServer.waitFor(rows + " functions", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == rows);
		return grid;
	}

	/**
	 * Intent for the top level: subsystem "egim" and a server string. An empty server makes
	 * submenu intents carry AppConstants.SOCKET_IP, as the first test asserts.
	 */
	private static Intent top(String server) {
		return new Intent().setClassName("com.android.xcy.carstudy", Ex_APP_Activity.class.getName()).putExtra("title", "应用中心")
				.putExtra("use_server", server).putExtra("subsys_id", "egim");
	}

	/**
	 * The server account and the static AppConstants credentials must both be set before the
	 * activity is built, because the activity reads the static fields.
	 */
	private static void user(String name) throws Exception {
		TestServer.user(name, "pw");
		AppConstants.USERID = name;
		AppConstants.PWD = "pw";
	}

	@Test
	public void functionGridOpensSubmenusAndPages() throws Exception {
		user("exapp_levels");
		AdapterView<?> grid = open(top(""), 3);
		assertEquals(Arrays.asList("油耗计算", "车辆服务", "本地程序"), texts(grid, R.id.item_main_tv));
		Ex_APP_Activity app = (Ex_APP_Activity) grid.getContext();
		// Position 2 only shows a toast and starts nothing, so next returns null.
		click(grid, 2);
		assertEquals("本地程序界面", ShadowToast.getTextOfLatestToast());
		assertNull(next(app, null));
		// Position 1 is a menu: it reopens this same activity with func_id "2" and the resolved
		// server address.
		click(grid, 1);
		Intent sub = next(app, Ex_APP_Activity.class);
		assertEquals("2", sub.getStringExtra("func_id"));
		assertEquals(AppConstants.SOCKET_IP, sub.getStringExtra("use_server"));

		grid = open(sub, 2);
		assertEquals(Arrays.asList("保养提醒", "维修网点"), texts(grid, R.id.item_main_tv));
		click(grid, 1);
		// The second submenu row leads to a third level with a single row, and that row opens
		// WebViewActivity. The page URL is built from the server address plus
		// /files/func/221.html.
		grid = open(next((Ex_APP_Activity) grid.getContext(), Ex_APP_Activity.class), 1);
		click(grid, 0);
		Intent page = next((Ex_APP_Activity) grid.getContext(), WebViewActivity.class);
		assertEquals("http://" + AppConstants.SOCKET_IP + "/files/func/221.html", page.getStringExtra("page"));
		assertEquals("附近网点", page.getStringExtra("title"));
	}

	@Test
	public void cachedFunctionsShowFirstAndTheServersReplaceThem() throws Exception {
		user("exapp_cache");
		// The cache path joins the app directory, ws_temp, the subsystem id and the user name.
		// Writing it before the activity starts gives the grid a saved list to show first.
		File cache = new File(AppConstants.appdir + "/ws_temp/egim_exapp_cache_.func");
		cache.getParentFile().mkdirs();
		Files.write(cache.toPath(), ("{\"ResStatus\":1,\"ResDetails\":\"\",\"ResData\":[{\"func_name\":\"上次的功能\",\"func_url\":\"\","
				+ "\"subsys_id\":\"egim\",\"func_id\":\"9\",\"func_lasttime\":\"\",\"func_pic\":\"\",\"func_type\":\"menu\"}]}").getBytes("UTF-8"));
		// no server answers there: the cached list stays
		AdapterView<?> grid = open(top("127.0.0.1:1"), 1);
		// Nothing listens on port 1, so the request fails and a toast appears. Waiting for that
		// toast makes sure the failure path has run before the test checks that the cached row is
		// still there.
		TestServer.waitFor("the server's failure", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(Arrays.asList("上次的功能"), texts(grid, R.id.item_main_tv));

		// the server's reply waits until the cached list shows; the grid it then replaces keeps its row
		StubServer server = TestServer.get();
		// open returns only once the grid shows the single cached row, so the adapter captured
		// just below is the cached one, not the server's.
		synchronized (server) {
			grid = open(top(""), 1);
		}
		final AdapterView<?> shown = grid;
		final Adapter cached = grid.getAdapter();
		// The test waits on adapter identity rather than on a count. The old adapter still
		// reporting 1 row then shows that the server's list replaced it instead of changing it.
		TestServer.waitFor("the server's list", () -> shown.getAdapter() != cached);
		assertEquals(1, cached.getCount());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("油耗计算", texts(grid, R.id.item_main_tv).get(0));
		// The cache file is rewritten with the server's reply, so a later start would show the new
		// list first.
		assertTrue(new String(Files.readAllBytes(cache.toPath()), "UTF-8").contains("车辆服务"));
	}

	@Test
	public void closingTheGridEndsItsWorkerThread() throws Exception {
		user("exapp_close");
		// Snapshot of the live threads, so that only threads started by this activity are
		// considered below.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<Ex_APP_Activity> c = Robolectric.buildActivity(Ex_APP_Activity.class, top("")).setup();
		final AdapterView<?> grid = (AdapterView<?>) c.get().findViewById(R.id.ex_app_main_grid_view);
		TestServer.waitFor("3 functions", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		Thread worker = null;
		// The worker is a new thread whose stack contains NetWorkHandler. If none matches, worker
		// stays null and the test fails at join.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && Arrays.toString(t.getStackTrace()).contains("Ex_APP_Activity$NetWorkHandler")) {
				worker = t;
			}
		}
		// Runs the lifecycle down to destroy, then allows the worker up to 5000 ms to finish
		// before asserting it is gone.
		c.pause().stop().destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
