/*
 * Starts one stub server per sandbox and points the app's socket address at it, seeds users into
 * it, drives the Robolectric main looper while polling a condition, and turns System.exit on the
 * calling test thread into an exception. get is called before any test that needs the network,
 * because get is also what sets AppConstants.SOCKET_IP. user goes through get, so it starts the
 * server on demand. trapExit installs its security manager once, and later calls keep the first
 * one along with its trapped thread.
 */
package com.android.xcy.carstudy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welvelix.client.util.AppConstants;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import stubserver.User;

/**
 * Test support: the server replacement on this machine (host from the setting carstudy.server.host,
 * any free port), AppConstants.SOCKET_IP pointed at it, waiting on the app's threads, and a trap for
 * System.exit.
 */
public class TestServer {
	/**
	 * Shared by every call in the same class loader; null until the first get, and never stopped
	 * or reset here.
	 */
	private static StubServer server;

	/** The server, started once per sandbox; SOCKET_IP points at it. */
	public static synchronized StubServer get() throws Exception {
		if (server == null) {
			String host = System.getProperty("carstudy.server.host", "127.0.0.1");
			// Port 0 asks for any free port. The nanoTime folder gives each start its own data
			// directory, so runs do not share files.
			server = StubServer.start(host, 0, new File("target/stubserver-test/" + System.nanoTime()));
		}
		// Set on every call, not only the first, because AppConstants is static state that another
		// test may have changed since.
		AppConstants.SOCKET_IP = server.getAddress();
		return server;
	}

	/** A user on the server, as if registered. */
	public static User user(String name, String pwd) throws Exception {
		User u = new User(name, pwd);
		u.nick = name;
		get().users.put(name, u);
		return u;
	}

	/** Runs the main looper, its clock following real time, until cond holds (15 s at most). */
	public static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		// The deadline is in wall-clock time, so the loop fails after about 15000 ms, when fail
		// throws and ends the wait.
		long end = System.currentTimeMillis() + 15000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// Advancing the looper clock by 10 ms and then sleeping 10 ms of real time keeps
			// delayed main-thread messages in step with background threads that run on real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// One more idle after cond holds runs whatever the last background step posted, so the
		// caller sees its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Thrown in place of System.exit once trapExit ran. */
	public static class ExitTrapped extends SecurityException {
		public final int status;

		ExitTrapped(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** Makes System.exit on the test's thread throw ExitTrapped instead of ending the test JVM. */
	@SuppressWarnings("removal")
	public static synchronized void trapExit() {
		// Only the first call installs NoExit, so the trapped thread stays the one from that call.
		if (!(System.getSecurityManager() instanceof NoExit)) {
			System.setSecurityManager(new NoExit(Thread.currentThread()));
		}
	}

	@SuppressWarnings("removal")
	static class NoExit extends SecurityManager {
		private final Thread trapped;

		NoExit(Thread trapped) {
			this.trapped = trapped;
		}

		/**
		 * Both checkPermission overloads allow everything, so checkExit is the only check that
		 * differs from having no security manager.
		 */
		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkPermission(java.security.Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			// Exits from any other thread pass, so only the test's own thread is trapped.
			if (Thread.currentThread() == trapped) {
				throw new ExitTrapped(status);
			}
		}
	}
}
