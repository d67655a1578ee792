/*
 * Checks the background message receiver. On boot, the broadcast receiver restores the saved
 * account into the static credentials and starts the service. The service then polls the stub
 * server, stores the incoming message, posts a notification and gets the message acknowledged. A
 * second test shows that a service created and destroyed at once leaves the message waiting on the
 * server. A second account sends the messages, through ChatTest helpers or a raw webservice
 * request.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.db.MsgInfoDao;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.entity.Msg;
import com.welvelix.client.util.AppConstants;

import cn.norrinix.platform.network.webservice;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The background receiver. The package named below holds no class: it only gives this test a
 * sandbox of its own, so that no receiving thread left running by other tests (they never end)
 * polls the server with this test's account and takes its message first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "cn.norrinix.platform.imservicetest")
public class IMServiceTest {

	@Test
	public void atBootTheServiceReceivesWithTheSavedAccountAndNotifies() throws Exception {
		// The stub server must be running before accounts are registered on it.
		TestServer.get();
		TestServer.user("im_a", "pa");
		TestServer.user("im_b", "pb");
		Application app = RuntimeEnvironment.getApplication();
		EgPreference pref = EgPreference.getInstance(app);
		// The receiver and the service read these saved preferences; with hint type "1" the
		// expected notification sound is wind4.
		pref.SetLoginName("im_a");
		pref.SetPassword("pa");
		pref.SetMsgHintType("1");

		// im_b logs in and sends a text to im_a, so the server holds one waiting message.
		ChatTest.login("im_b", "pb");
		Intent toChat = new Intent(app, ChatActivity.class);
		toChat.putExtra("friend_user", "im_a");
		ChatTest.sendText(Robolectric.buildActivity(ChatActivity.class, toChat).setup().get(), "晚上好");

		// Clearing the login means the boot receiver must restore im_a from preferences, which the
		// USERID assertion then confirms.
		ChatTest.login(null, null);
		new IMBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("im_a", AppConstants.USERID);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(IMService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started services, so the test creates the service itself from
		// the recorded intent.
		Robolectric.buildService(IMService.class, started).create();

		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ChatTest.waitForPoll("notification", () -> shadowOf(nm).getAllNotifications().size() > 0);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("im_b:晚上好", n.tickerText.toString());
		assertTrue(n.sound.toString().endsWith("/" + R.raw.wind4));

		// The message is stored locally as an incoming ("IN") message between im_b and im_a.
		List<Msg> got = new MsgInfoDao(app).queryAll("im_b", "im_a");
		assertEquals("晚上好", got.get(0).getMsg());
		assertEquals("IN", got.get(0).getFroms());
		// Polls until fetching im_a's messages returns status 0, which this test treats as the
		// message having been acknowledged and removed.
		TestServer.waitFor("acknowledged", () -> ChatTest.myMessages("im_a", "pa").contains("<ResStatus>0</ResStatus>"));
	}

	/** A destroyed service polls no more: the message stays waiting past the first poll. Its own sandbox too. */
	@Test
	@Config(instrumentedPackages = "cn.norrinix.platform.imservicestop")
	public void aDestroyedServiceReceivesNoMore() throws Exception {
		TestServer.get();
		TestServer.user("st_a", "pa");
		TestServer.user("st_b", "pb");
		ChatTest.login("st_a", "pa");
		// The service is created and destroyed before any message exists, so any polling left
		// running would be the only way to take the message.
		Robolectric.buildService(IMService.class).create().destroy();
		// Sends the message with a raw request as st_b, without any activity.
		webservice.getWsData("st_b", "pb", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request><command>发送消息</command>"
				+ "<to_user>st_a</to_user><content>还在吗</content><send_rand>TXT sendtm1</send_rand><get_xml>1</get_xml></request></NorriNix>");
		// The wait runs past the first poll; the message must still be on the server afterwards.
		Thread.sleep(25000);
		assertTrue(ChatTest.myMessages("st_a", "pa").contains("还在吗"));
	}
}
