/*
 * Checks that MsgInfoDao keeps one message table for each pair of users, named from the current
 * user in AppConstants.USERID. The test also checks that insert, queryAll, getTableRecord,
 * queryMsg, update and isInsert all reach that same table whichever side is passed first.
 */
package com.welvelix.client.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvelix.client.entity.Msg;
import com.welvelix.client.util.AppConstants;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MsgInfoDaoTest {

	@Test
	public void onePairSharesOneTableWhateverTheOrder() {
		AppConstants.USERID = "bob";
		MsgInfoDao dao = new MsgInfoDao(RuntimeEnvironment.getApplication());
		// The part from @ on is dropped, and the name joins the current user, OUT and the other
		// side: with USERID bob and alice as the other side, the result is bobOUT_alice.
		assertEquals("bobOUT_alice", dao.updateTabble("alice@h", "bob@h"));
		assertEquals(dao.updateTabble("alice", "bob"), dao.updateTabble("bob", "alice"));

		dao.insert(new Msg("bob", "hi", "TXT sendtm1", "2024-01-01 10:00:00", "OUT"), "alice", "bob");
		dao.insert(new Msg("alice", "hello", "TXT", "2024-01-01 10:01:00", "IN"), "bob", "alice");
		List<Msg> all = dao.queryAll("alice", "bob");
		assertEquals(2, all.size());
		assertEquals("hello", all.get(1).getMsg());

		// the recent list names the other side and shows the last message
		List<Msg> recent = dao.getTableRecord("bob");
		assertEquals(1, recent.size());
		assertEquals("alice", recent.get(0).getFroms());
		assertEquals("hello", recent.get(0).getMsg());

		Msg found = dao.queryMsg("type", "TXT sendtm1", "alice", "bob");
		found.setFroms(found.getFroms() + "_OVER");
		// update finds the row by the same column and value that queryMsg used, so the first row's
		// froms changes from OUT to OUT_OVER.
		dao.update(found, "type", "TXT sendtm1", "alice", "bob");
		assertEquals("OUT_OVER", dao.queryAll("alice", "bob").get(0).getFroms());
		// isInsert gives false for a row that is already in the table.
		assertFalse(dao.isInsert(dao.queryAll("alice", "bob").get(0), "alice", "bob"));
	}
}
