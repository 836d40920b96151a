/*
 * Checks WechatInterface's SQL against H2 with the shipped schema. Each test starts with a fresh
 * database holding one inserted order, ORD-1.
 */
package com.dradeza.wechat.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dradeza.wechat.TestSupport;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;

public class WechatInterfaceTest {

	private Connection conn;
	private WechatInterface dao = new WechatInterface();

	@Before
	public void setUp() throws Exception {
		// Each test reopens the named in-memory database, and tearDown closes the only connection,
		// which drops it.
		conn = TestSupport.openDb("dao");
		PaymentWechat pay = TestSupport.order("ORD-1", 12.5, null);
		pay.setRequestTimestamp(new Date());
		dao.insertTransaction(conn, pay);
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private String column(String name) throws Exception {
		return TestSupport.column(conn, name, "ORD-1");
	}

	private ResponseWechat response(String code) {
		ResponseWechat res = new ResponseWechat();
		res.setOrderId("ORD-1");
		res.setErrorCode(code);
		res.setErrorDesc("desc");
		res.setQrCodeId("QR-9");
		res.setPayDate(new Date());
		return res;
	}

	@Test
	public void insertedOrderIsUnpaidWithTrimmedTrxType() {
		Map<Integer, Object> map = dao.getResponseMap(conn, "ORD-1");
		// A newly inserted order maps key 1 to "N" and key 2 to "SALE".
		assertEquals("N", map.get(1));
		assertEquals("SALE", map.get(2));
		// An order id with no row gives an empty map, not null.
		assertTrue(dao.getResponseMap(conn, "UNKNOWN").isEmpty());
	}

	@Test
	public void qrResponseIsStored() throws Exception {
		// One row updated; the QR id and the response code are stored on it.
		assertEquals(1, dao.updateQRByOrderNo(conn, response("SUCCESS")));
		assertEquals("QR-9", column("QR_CODE"));
		assertEquals("SUCCESS", column("RESPONSE_CODE"));
	}

	@Test
	public void onlyPaidMarksTheOrderValidAndOnce() throws Exception {
		// A status other than PAID still updates the row but leaves IS_VALID at N.
		assertEquals(1, dao.updateStatusByOrderNo(conn, response("UNPAID")));
		assertEquals("N", column("IS_VALID"));
		assertEquals(1, dao.updateStatusByOrderNo(conn, response("PAID")));
		assertEquals("Y", column("IS_VALID"));
		assertTrue(column("PAY_DATE") != null);
		// Once the row is Y, another PAID update matches no row and returns 0, so a repeated
		// notification does not set the pay date again.
		assertEquals(0, dao.updateStatusByOrderNo(conn, response("PAID")));
	}
}
