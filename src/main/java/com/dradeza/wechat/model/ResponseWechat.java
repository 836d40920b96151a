/*
 * Holds a payment response bound from JSON by Jackson: errCode and errMsg map to errorCode and
 * errorDesc, and unknown fields are ignored. The data access code stores errorCode and errorDesc
 * as the response columns. It also uses errorCode to decide the paid flag, and stores qrCodeId and
 * payDate against the order ID inherited from the parent type.
 */
package com.dradeza.wechat.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseWechat extends CommonWechat{

	/**
	 * Also carries the payment status; updateStatusByOrderNo compares it, ignoring case, with
	 * PAID.
	 */
	@JsonProperty("errCode")
	private String errorCode;
	
	@JsonProperty("errMsg")
	private String errorDesc;

	private boolean valid;
    
	/**
	 * Required by updateStatusByOrderNo, which reads its millis without a null check.
	 */
	private Date payDate;
    
	private String qrCodeId; 
    private String billQRCode;
    
	public String getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public String getErrorDesc() {
		return errorDesc;
	}
	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public Date getPayDate() {
		return payDate;
	}
	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}
	public String getQrCodeId() {
		return qrCodeId;
	}
	public void setQrCodeId(String qrCodeId) {
		this.qrCodeId = qrCodeId;
	}
	public String getBillQRCode() {
		return billQRCode;
	}
	public void setBillQRCode(String billQRCode) {
		this.billQRCode = billQRCode;
	}
}
