/*
 * Contract for getting a typed config object by id, plus load health text.
 */
package com.jd.order.purchase.config.client.xmlext.service;

import com.jd.order.purchase.config.domain.ConfigBase;

public interface XmlConfigService {
	<T extends ConfigBase> T getConfigByTypeId(int typeId,Class<T> objClass);
	String healthInfo();
}
