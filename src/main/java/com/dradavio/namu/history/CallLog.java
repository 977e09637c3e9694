/*
 * Holds one stored call history record, its id, call type code, phone number and date text, as
 * plain mutable fields filled and read through getters and setters.
 */
package com.dradavio.namu.history;

public class CallLog {
	private int id;
	private String callType;
	private String phone;
	private String date;
	
	public int getId() {
		return id;
	}
	
	public void setId(int value) {
		id = value;
	}
	
	public String getCallType() {
		return callType;
	}
	
	public void setCallType(String value) {
		callType = value;
	}
	
	public String getPhone() {
		return phone;
	}
	
	public void setPhone(String value) {
		phone = value;
	}
	
	public String getDate() {
		return date;
	}
	
	public void setDate(String value) {
		date = value;
	}
}
