/*
 * Robolectric tests drive the profile screens (InfoXiaohei, InfoEdit, InfoXiaoheiHead) and the
 * friend search (AddFriendSearch, AddFriendActivity) against the stub server from TestServer. Each
 * test then checks both what the screen shows and what the server's user and friend records hold
 * afterwards. Most tests call start first: it registers the caller, sets the static AppConstants
 * credentials and builds Main, whose Main.instance and sortdao later steps rely on. Server maps
 * and AppConstants are shared across tests, so each test uses its own user-name prefix. Network
 * work finishes off the test thread, so tests wait with TestServer.waitFor on a visible outcome
 * such as a finishing activity, a toast or a row count.
 */
package cn.norrinix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.xcy.carstudy.R;
import com.android.xcy.carstudy.TestServer;
import com.welvelix.client.tools.ImageDownloader;
import com.welvelix.client.tools.Tool;
import com.welvelix.client.tools.Util;
import com.welvelix.client.util.AppConstants;

import cn.norrinix.platform.network.webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.User;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Main (for its SortDao), the server, and the caller logged in as me. */
	private Main start(String me) throws Exception {
		// The caller must exist on the server before Main is built, or the app's requests made
		// with these credentials would be refused.
		TestServer.user(me, "pw");
		// The app's requests read these static fields, so they must be set before any screen is
		// built; later tests overwrite them.
		AppConstants.USERID = me;
		AppConstants.PWD = "pw";
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/** InfoXiaohei with a user's profile, the extras Main.doMethod hands on from 用户资料. */
	private InfoXiaohei profile(User u, String type) {
		// The tests show what "type" selects: "1" is a found user (add button shown, ms1 hidden),
		// "3" is the caller's own editable profile, and "2" only views the head picture.
		// Main.instance must already exist, so start runs before this.
		Intent it = new Intent(Main.instance, InfoXiaohei.class).putExtra("type", type).putExtra("user_name", u.name)
				.putExtra("user_nick", u.nick).putExtra("user_email", u.email).putExtra("user_http", u.http)
				.putExtra("user_phone", u.phone).putExtra("user_memo", u.memo).putExtra("add_flag", u.addFlag)
				.putExtra("user_org", u.org).putExtra("user_face", u.face).putExtra("view_flag", u.viewFlag)
				.putExtra("user_sex", u.sex).putExtra("user_status", u.status).putExtra("user_birthday", u.birthday);
		return Robolectric.buildActivity(InfoXiaohei.class, it).setup().get();
	}

	/**
	 * Returns one of View.VISIBLE, INVISIBLE or GONE for the view with that id.
	 */
	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void foundUserIsAddedAsFriend() throws Exception {
		Main main = start("pfa_me");
		User you = TestServer.user("pfa_you", "pw");
		you.nick = "阿友";
		you.addFlag = "1";
		final InfoXiaohei info = profile(you, "1");
		assertEquals(View.VISIBLE, visibility(info, R.id.info_button));
		assertEquals(View.GONE, visibility(info, R.id.ms1));
		// Before the click there is no local friend record, so the later non-null lookup proves
		// the add wrote one.
		assertNull("kept only once the server accepts", main.sortdao.querySort("pfa_me", "pfa_you"));

		info.findViewById(R.id.info_button).performClick();
		// The screen finishes only after a successful add, which makes finishing a usable
		// completion signal.
		TestServer.waitFor("added", () -> info.isFinishing());
		assertEquals("添加好友成功", ShadowToast.getTextOfLatestToast());
		// On the server the friend lands in the "我的好友" class with the found user's nick as its
		// remark.
		stubserver.Friend f = TestServer.get().friendsOf("pfa_me").get("pfa_you");
		assertEquals("我的好友", f.cls);
		assertEquals("阿友", f.remark);
		assertEquals("阿友", main.sortdao.querySort("pfa_me", "pfa_you").getNick());
	}

	@Test
	public void userWhoRefusesEveryoneIsNotAdded() throws Exception {
		Main main = start("pfr_me");
		User you = TestServer.user("pfr_you", "pw");
		// Per the test name and the expected toast, this add flag makes the user refuse every
		// request.
		you.addFlag = "9";
		InfoXiaohei info = profile(you, "1");
		info.findViewById(R.id.info_button).performClick();
		TestServer.waitFor("refusal", () -> "对方拒绝任何人加为好友".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the screen stays open, and neither the server nor the local SortDao gains a
		// record.
		assertFalse(info.isFinishing());
		assertFalse(TestServer.get().friendsOf("pfr_me").containsKey("pfr_you"));
		assertNull(main.sortdao.querySort("pfr_me", "pfr_you"));
	}

	/**
	 * Sends the 用户资料 command as caller about owner, then joins the ResStatus value and the
	 * returned nick. For example, "1pfv_owner" is status 1 followed by the nick, and "0" alone
	 * means refused with no nick sent.
	 */
	private static String status(String caller, String owner) {
		String reply = webservice.getWsData(caller, "pw", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><NorriNix><request>"
				+ "<command>用户资料</command><user_friend>" + owner + "</user_friend><get_xml>1</get_xml></request></NorriNix>");
		return Tool.splitStringByKeyword(reply, "<ResStatus>", "</ResStatus>")
				+ Tool.splitStringByKeyword(reply, "<user_nick>", "</user_nick>");
	}

	/**
	 * Traces the view flag. With the default, an outsider sees the profile; with "1" only friends
	 * do; with "9" not even a friend does. The owner sees their own profile under every setting.
	 */
	@Test
	public void viewFlagHidesTheProfileFromOthers() throws Exception {
		User owner = TestServer.user("pfv_owner", "pw");
		TestServer.user("pfv_friend", "pw");
		TestServer.user("pfv_other", "pw");
		// Only the owner's friend list names pfv_friend, and that one direction is enough for the
		// friend check at 129.
		TestServer.get().friendsOf("pfv_owner").put("pfv_friend", new stubserver.Friend("pfv_friend", "", "我的好友"));
		assertEquals("1pfv_owner", status("pfv_other", "pfv_owner"));
		owner.viewFlag = "1";
		assertEquals("0", status("pfv_other", "pfv_owner"));
		assertEquals("1pfv_owner", status("pfv_friend", "pfv_owner"));
		owner.viewFlag = "9";
		assertEquals("0", status("pfv_friend", "pfv_owner"));
		assertEquals("1pfv_owner", status("pfv_owner", "pfv_owner"));
	}

	@Test
	public void ownProfileFieldIsEditedAndShown() throws Exception {
		start("pfe_me");
		User me = TestServer.get().users.get("pfe_me");
		me.nick = "旧名";
		me.email = "me@example.com";
		InfoXiaohei info = profile(me, "3");
		// Type "3" swaps the add button for the ms1 section, the reverse of a found user's
		// profile.
		assertEquals(View.GONE, visibility(info, R.id.info_button));
		assertEquals(View.VISIBLE, visibility(info, R.id.ms1));

		// Tapping the nick row starts InfoEdit for a result; the shadow records that start instead
		// of running it.
		info.findViewById(R.id.user_nick).performClick();
		IntentForResult open = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(InfoEdit.class.getName(), open.intent.getComponent().getClassName());
		final InfoEdit edit = Robolectric.buildActivity(InfoEdit.class, open.intent).setup().get();
		EditText text = (EditText) edit.findViewById(R.id.infoEdit);
		assertEquals("旧名", text.getText().toString());
		// The sex chooser stays hidden when the edited field is the nick.
		assertEquals(View.GONE, visibility(edit, R.id.sexchoose));

		// A single space counts as empty, so the save is refused with a toast and the screen stays
		// open.
		text.setText(" ");
		edit.uploadEdit(null);
		assertEquals("请输入您的昵称!", ShadowToast.getTextOfLatestToast());
		text.setText("新名");
		edit.uploadEdit(null);
		TestServer.waitFor("saved", () -> edit.isFinishing());
		assertEquals("新名", me.nick);
		// The email is unchanged, so saving the nick touches no other field on the server.
		assertEquals("me@example.com", me.email);

		// Robolectric does not pass results between separately built activities, so InfoEdit's
		// result intent is handed to InfoXiaohei by hand.
		shadowOf(info).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals("新名", ((TextView) info.findViewById(R.id.info_nick)).getText().toString());
	}

	/** InfoEdit opened for one field as InfoXiaohei opens it; gives back the value it hands back once saved. */
	private static String editChoice(User me, String which, String detail, int choose) throws Exception {
		Intent it = new Intent(Main.instance, InfoEdit.class).putExtra("which", which).putExtra("detail", detail)
				.putExtra("user_nick", me.nick).putExtra("user_sex", me.sex).putExtra("user_birthday", me.birthday)
				.putExtra("add_flag", me.addFlag).putExtra("view_flag", me.viewFlag);
		final InfoEdit edit = Robolectric.buildActivity(InfoEdit.class, it).setup().get();
		// A choose of 0 clicks nothing, which saves the value the screen preset from detail.
		if (choose != 0) {
			edit.findViewById(choose).performClick();
		}
		edit.uploadEdit(null);
		TestServer.waitFor(which + " saved", () -> edit.isFinishing());
		Intent back = shadowOf(edit).getResultIntent();
		// The result names the edited field under "user" and carries the new value under "change".
		assertEquals(which, back.getStringExtra("user"));
		return back.getStringExtra("change");
	}

	@Test
	public void choiceFieldsAreEditedWithTheirOwnControls() throws Exception {
		start("pfc_me");
		User me = TestServer.get().users.get("pfc_me");
		me.nick = "选项";
		// With an empty detail and no click, the sex editor saves "男".
		assertEquals("男", editChoice(me, "sexEdit", "", 0));
		assertEquals("男", me.sex);
		assertEquals("女", editChoice(me, "sexEdit", "男", R.id.radioFemale));
		assertEquals("女", me.sex);
		// refuseall saves "9" and friendview saves "1"; after these edits the nick is still the
		// one set earlier.
		assertEquals("9", editChoice(me, "add_flag", "0", R.id.refuseall));
		assertEquals("9", me.addFlag);
		assertEquals("1", editChoice(me, "view_flag", "0", R.id.friendview));
		assertEquals("1", me.viewFlag);
		assertEquals("选项", me.nick);

		// Only which and detail are passed, so the date picker's start value comes from detail
		// alone.
		Intent it = new Intent(Main.instance, InfoEdit.class).putExtra("which", "birthdayEdit").putExtra("detail", "1990-05-07");
		final InfoEdit edit = Robolectric.buildActivity(InfoEdit.class, it).setup().get();
		final EditText text = (EditText) edit.findViewById(R.id.infoEdit);
		text.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(1990, picker.getDatePicker().getYear());
		// DatePicker months count from zero, so May from "1990-05-07" reads as 4.
		assertEquals(4, picker.getDatePicker().getMonth());
		assertEquals(7, picker.getDatePicker().getDayOfMonth());
		// Month 1 is February, so the field should read 2001-02-03 once the positive button is
		// pressed.
		picker.updateDate(2001, 1, 3);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor("date set", () -> text.getText().toString().equals("2001-02-03"));
		edit.uploadEdit(null);
		TestServer.waitFor("birthday saved", () -> edit.isFinishing());
		assertEquals("2001-02-03", me.birthday);
	}

	/**
	 * Solid single-colour square, used so a later picture can be told apart by its size and
	 * colour.
	 */
	private static Bitmap square(int size, int color) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/**
	 * JPEG at quality 90; the colour may shift slightly, which the masked pixel check at 278
	 * allows for.
	 */
	private static byte[] jpeg(Bitmap b) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, bos);
		return bos.toByteArray();
	}

	/** The picture an ImageView shows; the 48 px default head until a download arrives. */
	private static Bitmap shown(ImageView v) {
		Drawable d = v.getDrawable();
		// Any drawable that is not a bitmap gives null.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	private static int width(ImageView v) {
		// -1 means no bitmap is shown yet.
		return shown(v) == null ? -1 : shown(v).getWidth();
	}

	/** Native graphics: the host reads picture files as the device does (needs java.io opened to it). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void headPictureFromTheCameraIsCroppedUploadedAndShown() throws Exception {
		start("pfh_me");
		User me = TestServer.get().users.get("pfh_me");
		final InfoXiaohei info = profile(me, "3");
		((View) info.findViewById(R.id.info_head).getParent()).performClick();
		// The tap on the head's parent row starts InfoXiaoheiHead for a result.
		IntentForResult open = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(InfoXiaoheiHead.class.getName(), open.intent.getComponent().getClassName());
		final InfoXiaoheiHead head = Robolectric.buildActivity(InfoXiaoheiHead.class, open.intent).setup().get();
		assertEquals(View.VISIBLE, visibility(head, R.id.photo_btns));

		// The camera is never run: the test writes a 400 px green JPEG to the EXTRA_OUTPUT file in
		// its place.
		head.findViewById(R.id.takePichture).performClick();
		IntentForResult camera = shadowOf(head).getNextStartedActivityForResult();
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(photo.getPath());
		out.write(jpeg(square(400, 0xFF00FF00)));
		out.close();
		// The result intent is empty because the picture is in the file.
		shadowOf(head).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		IntentForResult crop = shadowOf(head).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop is asked for a 150 px output.
		assertEquals(150, crop.intent.getIntExtra("outputX", 0));
		// The cropped picture comes back as a bitmap in the "data" extra; blue here, so it can be
		// told apart from the green camera file.
		shadowOf(head).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", square(150, 0xFF0000FF)));
		assertEquals(View.VISIBLE, visibility(head, R.id.handlepic));
		assertEquals(150, width((ImageView) head.findViewById(R.id.centerhead)));

		// a refused upload can be tried again
		AppConstants.PWD = "bad";
		// With the wrong password the upload fails with a toast, the progress bar hides and the
		// screen stays open, so a second tap can retry.
		head.findViewById(R.id.photosave).performClick();
		TestServer.waitFor("refused", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, visibility(head, R.id.InfoHeadPb));
		AppConstants.PWD = "pw";
		head.findViewById(R.id.photosave).performClick();
		TestServer.waitFor("uploaded", () -> head.isFinishing());
		String url = shadowOf(head).getResultIntent().getStringExtra("change");
		// The result's "change" value is the new face address, which the server has also stored on
		// the user.
		assertEquals(me.face, url);
		assertTrue(url.startsWith("http://" + TestServer.get().getAddress() + "/files/head/"));

		shadowOf(info).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(head).getResultIntent());
		final ImageView shownHead = (ImageView) info.findViewById(R.id.info_head);
		// InfoXiaohei downloads the new face after the result, so the test waits until the 150 px
		// picture replaces the default.
		TestServer.waitFor("new head shown", () -> width(shownHead) == 150);
		// The mask keeps only the high four bits of each channel, so JPEG rounding cannot fail the
		// check; opaque blue with no red or green is expected.
		assertEquals(0xF00000F0, shown(shownHead).getPixel(75, 75) & 0xF0F0F0F0);
	}

	@Test
	public void keptPictureIsReusedUntilForcedAndDeleted() throws Exception {
		start("pfk_me");
		StubServer s = TestServer.get();
		String base = "http://" + s.getAddress();
		User you = TestServer.user("pfk_you", "pw");
		// storeFile puts the bytes on the server and returns the address used as the face.
		you.face = s.storeFile(base, "head/pfk_you_1.jpg", jpeg(square(16, 0xFFFF0000)));
		final ImageView first = (ImageView) profile(you, "2").findViewById(R.id.info_head);
		TestServer.waitFor("head", () -> width(first) == 16);
		// The downloaded head is kept under appdir/head, named by Util.getImageName of the face
		// address.
		File kept = new File(AppConstants.appdir + "/head", Util.getInstance().getImageName(you.face));
		assertTrue(kept.exists());

		// The same address now serves a 32 px picture, yet the kept 16 px copy should still be
		// shown.
		s.storeFile(base, "head/pfk_you_1.jpg", jpeg(square(32, 0xFFFF0000)));
		final ImageView again = (ImageView) profile(you, "2").findViewById(R.id.info_head);
		// Waits until the 48 px default is replaced; the shown width then tells whether the kept
		// copy or a fresh download was used.
		TestServer.waitFor("head again", () -> width(again) != 48);
		assertEquals("kept copy reused", 16, width(again));

		// Passing true forces a download: it returns the 32 px picture and rewrites the kept file
		// too.
		Bitmap forced = new ImageDownloader().load(you.face, AppConstants.appdir + "/head", true);
		assertEquals(32, forced.getWidth());
		assertEquals(32, BitmapFactory.decodeFile(kept.getPath()).getWidth());

		// a new face drops the kept copy of the old one
		you.face = s.storeFile(base, "head/pfk_you_2.jpg", jpeg(square(8, 0xFFFF0000)));
		// The assertion follows directly, so the old kept copy is already gone once this screen
		// has been set up.
		profile(you, "2");
		assertFalse(kept.exists());
	}

	private static int rows(ListView list) {
		// -1 means no adapter yet; otherwise the footer ("load more") row is left out of the
		// count.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	@Test
	public void searchShowsTwentyAPageAndOpensAFoundUser() throws Exception {
		start("pfs_me");
		// 45 users give two full pages of 20 and a last page of 5.
		for (int i = 0; i < 45; i++) {
			TestServer.user(String.format("pfs_u%02d", i), "pw");
		}
		AddFriendSearch search = Robolectric.buildActivity(AddFriendSearch.class).setup().get();
		((EditText) search.findViewById(R.id.edt_s_key)).setText("pfs_u");
		// The search screen finishes and hands its query to AddFriendActivity.
		search.btn_search(null);
		assertTrue(search.isFinishing());
		Intent found = shadowOf(search).getNextStartedActivity();
		assertEquals(AddFriendActivity.class.getName(), found.getComponent().getClassName());

		AddFriendActivity results = Robolectric.buildActivity(AddFriendActivity.class, found).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.search_user_listview);
		TestServer.waitFor("first page", () -> rows(list) == 20);
		// The single footer shows that more pages remain.
		assertEquals(1, list.getFooterViewsCount());
		// the footer's row opens no user
		shadowOf(list).performItemClick(20);
		assertNull(shadowOf(results).getNextStartedActivity());
		// a page the server cannot be reached for ends its spinner
		View footer = list.getAdapter().getView(20, null, list);
		// Port 1 on the loopback address cannot be reached, so the next page load fails.
		AppConstants.SOCKET_IP = "127.0.0.1:1";
		footer.performClick();
		TestServer.waitFor("unreachable", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("无法连接服务器"));
		// After the failure the footer's spinner is INVISIBLE again and can be tapped once more.
		assertEquals(View.INVISIBLE, footer.findViewById(R.id.progressBar_get).getVisibility());
		// The following tap is expected to reach the server again after this call.
		TestServer.get();
		// a tap on the footer loads the next page, as the scroll does
		footer.performClick();
		TestServer.waitFor("second page", () -> rows(list) == 40);

		list.setSelection(list.getCount() - 1);
		TestServer.waitFor("scrolled", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		// The listener is called directly with the idle state once the last row is visible, as a
		// real scroll would end.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The last page holds only 5 rows, so the footer is removed and all 45 rows remain.
		TestServer.waitFor("end of the data", () -> list.getFooterViewsCount() == 0);
		assertEquals(45, rows(list));

		// Row 41 opens InfoXiaohei as a found user ("1") named pfs_u41.
		shadowOf(list).performItemClick(41);
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(InfoXiaohei.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("type"));
		assertEquals("pfs_u41", open.getStringExtra("user_name"));
	}

	@Test
	public void searchFiltersByKeywordSexAndAge() throws Exception {
		start("pff_me");
		// Each row is name, nick, sex, age in years; an empty age leaves the birthday empty.
		String[][] people = { { "pff_a", "", "女", "20" }, { "pff_b", "", "男", "20" }, { "pff_c", "", "女", "30" },
				{ "pff_d", "", "女", "" }, { "pfz_e", "pff_e", "女", "19" }, { "pfz_f", "f", "女", "19" } };
		for (String[] p : people) {
			User u = TestServer.user(p[0], "pw");
			u.nick = p[1];
			u.sex = p[2];
			// Going back one day more than the age makes the birthday already passed this year, so
			// the age works out to exactly that number, e.g. 20.
			u.birthday = p[3].equals("") ? "" : LocalDate.now().minusYears(Integer.parseInt(p[3])).minusDays(1).toString();
		}
		AddFriendSearch search = Robolectric.buildActivity(AddFriendSearch.class).setup().get();
		((EditText) search.findViewById(R.id.edt_s_key)).setText("pff_");
		((Spinner) search.findViewById(R.id.sp_select_sex)).setSelection(2);
		((Spinner) search.findViewById(R.id.sp_select_age)).setSelection(2);
		// Running the main looper lets the spinners' selection callbacks fire before the search
		// reads them.
		shadowOf(Looper.getMainLooper()).idle();
		search.btn_search(null);
		Intent found = shadowOf(search).getNextStartedActivity();
		assertEquals("女", found.getStringExtra("sex"));
		assertEquals("18", found.getStringExtra("s_age"));
		assertEquals("22", found.getStringExtra("e_age"));

		AddFriendActivity results = Robolectric.buildActivity(AddFriendActivity.class, found.putExtra("orderby", "age")).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.search_user_listview);
		TestServer.waitFor("results", () -> rows(list) >= 0);
		// Only pff_a (20) and pfz_e (19, matched by its nick) pass. pff_b is male, pff_c is 30,
		// pff_d has no birthday, and pfz_f matches neither by name nor by nick.
		assertEquals(2, rows(list));
		assertNotNull(shadowOf(list).findItemContainingText("pfz_e(昵称：pff_e)"));
		// With orderby "age", the 19-year-old comes before the 20-year-old.
		assertEquals(0, shadowOf(list).findIndexOfItemContainingText("pfz_e"));
		assertEquals(1, shadowOf(list).findIndexOfItemContainingText("pff_a"));
	}
}
