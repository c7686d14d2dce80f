package com.jd.order.purchase.config.domain;

/**
 * What the client sends to the config server: the typeId asked for, and for a status report
 * the client's ip, the config's md5 and the load status.
 */
public class RequestParam {
	/**
	 * The no-arg constructor leaves typeId 0 and the strings null; a null string appears as "null"
	 * in queries and in toString.
	 */
	private int typeId;
	private String ip;
	private String md5;
	private String status;

	public RequestParam() {
	}

	public RequestParam(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "typeId|" + typeId + "|ip|" + ip + "|md5|" + md5 + "|status|"
				+ status + "|";
	}
}
