/*
 * Lazily loads one JSON file from the app's assets into a typed object and keeps it in memory.
 * Subclasses supply the target type, and the file name defaults to the subclass's simple class
 * name.
 */
package com.mitetia.mobile.gsds.data.cache;

import com.mitetia.mobile.gsds.application.ContextHolder;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.google.gson.stream.JsonReader;

import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Type;

import org.apache.log4j.Logger;

/**
 * 数据处理缓存管理类
 */
public abstract class CacheManager<T extends Serializable> {

	public static final Logger log = Logger.getLogger(CacheManager.class);

	private T cache = null;
	/**
	 * This is evaluated while the base class is being constructed, before any subclass constructor
	 * runs, so an overriding getFileName() sees subclass fields still at their default values.
	 */
	private String fileName = getFileName();

	/**
	 * 文件中读取数据
	 */
	private boolean loadFromAssets() {
		boolean flag = false;
		JsonReader reader = null;
		try {

			Gson gson = new GsonBuilder()
					.setLongSerializationPolicy(LongSerializationPolicy.STRING)
					.serializeNulls().create();

			reader = new JsonReader(new InputStreamReader(
					ContextHolder.getInstance().get().getAssets()
							.open(fileName)));
			cache = gson.fromJson(reader, getDataType());
			if (cache != null) {
				flag = true;
			}
		} catch (Exception e) {
			log.error("读取缓存数据失败:" + fileName, e);
		} finally {
			try {
				// If opening the asset failed, reader is still null here, and the resulting
				// exception is swallowed by the empty catch.
				reader.close();
			} catch (Exception e) {
			}
		}
		return flag;
	}

	public T get() {
		// A failed load leaves cache null, so every later call tries the asset again.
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
