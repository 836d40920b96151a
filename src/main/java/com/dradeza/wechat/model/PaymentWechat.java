/*
 * Holds an order as a merchant fills it before handing it to WechatService, adding amount,
 * currency, shopper reference, timestamp and the notify and return URLs to the order id and
 * transaction type from CommonWechat. It has plain getters and setters with no checks.
 */
package com.dradeza.wechat.model;

import java.util.Date;

/**
 * The order that a caller hands to WechatService.
 */
public class PaymentWechat extends CommonWechat {

	private int shopperRefNo;
	private String currency;
	/**
	 * A double, so amounts are binary floating point; the tests use 12.5, which is held exactly.
	 */
	private double amount;
	/**
	 * TestSupport.order leaves this null; tests that call insertTransaction directly set it first.
	 */
	private Date requestTimestamp;
	private String notifyUrl;
	private String returnUrl;

	public int getShopperRefNo() {
		return shopperRefNo;
	}
	public void setShopperRefNo(int shopperRefNo) {
		this.shopperRefNo = shopperRefNo;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public Date getRequestTimestamp() {
		return requestTimestamp;
	}
	public void setRequestTimestamp(Date requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}
	public String getNotifyUrl() {
		return notifyUrl;
	}
	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}
	public String getReturnUrl() {
		return returnUrl;
	}
	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}
}
