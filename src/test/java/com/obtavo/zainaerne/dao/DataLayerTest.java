/*
 * Exercises the DAOs directly on the SQLite of a plain Application, without the app's start-up.
 * The tests cover the login row, the own location table with its queries and sync marks, the
 * message center, and the payment tables DBopenHelper creates fresh or on upgrade. Each test opens
 * its own DAO and reads back through it.
 */
package com.obtavo.zainaerne.dao;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obtavo.zainaerne.model.MyLocationData;
import com.obtavo.zainaerne.model.MyLoginData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The DAOs as the app uses them, on Robolectric's SQLite.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataLayerTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loginRowRoundTrip() {
		MyLoginDataDAO dao = new MyLoginDataDAO(context).open();
		// Insert, then update the same username: the row read back carries the updated values, the
		// user type and an expiry in seconds.
		dao.insertEntry("zhang", "enc1", "张三", "138", "a@b.c", 1000L, 1);
		dao.updateEntry("zhang", "enc2", "老张", "139", "z@b.c", 2000L, 1);
		dao.updateUserType("zhang", "VIP");
		dao.updateExpireTime("zhang", 1900000000);
		MyLoginData row = dao.getLoginInfo();
		assertEquals("zhang", row.getUsername());
		assertEquals("enc2", row.getPass());
		assertEquals("老张", row.getAlias());
		assertEquals("z@b.c", row.getEMail());
		assertEquals("VIP", row.getUserType());
		assertEquals(1900000000L, row.getExpireTime());
	}

	@Test
	public void ownLocationsRecordQueryAndSync() {
		long now = System.currentTimeMillis();
		LocationDataDAO dao = new LocationDataDAO(context).open();
		// The first two adds share coordinates and end as one row, so three adds leave two rows,
		// as the counts of 2 below expect.
		dao.add(new MyLocationData("zhang", 39900000, 116400000, "gps", now - 3000, 0, 0, "GMT+08:00", "google"));
		dao.add(new MyLocationData("zhang", 39900000, 116400000, "gps", now - 2000, 0, 0, "GMT+08:00", "google"));
		dao.add(new MyLocationData("zhang", 31200000, 121500000, "gps", now - 1000, 0, 0, "GMT+08:00", "google"));

		MyLocationData latest = dao.getLatestLoc("zhang", "zhang", null);
		assertEquals(31200000, latest.getLatitude());
		// getPrevious from now - 1000 finds the merged row, and getNext from now - 3000 finds the
		// later place.
		MyLocationData prev = dao.getPrevious("zhang", "zhang", now - 1000);
		assertEquals(39900000, prev.getLatitude());
		assertEquals(now - 2000, prev.getEndTime());// the same place grew its end time
		assertEquals(121500000, dao.getNext("zhang", "zhang", now - 3000).getLongitude());

		// The "today" range returns both rows oldest first, each with its values under fields.
		JSONObject today = JSON.parseObject(dao.getMultiLocation("zhang", "zhang", "today"));
		assertEquals("OK", today.getString("retcode"));
		assertEquals(2, today.getJSONArray("locdatas").size());
		assertEquals(39900000, today.getJSONArray("locdatas").getJSONObject(0).getJSONObject("fields").getIntValue("latitude"));
		// no time range: every own row, also on a DAO that has run no query yet
		assertEquals(2, JSON.parseObject(new LocationDataDAO(context).getMultiLocation(null, null, null)).getJSONArray("locdatas").size());

		// Each unsynced row is marked synced by its id, after which none remains unsynced.
		Cursor unsynced = dao.getUnSync(10);
		assertEquals(2, unsynced.getCount());
		while (unsynced.moveToNext()) {
			dao.upSync("zhang", 1, unsynced.getInt(unsynced.getColumnIndex("id")));
		}
		unsynced.close();
		assertEquals(0, dao.getUnSync(10).getCount());
	}

	@Test
	public void storedUnreadMessageComesBackAsNew() {
		MessageCenterDAO dao = new MessageCenterDAO(context).open();
		dao.addMessage(7, "li", "老李", "inviteuser", "zhang", "张三", "我是老李", 1, "温馨小家", 1000L, "", 0L, "");
		Cursor all = dao.getAllMsg();
		assertTrue(all.moveToFirst());
		// The row reads back with its new column at 1.
		assertEquals(1, all.getInt(all.getColumnIndex("new")));
		all.close();
		assertEquals(0, dao.getNewMsgCount());
	}

	@Test
	public void paymentTablesExistFreshAndAfterUpgradeFromVersion3() {
		assertPaymentTables(new DBopenHelper(context).getWritableDatabase());
		new DBopenHelper(context).close();

		// A database at version 3 holding only a t_login table is opened by DBopenHelper as an
		// older version. Both payment tables must exist afterwards.
		context.deleteDatabase("zainaer.data");
		SQLiteDatabase v3 = context.openOrCreateDatabase("zainaer.data", Context.MODE_PRIVATE, null);
		v3.execSQL("create table t_login(id integer primary key autoincrement, username text, pass text)");
		v3.setVersion(3);
		v3.close();
		assertPaymentTables(new DBopenHelper(context).getWritableDatabase());
	}

	private void assertPaymentTables(SQLiteDatabase db) {
		// Counts the matching names in sqlite_master; both tables must be present.
		Cursor c = db.rawQuery("select name from sqlite_master where type = 'table' and name in (?, ?)",
				new String[] { "t_gpayproduct", "t_gpayverifydata" });
		assertEquals(2, c.getCount());
		c.close();
	}
}
