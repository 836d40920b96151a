/*
 * JDBC access to the WECHAT_INTERFACE table, keyed by order ID, using a Connection that the caller
 * supplies and keeps ownership of. An order is inserted with IS_VALID set to N. updateQRByOrderNo
 * then stores the QR response, and updateStatusByOrderNo records the final result, setting
 * IS_VALID to Y when the code is PAID. Both updates match only rows still at N, so the insert must
 * come first, and once a row is Y it is frozen. getResponseMap reads the flag and transaction type
 * back. Each method closes its own statement.
 */
package com.dradeza.wechat.dao;

import com.dradeza.wechat.common.CommonConstants;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.apache.log4j.Logger;

public class WechatInterface {

	private Logger log = Logger.getLogger(WechatInterface.class);

	public void insertTransaction(Connection conn, PaymentWechat pay) throws SQLException {

		PreparedStatement sqlStatement = null;
		// The index is incremented once per parameter, so the order of the set calls must match
		// the column order in the SQL text.
		int index = 1;
		try {
			sqlStatement = conn.prepareStatement(
					"INSERT INTO WECHAT_INTERFACE(ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CURRENCY, CHARGE_AMT, IS_VALID, CREATE_DATETIME) "
							+ "VALUES (?,?,?,?,?,?,?)");

			sqlStatement.setString(index++, pay.getOrderId());
			sqlStatement.setString(index++, pay.getTrxType());
			sqlStatement.setInt(index++, pay.getShopperRefNo());
			sqlStatement.setString(index++, pay.getCurrency());
			sqlStatement.setDouble(index++, pay.getAmount());
			// New rows always start as N, which is the state both update methods require in their
			// WHERE clause.
			sqlStatement.setString(index++, CommonConstants.IS_VALID_N);
			// The request Date is converted through its epoch millis. A null request timestamp
			// throws NullPointerException before the insert runs.
			sqlStatement.setTimestamp(index++, new java.sql.Timestamp(pay.getRequestTimestamp().getTime()));

			log.info(sqlStatement.executeUpdate() + "  transaction record inserted. Order ID[" + pay.getOrderId() + "]");

		} catch (SQLException e) {

			// The exception is rethrown unchanged; the finally block still closes the statement
			// first.
			throw e;

		} finally {

			if (sqlStatement != null) {

				try {

					sqlStatement.close();

				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Unlike the insert, SQL errors are logged and swallowed here, so a return of 0 means either
	 * no unpaid row matched or the update failed.
	 */
	public int updateQRByOrderNo(Connection conn, ResponseWechat res) {

		PreparedStatement sqlStatement = null;
		int updatedRecords = 0;
		int index = 1;
		try {

			// MODIFY_DATETIME is set from the database clock, not from the response object.
			String updateString = " UPDATE WECHAT_INTERFACE " + "SET RESPONSE_CODE=?, " + "RESPONSE_MSG=?, " + "QR_CODE=?, "
					+ " MODIFY_DATETIME=CURRENT TIMESTAMP " + "WHERE ORDER_ID=? " + "AND IS_VALID = ?";

			sqlStatement = conn.prepareStatement(updateString);
			System.out.println(
					ReflectionToStringBuilder.toString(res, ToStringStyle.SHORT_PREFIX_STYLE));

			sqlStatement.setString(index++, res.getErrorCode());
			sqlStatement.setString(index++, res.getErrorDesc());
			sqlStatement.setString(index++, res.getQrCodeId());
			sqlStatement.setString(index++, res.getOrderId());
			// Only rows still at N match, so an order already marked Y keeps its stored QR data
			// and the method returns 0.
			sqlStatement.setString(index++, CommonConstants.IS_VALID_N);

			updatedRecords = sqlStatement.executeUpdate();
			System.out.println(updatedRecords + " record(s) Updated for QR's status");

		} catch (SQLException e) {

			log.error("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			log.error(e.getMessage(), e);

		} finally {

			if (sqlStatement != null) {

				try {

					sqlStatement.close();

				} catch (SQLException e) {

				}
			}
		}
		return updatedRecords;
	}

	/**
	 * Records the final payment result. Only rows still at N match, so once an order is set to Y,
	 * later calls update nothing and return 0. SQLExceptions propagate to the caller.
	 */
	public int updateStatusByOrderNo(Connection conn, ResponseWechat res) throws SQLException {

		PreparedStatement sqlStatement = null;
		int updatedRecords = 0;
		int index = 1;
		try {

			String updateString = " UPDATE WECHAT_INTERFACE " + "SET RESPONSE_CODE=?, " + "RESPONSE_MSG=?, "
					+ " IS_VALID=?, " + "PAY_DATE=?, " + "MODIFY_DATETIME=CURRENT TIMESTAMP " + "WHERE ORDER_ID=? "
					+ "AND IS_VALID = ?";

			sqlStatement = conn.prepareStatement(updateString);

			sqlStatement.setString(index++, res.getErrorCode());
			sqlStatement.setString(index++, res.getErrorDesc());
			// For example, errCode "paid" or "PAID" gives Y, and any other code gives N, which
			// leaves the row open to later updates. A null error code throws NullPointerException
			// here.
			sqlStatement.setString(index++,
					res.getErrorCode().equalsIgnoreCase(CommonConstants.STATUS_PAID) ? CommonConstants.IS_VALID_Y
							: CommonConstants.IS_VALID_N);
			// payDate must be non-null, or a NullPointerException is raised before the update
			// runs.
			sqlStatement.setTimestamp(index++, new java.sql.Timestamp(res.getPayDate().getTime()));
			sqlStatement.setString(index++, res.getOrderId());
			sqlStatement.setString(index++, CommonConstants.IS_VALID_N);

			updatedRecords = sqlStatement.executeUpdate();
			log.info(updatedRecords + "  transaction status updated. Order No[" + res.getOrderId() + "]");

		} catch (SQLException e) {

			log.error("Update STATUS fail for Order No[" + res.getOrderId() + "]");
			log.error(e.getMessage(), e);
			throw e;

		} finally {

			if (sqlStatement != null) {

				try {

					sqlStatement.close();

				} catch (SQLException e) {
				}
			}
		}
		return updatedRecords;
	}

	/**
	 * The result is empty when no row matches or the query fails. When several rows share the
	 * order ID, only the first row returned is used.
	 */
	public Map<Integer, Object> getResponseMap(Connection conn, String orderId) {

		Map<Integer, Object> responseMap = new HashMap<Integer, Object>();
		PreparedStatement sqlStatement = null;
		ResultSet rs = null;
		try {

			String queryString = "SELECT IS_VALID, TRX_TYPE FROM WECHAT_INTERFACE WHERE ORDER_ID=? ";

			sqlStatement = conn.prepareStatement(queryString);
			sqlStatement.setString(1, orderId);
			rs = sqlStatement.executeQuery();

			if (rs.next()) {

				responseMap.put(CommonConstants.RESPONSE_KEY_VALID, rs.getObject("IS_VALID"));
				// A null TRX_TYPE column throws NullPointerException here, which the SQLException
				// handler below does not catch.
				responseMap.put(CommonConstants.RESPONSE_KEY_TRX_TYPE, rs.getString("TRX_TYPE").trim());
			}

		} catch (SQLException e) {

			log.error(e.getMessage(), e);

		} finally {

			// Closing the statement also closes its result set, as JDBC specifies.
			if (sqlStatement != null) {

				try {

					sqlStatement.close();

				} catch (SQLException e) {
				}
			}
		}

		return responseMap;
	}
}
