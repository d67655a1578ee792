/*
 * Covers the launch screen handing over to the login screen, and the login form's two outcomes
 * against the stub server. A registered account reaches Main with its name saved to preferences; a
 * wrong password shows the server's refusal as a toast. Credentials are typed into the two edit
 * fields, and login_main is called directly rather than through a button click.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.entity.EgPreference;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Login openLogin() throws Exception {
		// Starts the stub server before the activity is built, so the login request has something
		// to reach.
		TestServer.get();
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	private void login(Login login, String user, String pwd) {
		((EditText) login.findViewById(R.id.login_user_edit)).setText(user);
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText(pwd);
		login.login_main(null);
	}

	@Test
	public void launcherOpensLogin() throws Exception {
		TestServer.get();
		Appstart start = Robolectric.buildActivity(Appstart.class).setup().get();
		// Advances the main looper by one second so that Appstart's delayed hand-over to Login
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.login_user_edit));
		assertNotNull(login.findViewById(R.id.login_passwd_edit));
	}

	@Test
	public void registeredAccountLogsInToMain() throws Exception {
		TestServer.user("login_ok", "pw1");
		final Login login = openLogin();
		login(login, "login_ok", "pw1");
		TestServer.waitFor("Main started", () -> {
			// peek, not get, so that a failed poll does not consume the intent it inspects.
			Intent i = shadowOf(login).peekNextStartedActivity();
			return i != null && i.getComponent().getClassName().equals(Main.class.getName());
		});
		assertEquals("login_ok", EgPreference.getInstance(login).getLoginName());
	}

	@Test
	public void wrongPasswordShowsTheServersRefusal() throws Exception {
		TestServer.user("login_bad", "right");
		Login login = openLogin();
		login(login, "login_bad", "wrong");
		// The toast must equal the server's refusal text exactly, which shows the message comes
		// from the reply.
		TestServer.waitFor("refusal", () -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
	}
}
