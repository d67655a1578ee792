/*
 * Robolectric tests run ChatActivity end to end against the stub server: sending text, places,
 * files, photos and voice notes, the sent and failed marks on each row, leaving while an upload
 * runs, receiving through AppConstants.ReceiveWsMsg, downloading received files and the news list
 * adapter. Helpers open chats and record them in opened for @After to destroy, type and send,
 * drive the FormFiles picker and the map and camera results, and poll conditions while idling the
 * main looper. login only sets AppConstants.USERID and PWD, which the following steps use as the
 * current account.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.NewsDetail;
import com.welvelix.client.service.FileDownService;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.util.AppConstants;
import com.welvelix.client.widget.FileLoadView;

import cn.norrinix.platform.adapter.NewsAdapter;
import cn.norrinix.platform.network.webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Every chat built by openChat, in order, so each one is destroyed after the test.
	 */
	private List<ActivityController<ChatActivity>> opened = new ArrayList<ActivityController<ChatActivity>>();

	@After
	public void closeChats() {
		// ends any upload thread still waiting for a reply
		for (ActivityController<ChatActivity> c : opened) {
			c.destroy();
		}
	}

	static void login(String user, String pwd) {
		AppConstants.USERID = user;
		AppConstants.PWD = pwd;
	}

	/**
	 * The chat partner travels in the friend_user extra; the controller is kept so the chat can be
	 * destroyed later.
	 */
	ChatActivity openChat(String friend) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class);
		i.putExtra("friend_user", friend);
		opened.add(Robolectric.buildActivity(ChatActivity.class, i).setup());
		return opened.get(opened.size() - 1).get();
	}

	static ListView list(ChatActivity chat) {
		return (ListView) chat.findViewById(R.id.formclient_listview);
	}

	static Msg last(ChatActivity chat) {
		ListView lv = list(chat);
		// Returns the newest message in the list adapter, or null while the chat is empty.
		return lv.getAdapter().getCount() == 0 ? null : (Msg) lv.getAdapter().getItem(lv.getAdapter().getCount() - 1);
	}

	/** The row the chat shows for message i. */
	static View row(ChatActivity chat, int i) {
		// Builds a new row view with no recycled view, so it shows the item's current state even
		// if the list was never laid out.
		return list(chat).getAdapter().getView(i, null, list(chat));
	}

	static View lastRow(ChatActivity chat) {
		return row(chat, list(chat).getAdapter().getCount() - 1);
	}

	static void type(ChatActivity chat, String text) {
		EditText edit = (EditText) chat.findViewById(R.id.formclient_text);
		// When the text box is hidden, the chat is in voice mode, and btnSpeak switches it back
		// before typing.
		if (edit.getVisibility() != View.VISIBLE) {
			chat.findViewById(R.id.btnSpeak).performClick();
		}
		edit.setText(text);
		chat.findViewById(R.id.formclient_btsend).performClick();
	}

	static void waitSent(final ChatActivity chat) throws Exception {
		// OUT_OVER marks a delivered message; only the newest message is checked.
		TestServer.waitFor("sent mark", () -> last(chat) != null && last(chat).getFroms().equals("OUT_OVER"));
	}

	static void sendText(ChatActivity chat, String text) throws Exception {
		type(chat, text);
		waitSent(chat);
	}

	/** Starts the picker (FormFiles) and picks its way through the rows named. */
	static void sendFile(ChatActivity chat, String... rows) throws Exception {
		// fileBtn starts FormFiles for a result; each name clicks a row, a folder first and then a
		// file, and the picker must finish on that file before its result is handed back to the
		// chat.
		chat.handleBtns(chat.findViewById(R.id.fileBtn));
		Intent toFiles = shadowOf(chat).getNextStartedActivityForResult().intent;
		FormFiles files = Robolectric.buildActivity(FormFiles.class, toFiles).setup().get();
		for (String name : rows) {
			pick(files, name);
		}
		assertTrue(files.isFinishing());
		shadowOf(chat).receiveResult(toFiles, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
	}

	static void pick(FormFiles files, String name) {
		ListView lv = (ListView) files.findViewById(R.id.frmfiles_listview);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Rows are maps whose name entry holds the shown file or folder name; an unknown name
			// fails the test.
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	static byte[] fileBytes(int n) {
		byte[] data = new byte[n];
		for (int i = 0; i < n; i++) {
			// Byte i holds i mod 251, so byte 300 holds 49, and data read from a wrong offset
			// compares unequal.
			data[i] = (byte) (i % 251);
		}
		return data;
	}

	static File write(File f, byte[] data) throws Exception {
		// Creates missing parent folders, so paths such as docs/报告 1.txt can be written directly.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static String get(String url) throws Exception {
		// A plain GET whose whole body is read as UTF-8; a non-success status makes getInputStream
		// throw.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		String s = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return s;
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** As TestServer.waitFor, for long enough to span a receiving thread's first poll (20 s after it starts). */
	static void waitForPoll(String what, Callable<Boolean> cond) throws Exception {
		// Gives up after 60 s, and idles the main looper 10 ms per round so work posted by
		// receiving threads reaches the UI.
		long end = System.currentTimeMillis() + 60000;
		while (!cond.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	static String myMessages(String user, String pwd) {
		// Sends the raw 我的消息 request as that account; the reply is searched for ResStatus 0,
		// meaning nothing is left waiting.
		return webservice.getWsData(user, pwd,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>我的消息</command><get_xml>1</get_xml></request></NorriNix>");
	}

	static View findFileView(View row) {
		// Returns the first FileLoadView inside the row's rl_chatcontent, or null if the row has
		// none.
		ViewGroup content = (ViewGroup) row.findViewById(R.id.rl_chatcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof FileLoadView) {
				return content.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * One account sends a text, a place, a file in several pieces and a photo, the server's operators
	 * send it a news message; the other account's receiving thread brings them all in one round
	 * (acknowledging each), its chats show them, and it downloads the file.
	 */
	@Test
	public void messagesReachTheOtherAccountAndItsFileDownloads() throws Exception {
		StubServer s = TestServer.get();
		TestServer.user("chat_a", "pa");
		TestServer.user("chat_b", "pb");
		// Main is built first, because AppConstants.ReceiveWsMsg and the msgdao checks below use
		// it.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Context app = RuntimeEnvironment.getApplication();

		login("chat_a", "pa");
		ChatActivity chat = openChat("chat_b");
		sendText(chat, "你好，B");

		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With GPS on and a fresh known fix, the map screen finds the place by itself and finishes
		// without user input.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.25);
		here.setLongitude(121.5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		chat.handleBtns(chat.findViewById(R.id.gprsBtn));
		Intent toMap = shadowOf(chat).getNextStartedActivityForResult().intent;
		final MyMapsActivity map = Robolectric.buildActivity(MyMapsActivity.class, toMap).setup().get();
		TestServer.waitFor("place found", () -> map.isFinishing());
		shadowOf(chat).receiveResult(toMap, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		waitSent(chat);

		// 60000 bytes make the upload span several pieces, and the name has a space and Chinese
		// characters to test name handling.
		byte[] data = fileBytes(60000);
		write(new File(Environment.getExternalStorageDirectory(), "docs/报告 1.txt"), data);
		sendFile(chat, "docs", "报告 1.txt");
		waitSent(chat);

		chat.handleBtns(chat.findViewById(R.id.imgtakeBtn));
		Intent toCamera = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The camera is never run: the test writes a 40x30 JPEG to the EXTRA_OUTPUT path the chat
		// gave it and reports RESULT_OK with no data.
		Uri photo = toCamera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(photo.getPath());
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(chat).receiveResult(toCamera, Activity.RESULT_OK, null);
		waitSent(chat);

		String base = "http://" + s.getAddress();
		// storeFile serves the icon bytes and returns the URL used as the first news picture.
		String pic = s.storeFile(base, "news/1.png", Files.readAllBytes(new File("src/main/res/drawable/icon.png").toPath()));
		get(base + "/sysmsg?to_user=chat_b&content=" + enc("今日要闻") + "&title1=" + enc("新车上市") + "&picurl1=" + enc(pic)
				+ "&description1=" + enc("一款新车") + "&title2=" + enc("驾考新规 & 问答") + "&picurl2=&description2=");

		// From here on the steps act as chat_b, with the chat to chat_a already open before
		// receiving starts.
		login("chat_b", "pb");
		final ChatActivity chatB = openChat("chat_a");
		AppConstants.ReceiveWsMsg(main);
		// the open chat shows them as they come
		waitForPoll("four messages shown", () -> list(chatB).getAdapter().getCount() >= 4 && list(chatB).getChildCount() > 0);
		main.msgdao.creat("system", "chat_b");
		waitForPoll("the news", () -> main.msgdao.queryAll("system", "chat_b").size() > 0);

		// received messages are on the left, each shown by the type its send_rand names
		ListView lv = list(chatB);
		// Rows are picked by message type, since arrival order is not asserted.
		View text = null, place = null, file = null, image = null;
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Msg m = (Msg) lv.getAdapter().getItem(i);
			assertEquals("IN", m.getFroms());
			if (m.getType().equals(ChatActivity.txtTag)) {
				text = row(chatB, i);
			} else if (m.getType().equals(ChatActivity.gpsTag)) {
				place = row(chatB, i);
				// The place message carries latitude in locate_x, here 31.25 from the fix set
				// above.
				assertEquals("31.25", Tool.splitStringByKeyword(m.getMsg(), "<locate_x>", "</locate_x>"));
			} else if (m.getType().equals(ChatActivity.fileTag)) {
				file = row(chatB, i);
			} else if (m.getType().equals(ChatActivity.imageTag)) {
				image = row(chatB, i);
			}
		}
		// Received rows have no sending-warning view at all, unlike sent rows.
		assertNull(text.findViewById(R.id.send_warningl));
		assertEquals("你好，B", ((TextView) text.findViewById(R.id.tv_chatcontent)).getText().toString());
		// The place row shows latitude and longitude joined by a comma.
		assertEquals("31.25,121.5", ((TextView) place.findViewById(R.id.tv_chatcontent)).getText().toString());
		final ImageView picture = (ImageView) image.findViewById(R.id.iv_chatcontent);
		TestServer.waitFor("picture downloaded", () -> picture.getDrawable() != null);
		View fileView = findFileView(file);
		assertEquals("报告 1.txt", ((TextView) fileView.findViewById(R.id.tv_file_name)).getText().toString());

		// each was acknowledged: nothing waits any more
		TestServer.waitFor("acknowledged", () -> myMessages("chat_b", "pb").contains("<ResStatus>0</ResStatus>"));

		// the news, in the system chat
		Intent toSystem = new Intent(app, ChatActivity.class);
		toSystem.putExtra("friend_user", "system");
		// fromSrv = 1 opens the system conversation where news is filed.
		toSystem.putExtra("fromSrv", "1");
		ChatActivity news = Robolectric.buildActivity(ChatActivity.class, toSystem).setup().get();
		assertEquals(ChatActivity.newsTag, last(news).getType());
		View newsRow = lastRow(news);
		// textsOf joins every TextView text in the row, so both news titles can be searched in one
		// string.
		assertTrue(newsRow.toString(), textsOf(newsRow).contains("新车上市"));
		assertTrue(textsOf(newsRow).contains("驾考新规 & 问答"));
		final ImageView newsPicture = (ImageView) newsRow.findViewById(R.id.one_pic_news);
		TestServer.waitFor("news picture", () -> newsPicture.getDrawable() != null);

		// the received file: a local file of the same name stays, the download gets a (1) name
		write(new File(AppConstants.appdir + "/Files/报告 1.txt"), new byte[] { 1 });
		// Clicking a received file opens FileShowActivity with dir IN.
		fileView.performClick();
		Intent toShow = shadowOf(chatB).getNextStartedActivity();
		assertEquals("IN", toShow.getStringExtra("dir"));
		final FileShowActivity show = Robolectric.buildActivity(FileShowActivity.class, toShow).setup().get();
		// The download only proceeds with external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		show.findViewById(R.id.bt_show_open).performClick();
		// Robolectric records started services without running them, so the FileDownService start
		// is found and run by hand.
		Robolectric.buildService(FileDownService.class, downService(show)).create().startCommand(0, 1);
		TestServer.waitFor("downloaded", () -> "打开文件".equals(((Button) show.findViewById(R.id.bt_show_open)).getText().toString()));
		assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
		// The existing one-byte 报告 1.txt stays, and the download is saved as 报告 1(1).txt with
		// exactly the sent bytes.
		File got = new File(AppConstants.appdir + "/Files/报告 1(1).txt");
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		show.findViewById(R.id.bt_show_open).performClick();
		Intent open = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(got.getPath(), open.getData().getPath());
		// reopened, it still opens the downloaded file, not the older one of that name
		FileShowActivity again = Robolectric.buildActivity(FileShowActivity.class, toShow).setup().get();
		again.findViewById(R.id.bt_show_open).performClick();
		assertEquals(got.getPath(), shadowOf(again).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void sentAndFailedMarks() throws Exception {
		TestServer.get();
		TestServer.user("mark_a", "pa");
		TestServer.user("mark_b", "pb");
		login("mark_a", "pa");
		final ChatActivity chat = openChat("mark_b");

		// An empty send is refused locally and adds no message.
		chat.findViewById(R.id.formclient_btsend).performClick();
		assertEquals("不能发送空消息！", ShadowToast.getTextOfLatestToast());
		assertNull(last(chat));

		// sending until the server's answer, which echoes its send_rand, marks it sent
		type(chat, "在吗");
		// The warning stays visible until the server's answer marks the message sent.
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.send_warningl).getVisibility());
		waitSent(chat);
		assertEquals(View.GONE, lastRow(chat).findViewById(R.id.send_warningl).getVisibility());
		assertEquals(View.GONE, lastRow(chat).findViewById(R.id.send_warningt).getVisibility());

		// no network: failed
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes sending fail at once with OUT_ERROR and a visible failure
		// mark.
		shadowOf(cm).setActiveNetworkInfo(null);
		type(chat, "断网了");
		TestServer.waitFor("failed mark", () -> last(chat).getFroms().equals("OUT_ERROR"));
		assertEquals("网络连接不可用！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, lastRow(chat).findViewById(R.id.send_warningt).getVisibility());
		// The network is restored so the file send below can run.
		shadowOf(cm).setActiveNetworkInfo(network);

		// leaving while a file is still sending asks first; stopping marks it failed
		write(new File(Environment.getExternalStorageDirectory(), "mark.txt"), fileBytes(12000));
		sendFile(chat, "mark.txt");
		// Going back during an upload opens Exit for a result, with filesend true, instead of
		// closing.
		chat.chat_back(null);
		Intent toExit = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Exit.class.getName(), toExit.getComponent().getClassName());
		assertEquals("true", toExit.getStringExtra("filesend"));
		Intent stop = new Intent();
		stop.putExtra("filesend", "stopsend");
		// Handing back stopsend closes the chat and turns the unfinished file message into
		// OUT_ERROR.
		shadowOf(chat).receiveResult(toExit, Activity.RESULT_OK, stop);
		assertTrue(chat.isFinishing());
		TestServer.waitFor("stopped mark", () -> last(chat).getFroms().equals("OUT_ERROR") && last(chat).getType().startsWith(ChatActivity.fileTag));

		// the server refuses: its answer is shown, the message stays unsent
		final ChatActivity toNobody = openChat("mark_nobody");
		type(toNobody, "喂");
		TestServer.waitFor("refusal", () -> "对方用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("OUT", last(toNobody).getFroms());
	}

	/** Back once a voice note is delivered, or 确定 once the upload ended while the question was open, closes the chat. */
	@Test
	public void leavingAfterTheSendEndedClosesTheChat() throws Exception {
		TestServer.get();
		TestServer.user("end_a", "pa");
		TestServer.user("end_b", "pb");
		login("end_a", "pa");
		ChatActivity chat = openChat("end_b");
		// a voice note held over a second; the host's recorder writes nothing, so the test writes its file
		View voice = chat.findViewById(R.id.btn_voice);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The recorder's output path is read from the private field mFileName, and 3000 bytes are
		// written there.
		write(new File((String) ReflectionHelpers.getField(chat, "mFileName")), fileBytes(3000));
		Thread.sleep(1100);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitSent(chat);
		assertTrue(last(chat).getType().startsWith(ChatActivity.audioTag));
		chat.chat_back(null);
		// With nothing still sending, back asks no question and closes at once.
		assertNull(shadowOf(chat).getNextStartedActivityForResult());
		assertTrue(chat.isFinishing());

		chat = openChat("end_b");
		write(new File(Environment.getExternalStorageDirectory(), "end.txt"), fileBytes(12000));
		sendFile(chat, "end.txt");
		chat.chat_back(null);
		Intent toExit = shadowOf(chat).getNextStartedActivityForResult().intent;
		// The upload finishes while the Exit question is open, so stopsend must close the chat
		// without marking the delivered file as failed.
		waitSent(chat);
		shadowOf(chat).receiveResult(toExit, Activity.RESULT_OK, new Intent().putExtra("filesend", "stopsend"));
		assertTrue(chat.isFinishing());
		assertEquals("OUT_OVER", last(chat).getFroms());
	}

	/** A voice note recorded while a file uploads waits for it: both are delivered. */
	@Test
	public void aVoiceNoteDuringAnUploadWaitsForIt() throws Exception {
		TestServer.get();
		TestServer.user("wait_a", "pa");
		TestServer.user("wait_b", "pb");
		login("wait_a", "pa");
		final ChatActivity chat = openChat("wait_b");
		// 500000 bytes keep the upload running while the voice button is released, so the note has
		// to wait for it.
		write(new File(Environment.getExternalStorageDirectory(), "wait.txt"), fileBytes(500000));
		View voice = chat.findViewById(R.id.btn_voice);
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		write(new File((String) ReflectionHelpers.getField(chat, "mFileName")), fileBytes(3000));
		Thread.sleep(1100);
		sendFile(chat, "wait.txt");
		voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// Both messages must be delivered, file first and voice note last.
		TestServer.waitFor("both sent", () -> list(chat).getAdapter().getCount() == 2
				&& ((Msg) list(chat).getAdapter().getItem(0)).getFroms().equals("OUT_OVER") && last(chat).getFroms().equals("OUT_OVER"));
		assertTrue(last(chat).getType().startsWith(ChatActivity.audioTag));
	}

	/** The chat's resume and pause reach the framework: its lifecycle callbacks see them. */
	@Test
	public void resumeAndPauseReachTheFramework() throws Exception {
		login("life_a", "pa");
		final List<String> seen = new ArrayList<String>();
		// A dynamic proxy records the name of each lifecycle callback whose first argument is a
		// ChatActivity; every other call is ignored and returns null.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { Application.ActivityLifecycleCallbacks.class }, (p, m, a) -> {
					if (a != null && a[0] instanceof ChatActivity) {
						seen.add(m.getName());
					}
					return null;
				}));
		openChat("life_b");
		assertTrue(seen.toString(), seen.contains("onActivityResumed"));
		opened.get(0).pause();
		assertTrue(seen.toString(), seen.contains("onActivityPaused"));
		// Only a pause was driven, so no stop may be reported.
		assertFalse(seen.contains("onActivityStopped"));
	}

	/** Receiving hands its replies to AppConstants.mHandler, which cuts them at each closing tag. */
	@Test
	public void repliesAreCutAtTheWholeClosingTag() throws Exception {
		TestServer.get();
		login("frame_a", "pa");
		openChat("frame_b");
		String frame = "<?xml version=\"1.0\" encoding=\"utf-8\"?><NorriNix><response><command>发送消息</command><ResStatus>0</ResStatus>"
				+ "<ResDetails>%s</ResDetails></response></NorriNix>";
		// Both replies are queued before the looper runs, so they are handled back to back, and
		// each must still produce its own ResDetails toast.
		AppConstants.mHandler.obtainMessage(0, String.format(frame, "第一条")).sendToTarget();
		AppConstants.mHandler.obtainMessage(0, String.format(frame, "第二条")).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast("第一条"));
		assertTrue(ShadowToast.showedToast("第二条"));
	}

	@Test
	public void aFailedDownloadSaysSo() throws Exception {
		StubServer s = TestServer.get();
		login("down_a", "pa");
		Robolectric.buildActivity(Main.class).setup();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FileShowActivity.class);
		// The stub has no file at this URL, so the download must end with 下载失败.
		i.putExtra("path", "http://" + s.getAddress() + "/files/chat/0/gone.txt");
		i.putExtra("fileName", "gone.txt");
		i.putExtra("dir", "IN");
		FileShowActivity show = Robolectric.buildActivity(FileShowActivity.class, i).setup().get();
		show.findViewById(R.id.bt_show_open).performClick();
		Robolectric.buildService(FileDownService.class, downService(show)).create().startCommand(0, 1);
		TestServer.waitFor("failure", () -> "下载失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The download FileShowActivity asked for (Main also starts services). */
	static Intent downService(Activity a) {
		Intent i;
		// Skips services started by others, such as Main, until the FileDownService intent
		// appears.
		while (!FileDownService.class.getName().equals((i = shadowOf(a).getNextStartedService()).getComponent().getClassName())) {
		}
		return i;
	}

	static String textsOf(View v) {
		// Depth-first, each TextView's text followed by |, so news titles show up as separate
		// items.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(textsOf(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	@Test
	public void aNewsRowReusedForAnotherShowsOnlyItsOwnViews() throws Exception {
		List<NewsDetail> l = new ArrayList<NewsDetail>();
		for (String t : new String[] { "新车上市", "驾考新规" }) {
			NewsDetail d = new NewsDetail();
			d.setTitle(t);
			l.add(d);
		}
		NewsAdapter a = new NewsAdapter(RuntimeEnvironment.getApplication(), R.layout.news_item, l);
		// The row built for item 0 is passed back as the recycled view for item 1, which has no
		// second title.
		View row = a.getView(1, a.getView(0, null, null), null);
		// The recycled row must hide the second-title view and show the single-title view.
		assertEquals(View.GONE, row.findViewById(R.id.two_title_news).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.title_news).getVisibility());
	}
}
