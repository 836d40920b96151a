package com.dradeza.wechat.model;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The fields shared by the order and the gateway's answer. The gateway names the order id billNo.
 */
public class CommonWechat {

	@JsonProperty("billNo")
	private String orderId;

	private String trxType;

	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public String getTrxType() {
		return trxType;
	}
	public void setTrxType(String trxType) {
		this.trxType = trxType;
	}
}
