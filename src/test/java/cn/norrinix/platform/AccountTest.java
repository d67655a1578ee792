/*
 * Robolectric tests drive the login, register, password change, update, logout and exit screens
 * against the stub server from TestServer.get, checking what each shows, starts or stores.
 * Background work is awaited with TestServer.waitFor. Shared static state, such as AppConstants
 * fields, EgPreference and the stub's version and users, is set by each test, and the finally
 * blocks restore it where later tests depend on it.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.entity.EgPreference;
import com.welvelix.client.util.AppConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Sets an EditText's text by view id; the cast fails if the id names another kind of view.
	 */
	private static void text(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Peeks without consuming the next started activity and gives its class name for explicit
	 * intents, its action otherwise (for example ACTION_VIEW for the installer), or null if
	 * nothing started.
	 */
	private static String started(Activity a) {
		Intent i = shadowOf(a).peekNextStartedActivity();
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	@Test
	public void loginScreenChecksFieldsFillsTheSavedAccountAndOffersGuestAndRegister() throws Exception {
		TestServer.get();
		EgPreference pref = EgPreference.getInstance(RuntimeEnvironment.getApplication());
		// The credentials are stored before the screen is built, and the assertions show Login
		// copies them into its fields during setup.
		pref.SetLoginName("saved_user");
		pref.SetPassword("saved_pwd");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals("saved_user", ((EditText) login.findViewById(R.id.login_user_edit)).getText().toString());
		assertEquals("saved_pwd", ((EditText) login.findViewById(R.id.login_passwd_edit)).getText().toString());

		// Clearing the password makes login_main report an error dialog titled 登录错误 instead of
		// logging in.
		text(login, R.id.login_passwd_edit, "");
		login.login_main(null);
		assertEquals("登录错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		login.reg_new(null);
		assertEquals(Register.class.getName(), started(login));
		// A fresh Login is needed because started() only peeks: the old screen would still report
		// the Register start.
		login = Robolectric.buildActivity(Login.class).setup().get();
		login.login_none(null);
		assertEquals(Main.class.getName(), started(login));
		// Guest entry opens Main and sets the user id to guest.
		assertEquals("guest", AppConstants.USERID);
	}

	@Test
	public void newerServerVersionOffersTheUpdateAndDownloadsIt() throws Exception {
		StubServer s = TestServer.get();
		// A server version above the app's makes Login show the update notice; the finally puts
		// back 1 so later tests see no update.
		s.verCode = "2";
		s.verName = "2.0";
		try {
			final Login login = Robolectric.buildActivity(Login.class).setup().get();
			// The version check runs in the background, so the notice is polled for rather than
			// expected right after setup.
			TestServer.waitFor("update notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(notice).getMessage().toString().contains("2.0"));
			notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The installer intent starts only after the download finishes, hence the wait after
			// the positive button.
			TestServer.waitFor("installer", () -> Intent.ACTION_VIEW.equals(started(login)));
			Intent install = shadowOf(login).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			File apk = new File(install.getData().getPath());
			// The downloaded file must hold exactly the bytes the stub serves for the package.
			assertEquals("CarStudy package placeholder", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		} finally {
			s.verCode = "1";
		}
	}

	@Test
	public void sameServerVersionShowsNoNotice() throws Exception {
		TestServer.get();
		// Emptying the stored server version first lets the wait below tell when Login has read
		// the fresh value 1.
		AppConstants.server_VersionCode = "";
		Robolectric.buildActivity(Login.class).setup();
		TestServer.waitFor("version read", () -> "1".equals(AppConstants.server_VersionCode));
		// The sleep and the extra idle wait leave room for a late dialog to appear before
		// asserting that none did.
		Thread.sleep(200);
		TestServer.waitFor("idle", () -> true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Builds a fresh Register screen, fills both fields and presses register, so each call starts
	 * from clean input.
	 */
	private Register register(String name, String pwd) {
		Register r = Robolectric.buildActivity(Register.class).setup().get();
		text(r, R.id.register_user_edit, name);
		text(r, R.id.register_passwd_edit, pwd);
		r.findViewById(R.id.register_login_btn).performClick();
		return r;
	}

	@Test
	public void registerRefusesBadInputAndCreatesTheAccount() throws Exception {
		StubServer s = TestServer.get();
		register("", "x");
		assertEquals("用户名不能为空!", ShadowToast.getTextOfLatestToast());
		// Each of these six characters is refused with a message that names the offending
		// character, for example 用户名中不能有特殊字符# for ab#.
		for (char c : "/#^&$%".toCharArray()) {
			register("ab" + c, "x");
			assertEquals("用户名中不能有特殊字符" + c, ShadowToast.getTextOfLatestToast());
		}
		// A colon gets a different, general message, so only its prefix is checked.
		register("a:b", "x");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户名中不能有特殊字符，如"));
		register("reg_new", "");
		assertEquals("密码不能为空!", ShadowToast.getTextOfLatestToast());

		// A valid name and password reach the server, return to Login, store the password at the
		// stub and remember the name as the login name.
		final Register ok = register("reg_new", "pw");
		TestServer.waitFor("back to login", () -> Login.class.getName().equals(started(ok)));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals("pw", s.users.get("reg_new").pwd);
		assertEquals("reg_new", EgPreference.getInstance(ok).getLoginName());

		// The same name again is refused by the server, so the toast arrives asynchronously and is
		// polled for.
		register("reg_new", "other");
		TestServer.waitFor("name taken", () -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void passwordChangeChecksItsFieldsAndStoresTheNewPassword() throws Exception {
		StubServer s = TestServer.get();
		TestServer.user("pwd_user", "old");
		AppConstants.USERID = "pwd_user";
		AppConstants.PWD = "old";
		EgPreference.getInstance(RuntimeEnvironment.getApplication()).SetLoginName("pwd_user");
		// Saving the password is on, so a successful change must also update the stored password.
		EgPreference.getInstance(RuntimeEnvironment.getApplication()).SetIsSavePwd(true);
		Robolectric.buildActivity(Main.class).setup();
		SecuritySetting set = Robolectric.buildActivity(SecuritySetting.class).setup().get();
		// Each row is old, new and confirm password plus the expected toast; checks stop at the
		// first failure, for example row two fails on the old password even though both new fields
		// are valid.
		String[][] cases = { { "", "n", "n", "请输入原密码" }, { "bad", "n", "n", "原密码输入错误，请重新输入" }, { "old", "", "n", "请输入新密码" },
				{ "old", "n", "", "请输入确认密码" }, { "old", "n", "m", "两次密码输入不一致" } };
		for (String[] c : cases) {
			text(set, R.id.oldpswrdEdit, c[0]);
			text(set, R.id.newpswrdEdit, c[1]);
			text(set, R.id.confirmpswrdEdit, c[2]);
			set.findViewById(R.id.pswrdchange_confirm).performClick();
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		text(set, R.id.oldpswrdEdit, "old");
		text(set, R.id.newpswrdEdit, "new");
		text(set, R.id.confirmpswrdEdit, "new");
		set.findViewById(R.id.pswrdchange_confirm).performClick();
		TestServer.waitFor("changed", () -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("new", s.users.get("pwd_user").pwd);
		assertEquals("new", AppConstants.PWD);
		assertEquals("new", EgPreference.getInstance(set).getPassword());

		// not saved at login: the password in use still follows the change
		EgPreference.getInstance(set).SetIsSavePwd(false);
		text(set, R.id.oldpswrdEdit, "new");
		text(set, R.id.newpswrdEdit, "newer");
		text(set, R.id.confirmpswrdEdit, "newer");
		// The toast text would repeat 密码修改成功, so a rising toast count is what marks the second
		// change as done.
		final int toasts = ShadowToast.shownToastCount();
		set.findViewById(R.id.pswrdchange_confirm).performClick();
		TestServer.waitFor("changed again", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("newer", s.users.get("pwd_user").pwd);
		assertEquals("newer", AppConstants.PWD);
		// With saving off, the server and the in-use password change while the stored one stays at
		// new.
		assertEquals("new", EgPreference.getInstance(set).getPassword());
	}

	@Test
	public void logoutSchedulesTheReloginAndExits() throws Exception {
		TestServer.get();
		// Exit calls are turned into a TestServer.ExitTrapped carrying the status, caught below,
		// so the JVM keeps running.
		TestServer.trapExit();
		ExitFromSettings ex = Robolectric.buildActivity(ExitFromSettings.class).setup().get();
		long before = System.currentTimeMillis();
		try {
			ex.exitbutton0(null);
			fail("no exit");
		} catch (TestServer.ExitTrapped e) {
			assertEquals(0, e.status);
		}
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ex.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The relogin alarm must fall about one second after the click, between before + 1000 and
		// now + 1000 ms.
		assertTrue(alarm.triggerAtTime >= before + 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Appstart.class.getName(), restart.getComponent().getClassName());
		assertEquals("1", restart.getStringExtra("relogin"));

		// Appstart started with relogin = 1 must go straight to Login.
		Appstart start = Robolectric.buildActivity(Appstart.class, restart).setup().get();
		assertEquals(Login.class.getName(), started(start));
	}

	@Test
	public void closedScreenIsNotKeptForTheExit() throws Exception {
		// A destroyed screen must become collectable, so the list of activities kept for exiting
		// must not hold it after destroy.
		ActivityController<AddFriendSearch> c = Robolectric.buildActivity(AddFriendSearch.class).setup();
		WeakReference<Activity> closed = new WeakReference<Activity>(c.get());
		c.pause().stop().destroy();
		// Dropping the controller removes the test's last strong reference.
		c = null;
		// Up to 20 rounds of GC and a 50 ms sleep, about a second, are allowed for the weak
		// reference to clear.
		for (int i = 0; i < 20 && closed.get() != null; i++) {
			System.gc();
			Thread.sleep(50);
		}
		assertNull(closed.get());
	}

	@Test
	public void exitStopsTheServiceOrHandsBackStopsend() throws Exception {
		TestServer.get();
		TestServer.trapExit();
		Exit ex = Robolectric.buildActivity(Exit.class).setup().get();
		try {
			ex.exitbutton0(null);
			fail("no exit");
		} catch (TestServer.ExitTrapped e) {
			assertEquals(0, e.status);
		}
		// A plain exit also stops the IM service, found by its action.
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals("cn.norrinix.platform.IM_SERVICE", stopped.getAction());

		// With filesend true, Exit asks first, and confirming hands back stopsend as its result
		// instead of ending the process.
		Intent sending = new Intent(RuntimeEnvironment.getApplication(), Exit.class).putExtra("filesend", "true");
		Exit ask = Robolectric.buildActivity(Exit.class, sending).setup().get();
		assertEquals("消息正在发送中，确定要退出窗口？\n", ((android.widget.TextView) ask.findViewById(R.id.exitdetial)).getText().toString());
		ask.exitbutton0(null);
		TestServer.waitFor("finished", ask::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
		assertEquals("stopsend", shadowOf(ask).getResultIntent().getStringExtra("filesend"));
	}
}
