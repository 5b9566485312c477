/*
 * Holds a name and value pair as a Serializable object, readable through its two getters.
 */
package com.mitetia.mobile.gsds.data;

import java.io.Serializable;

/**
 * 列表选项：名称和值
 */
public class ListItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
