package com.jd.order.purchase.config.client.service;

import com.jd.order.purchase.config.configinfo.ConfigServiceAddressInfo;
import com.jd.order.purchase.config.domain.RequestParam;

/**
 * How the client talks to the config servers.
 */
public interface NetService {
	/** @return the config's XML, or null when no server has it or none answers */
	String getSerializeConfig(RequestParam requestParam);

	/**
	 * NetServiceImpl only logs when no server answers, so a status report can be lost.
	 */
	void sendStatusInfo(RequestParam requestParam);

	void setServerList(ConfigServiceAddressInfo serverList);
}
