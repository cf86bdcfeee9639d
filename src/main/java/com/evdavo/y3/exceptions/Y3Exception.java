/*
 * Checked exception holding one of the Y3ErrorCode values and a message; getMessage() reads
 * "code:message", so new Y3Exception(-502) reports "-502:" with an empty message.
 */
package com.evdavo.y3.exceptions;

public class Y3Exception extends Exception {
	private int errCode = 0;
	private String errMsg = "";

	public Y3Exception(int errCode) {
		this(errCode, "");
	}
	public Y3Exception(int errCode, String errMsg) {
		super(errCode + ":" + errMsg);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public Y3Exception(int errCode, String errMsg, Throwable cause) {
		super(errCode + ":" + errMsg, cause);
		this.errCode = errCode;
		this.errMsg = errMsg;
	}

	public int getErrCode() {
		return errCode;
	}
	public String getErrMsg() {
		return errMsg;
	}

}
