package com.jd.order.purchase.config.client.service.impl;

/**
 * The client's log category: XmlConfigServiceImpl logs under this class's name.
 */
public class ConfigServiceImpl {
}
