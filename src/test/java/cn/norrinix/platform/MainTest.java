/*
 * Exercises the main tabbed screen against the stub server. It covers tab switching and back-key
 * handling, the contact list loaded from the server, remark and delete through long-press, and
 * recent messages refreshed through the static message handler. It also covers the settings
 * entries and profile request, stored feedback, notifications shaped by saved preferences, the
 * offline header, and binding to the message service. Helpers set the static credentials, seed
 * friends on the server and read the sorted contact list. The next helper consumes started
 * intents, so each call checks the following screen in order.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.entity.SortModel;
import com.welvelix.client.tools.FileUtils;
import com.welvelix.client.util.AppConstants;
import com.zentetor.android.carstudy.GbookBackActivity;
import com.zentetor.android.carstudy.MsgSettingActivity;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Friend;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Sets the static credentials with password "pw", matching what TestServer.user registers in
	 * the tests that use this helper.
	 */
	private Main open(String user) {
		AppConstants.USERID = user;
		AppConstants.PWD = "pw";
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** A user with friends (name, nick, remark) on the server, and Main opened for them. */
	private Main withFriends(String owner, String... f) throws Exception {
		// f is read in triples: ("mc_zed","zed","") registers mc_zed with nick zed and an empty
		// remark, placed in the group "我的好友". A length that is not a multiple of 3 would index
		// past the end.
		StubServer s = TestServer.get();
		TestServer.user(owner, "pw");
		for (int i = 0; i < f.length; i += 3) {
			TestServer.user(f[i], "pw").nick = f[i + 1];
			s.friendsOf(owner).put(f[i], new Friend(f[i], f[i + 2], "我的好友"));
		}
		return open(owner);
	}

	/**
	 * Joins each entry's sort letter and name with spaces; for example, amy then Carl gives "Aamy
	 * CCarl".
	 */
	private static String names(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			SortModel m = (SortModel) list.getAdapter().getItem(i);
			sb.append(m.getSortLetters()).append(m.getName()).append(' ');
		}
		return sb.toString().trim();
	}

	/**
	 * Calls the long-click listener directly with a null view, then clicks dialog entry item.
	 * Entry 0 opens the remark screen and entry 1 deletes, as the tests below use.
	 */
	private static void longPress(ListView list, int position, int item) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * Consumes the next started activity and fails if it is absent or of another class.
	 */
	private static Intent next(Main main, Class<?> cls) {
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void tabsSwitchAndHandTheirViewsToTheDataClasses() throws Exception {
		TestServer.get();
		AppConstants.USERID = "guest";
		AppConstants.PWD = "guest";
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ViewFlipper pager = (ViewFlipper) main.findViewById(R.id.tabpager);
		assertNotNull(((AdapterView<?>) pager.getChildAt(0).findViewById(R.id.list_car)).getAdapter());
		assertNotNull(((AdapterView<?>) pager.getChildAt(1).findViewById(R.id.list_know)).getAdapter());
		assertNotNull(((AdapterView<?>) pager.getChildAt(2).findViewById(R.id.gridview_tools)).getAdapter());
		// Clicking from the last tab back to the first means the very first click moves the pager
		// away from its default child 0.
		int[] tabs = { R.id.img_car, R.id.img_know, R.id.img_tools, R.id.img_friend, R.id.img_message, R.id.img_my };
		for (int i = tabs.length - 1; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			assertEquals(i, pager.getDisplayedChild());
		}
		// back with a car sub-list open returns to the top list; otherwise it opens Exit
		AppConstants.open_car_child = true;
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(AppConstants.open_car_child);
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		next(main, Exit.class);
	}

	@Test
	public void contactsComeFromTheServerGroupedByLetterAndOpenAChat() throws Exception {
		// Four friends; the list is expected to show the remark when one is set and the nick
		// otherwise. Carl shows under C, and 小明, whose name has no Latin letter, goes under "#" at
		// the end.
		Main main = withFriends("mc_owner", "mc_zed", "zed", "", "mc_cn", "小明", "", "mc_carl", "c", "Carl",
				"mc_amy", "amy", "");
		final ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
		TestServer.waitFor("contacts", () -> list.getAdapter().getCount() == 4);
		assertEquals("Aamy CCarl Zzed #小明", names(list));
		// The local sort table keeps both the remark (as name) and the nick.
		assertEquals("Carl", main.sortdao.querySort("mc_owner", "mc_carl").getName());
		assertEquals("c", main.sortdao.querySort("mc_owner", "mc_carl").getNick());

		// Position 0 is amy after sorting.
		list.performItemClick(null, 0, 0);
		Intent chat = next(main, ChatActivity.class);
		assertEquals("mc_owner", chat.getStringExtra("USERID"));
		assertEquals("mc_amy", chat.getStringExtra("friend_user"));
		assertEquals("amy", chat.getStringExtra("friend_name"));
		main.btn_addfriend(null);
		next(main, AddFriendSearch.class);
	}

	@Test
	public void remarkAndDeleteAFriend() throws Exception {
		final StubServer s = TestServer.get();
		final Main main = withFriends("mr_owner", "mr_bob", "bob", "", "mr_dan", "dan", "");
		final ListView list = (ListView) main.findViewById(R.id.country_lvcountry);
		TestServer.waitFor("contacts", () -> list.getAdapter().getCount() == 2);

		// Position 0 is bob before the remark; renaming him to Zack moves him after dan, giving
		// "Ddan ZZack".
		longPress(list, 0, 0);
		Intent i = next(main, ChangeFriendNick.class);
		assertEquals("bob", i.getStringExtra("friend_name"));
		ChangeFriendNick nick = Robolectric.buildActivity(ChangeFriendNick.class, i).setup().get();
		EditText edit = (EditText) nick.findViewById(R.id.change_friend_edit);
		// An empty remark is refused with a toast, and the screen stays open.
		edit.setText("");
		nick.findViewById(R.id.change_friend_exitBtn0).performClick();
		TestServer.waitFor("empty refused", () -> "备注不能为空".equals(ShadowToast.getTextOfLatestToast()));
		edit.setText("Zack");
		nick.findViewById(R.id.change_friend_exitBtn0).performClick();
		TestServer.waitFor("remark", () -> nick.isFinishing() && names(list).equals("Ddan ZZack"));
		assertEquals("Zack", s.friendsOf("mr_owner").get("mr_bob").remark);

		// After the re-sort, position 0 is dan. Entry 1 deletes him from both the server and the
		// local sort table.
		longPress(list, 0, 1);
		TestServer.waitFor("delete", () -> list.getAdapter().getCount() == 1);
		assertFalse(s.friendsOf("mr_owner").containsKey("mr_dan"));
		assertNull(main.sortdao.querySort("mr_owner", "mr_dan"));
	}

	@Test
	public void recentMessagesFollowTheMessageChannelAndOpenTheirChat() throws Exception {
		TestServer.get();
		TestServer.user("mm_owner", "pw");
		Main main = open("mm_owner");
		ListView list = (ListView) main.findViewById(R.id.message_list);
		assertEquals(0, list.getAdapter().getCount());
		// The message is inserted straight into the local database. Pushing a "消息" response
		// through mHandler and idling the main looper makes the list reload and show it.
		main.msgdao.insert(new Msg("mm_peer", "hello", ChatActivity.txtTag, "2024-01-01 10:00:00", "IN"), "mm_peer", "mm_owner");
		AppConstants.mHandler.obtainMessage(0, "<NorriNix><response><command>消息</command><ResStatus>1</ResStatus>"
				+ "<ResDetails></ResDetails></response></NorriNix>").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		assertEquals("mm_peer", next(main, ChatActivity.class).getStringExtra("friend_user"));
	}

	@Test
	public void settingsEntriesOpenTheirScreensAndOwnProfile() throws Exception {
		TestServer.get();
		TestServer.user("ms_owner", "pw");
		Main main = open("ms_owner");
		// Each settings button starts its own screen; next consumes each intent in turn.
		main.btn_security(null);
		next(main, SecuritySetting.class);
		main.btn_msgsetting(null);
		next(main, MsgSettingActivity.class);
		main.btn_about(null);
		next(main, AboutInfo.class);
		main.btn_gbook(null);
		next(main, GbookBackActivity.class);
		main.btn_logout(null);
		next(main, ExitFromSettings.class);

		main.btn_myinfo(null);
		// btn_myinfo sets the static type "3". The profile response passed to doMethod must then
		// start InfoXiaohei with that type and the reply's nick, sex and view_flag.
		assertEquals("3", InfoXiaohei.type);
		main.doMethod("<NorriNix><response><command>用户资料</command><ResStatus>1</ResStatus><ResDetails></ResDetails>"
				+ "<detail><user_name>ms_owner</user_name><user_nick>我</user_nick><user_sex>男</user_sex>"
				+ "<view_flag>1</view_flag></detail></response></NorriNix>");
		TestServer.waitFor("profile", () -> {
			Intent i = shadowOf(main).getNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(InfoXiaohei.class.getName())
					&& "3".equals(i.getStringExtra("type")) && "我".equals(i.getStringExtra("user_nick"))
					&& "男".equals(i.getStringExtra("user_sex")) && "1".equals(i.getStringExtra("view_flag"));
		});

		AboutInfo about = Robolectric.buildActivity(AboutInfo.class).setup().get();
		about.soft_btn(null);
		String page = shadowOf(about).getNextStartedActivity().getStringExtra("page");
		assertEquals("file:///android_asset/support/about.html", page);
		// Opening the asset proves the about page exists. The disclaimer page is fetched through
		// its URL and must contain its heading text.
		about.getAssets().open("support/about.html").close();
		about.duty_btn(null);
		String duty = shadowOf(about).getNextStartedActivity().getStringExtra("page");
		assertTrue(new String(FileUtils.readInstream(new java.net.URL(duty).openStream()), "UTF-8").contains("免责声明"));
	}

	@Test
	public void feedbackIsStoredAndListedOnMyFeedbackPage() throws Exception {
		TestServer.get();
		// Only the static user id is set here; the feedback screen sends under that id.
		AppConstants.USERID = "mg_user";
		final GbookBackActivity g = Robolectric.buildActivity(GbookBackActivity.class).setup().get();
		((EditText) g.findViewById(R.id.fb_content)).setText("刹车片多久换一次？");
		g.findViewById(R.id.btn_submit).performClick();
		TestServer.waitFor("sent", () -> g.isFinishing());
		g.view_mycommit(null);
		String page = shadowOf(g).getNextStartedActivity().getStringExtra("page");
		InputStream in = new URL(page).openStream();
		// The "\\A" delimiter makes the Scanner return the whole stream as one token.
		String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		assertTrue(html, html.contains("刹车片多久换一次？"));
	}

	@Test
	public void noticeFollowsTheSettingsAndSkipsTheOpenChat() throws Exception {
		TestServer.get();
		TestServer.user("mn_owner", "pw");
		Main main = open("mn_owner");
		EgPreference pref = EgPreference.getInstance(main);
		// Hint on, hint type "0", vibrate on; getSettings loads them into Main. The expected
		// result is the didi sound plus the vibrate default.
		pref.SetMsgHint("1");
		pref.SetMsgHintType("0");
		pref.setMsgVerb("1");
		main.getSettings();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		main.showMsgNotify("", new Msg("mn_peer", "你好", ChatActivity.txtTag, "", "IN"), "mn_owner", "mn_peer", ChatActivity.txtTag);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals("mn_peer:你好", n.tickerText.toString());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.didi));
		assertTrue((n.defaults & Notification.DEFAULT_VIBRATE) != 0);

		// the settings screen saves its choices and Main reloads them
		pref.SetMsgHintType("1");
		// Unchecking vibrate and leaving through backBtn saves the choice. The next image notice
		// uses the msg sound with no vibrate, and its ticker shows a placeholder instead of the
		// file name.
		MsgSettingActivity set = Robolectric.buildActivity(MsgSettingActivity.class).setup().get();
		((CheckBox) set.findViewById(R.id.cbox_hint_verb)).setChecked(false);
		set.backBtn(null);
		main.showMsgNotify("", new Msg("mn_peer", "x.png", ChatActivity.imageTag, "", "IN"), "mn_owner", "mn_peer", ChatActivity.imageTag);
		n = shadowOf(nm).getNotification(0);
		assertEquals("mn_peer:[图片]", n.tickerText.toString());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.msg));
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);

		// no notice while that chat is open
		nm.cancelAll();
		// These statics mark which chat is open. They are reset in finally so later tests never
		// see a chat marked open.
		ChatActivity.isClient = true;
		ChatActivity.isFriend = "mn_peer";
		try {
			main.showMsgNotify("", new Msg("mn_peer", "在吗", ChatActivity.txtTag, "", "IN"), "mn_owner", "mn_peer", ChatActivity.txtTag);
			assertEquals(0, shadowOf(nm).size());
			// A message from a different sender still notifies while the chat with mn_peer is
			// open.
			main.showMsgNotify("1", new Msg("mn_other", "在吗", ChatActivity.txtTag, "", "IN"), "", "", ChatActivity.txtTag);
			assertEquals(1, shadowOf(nm).size());
		} finally {
			ChatActivity.isClient = false;
			ChatActivity.isFriend = null;
		}
	}

	@Test
	public void headerShowsWhileTheServerCannotBeReached() throws Exception {
		TestServer.get();
		TestServer.user("mh_owner", "pw");
		String good = AppConstants.SOCKET_IP;
		// Binding to port 0 and then closing the socket yields a port nothing listens on, so
		// Main's requests fail. The address is restored in finally even if the wait times out.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		AppConstants.SOCKET_IP = "127.0.0.1:" + closed.getLocalPort();
		final Main main;
		try {
			main = open("mh_owner");
			TestServer.waitFor("header", () -> !main.netState
					&& main.findViewById(R.id.send_warningl).getVisibility() == View.VISIBLE);
		} finally {
			AppConstants.SOCKET_IP = good;
		}
		// A successful message response sets netState back to true and hides the warning header.
		AppConstants.mHandler.obtainMessage(0, "<NorriNix><response><command>消息</command><ResStatus>1</ResStatus>"
				+ "<ResDetails></ResDetails></response></NorriNix>").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.netState);
		assertEquals(View.GONE, main.findViewById(R.id.send_warningl).getVisibility());
	}

	@Test
	public void loggedInMainBindsTheMessageService() throws Exception {
		TestServer.get();
		TestServer.user("mb_owner", "pw");
		final List<Message> got = new ArrayList<Message>();
		// Each received message is copied, because Message objects are recycled after dispatch.
		Messenger service = new Messenger(new Handler(Looper.getMainLooper(), m -> got.add(Message.obtain(m))));
		Context app = RuntimeEnvironment.getApplication();
		// Makes binding to IMService return this messenger's binder. SrvMessenger is cleared so
		// that only Main's bind can set it again.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, IMService.class), service.getBinder());
		AppConstants.SrvMessenger = null;
		open("mb_owner");
		// Idling delivers the bind callback before the send. The message must carry the text as
		// obj and Main's own messenger as replyTo.
		shadowOf(Looper.getMainLooper()).idle();
		AppConstants.sendSocketMessage("<command>test</command>");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertEquals("<command>test</command>", got.get(0).obj);
		assertEquals(AppConstants.mMessenger, got.get(0).replyTo);
	}
}
