package com.jd.order.purchase.config.domain;

/**
 * Base of every config object; a config class overrides initMySelf to prepare what it derives
 * from its fields.
 */
public class ConfigBase {
	/**
	 * After a load it holds the typeId the config was loaded under, as the client test checks.
	 */
	private int configId;

	/** Not part of the XML: set after each load so a refresh can parse the same class again. */
	@SuppressWarnings("rawtypes")
	private transient Class classInfo;

	/** Called after each load. */
	public void initMySelf() {
	}

	public int getConfigId() {
		return configId;
	}

	public void setConfigId(int configId) {
		this.configId = configId;
	}

	@SuppressWarnings("rawtypes")
	public Class getClassInfo() {
		return classInfo;
	}

	@SuppressWarnings("rawtypes")
	public void setClassInfo(Class classInfo) {
		this.classInfo = classInfo;
	}
}
