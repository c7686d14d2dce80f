package com.jd.order.purchase.config.configinfo;

import com.jd.order.purchase.config.domain.ConfigBase;

import java.util.List;

/**
 * The config server list, itself a config (typeId 2026 by default): "host:port" addresses.
 */
public class ConfigServiceAddressInfo extends ConfigBase {
	private List<String> addressList;

	public List<String> getAddressList() {
		return addressList;
	}

	public void setAddressList(List<String> addressList) {
		this.addressList = addressList;
	}

	@Override
	public String toString() {
		// Gives "null" when no list was set; NetServiceImpl.setServerList treats a null list as no
		// servers.
		return String.valueOf(addressList);
	}
}
