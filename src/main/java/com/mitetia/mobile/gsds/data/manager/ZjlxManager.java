/*
 * Holds one shared list of ListItem entries, loaded when the class is set up, plus a map from each
 * item's value to the item. The inherited get() supplies the list, using the file name and Gson
 * type that this class returns.
 */
package com.mitetia.mobile.gsds.data.manager;

import com.mitetia.mobile.gsds.data.ListItem;
import com.mitetia.mobile.gsds.data.cache.CacheManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 证件类型管理类
 */
public class ZjlxManager extends CacheManager<ArrayList<ListItem>> {
	private static final ZjlxManager instance = new ZjlxManager();
	private List<ListItem> datas = new ArrayList<ListItem>();
	private Map<String, ListItem> dataMap = new HashMap<String, ListItem>();

	/**
	 * Instance fields are already initialised by this point, so load() can fill dataMap.
	 */
	private ZjlxManager() {
		load();
	}

	public static ZjlxManager getInstance() {
		return instance;
	}

	public void load() {
		datas = this.get();
		if (datas != null) {
			// If two items share a value, the later one replaces the earlier one in dataMap.
			for (ListItem item : datas) {
				dataMap.put(item.getValue(), item);
			}
		}
	}

	public List<ListItem> getDatas() {
		return datas;
	}

	public Map<String, ListItem> getDataMap() {
		return dataMap;
	}

	@Override
	protected Type getDataType() {
		return new TypeToken<ArrayList<ListItem>>() {
		}.getType();
	}

	@Override
	protected String getFileName() {
		return "data/zjlx.json";
	}

}
