package com.mitetia.mobile.gsds.data.cache;

import com.mitetia.mobile.gsds.application.ContextHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * 数据处理缓存管理类
 */
public abstract class CacheManager<T extends Serializable> {

	private T cache = null;
	private String fileName = getFileName();

	/**
	 * 文件中读取数据
	 */
	private boolean loadFromAssets() {
		boolean flag = false;
		try {

			Gson gson = new GsonBuilder()
					.setLongSerializationPolicy(LongSerializationPolicy.STRING)
					.serializeNulls().create();

			JsonReader reader = new JsonReader(new InputStreamReader(
					ContextHolder.getInstance().get().getAssets()
							.open(fileName)));
			cache = gson.fromJson(reader, getDataType());
			if (cache != null) {
				flag = true;
			}
		} catch (Exception e) {
		}
		return flag;
	}

	public T get() {
		if (cache == null) {
			loadFromAssets();
		}
		return cache;
	}

	
	protected String getFileName() {
		return this.getClass().getSimpleName();
	}

	protected abstract Type getDataType();
}
