/*
 * Adjusts the two Jackson mappers that Vert.x keeps for JSON, once at class load. It also offers
 * helpers that encode objects through JsonObject and decode text into beans, lists or maps.
 * Because those mappers are shared, the settings reach all other code in the process that uses
 * them.
 */
package com.renvelor.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {
	
	private static final Logger LOG = LoggerFactory.getLogger(JsonUtils.class);
	
	private JsonUtils() {
	}

	/** 过滤对象属性 */
	private static SimpleFilterProvider filterProvider = new SimpleFilterProvider();

	static {
		// The filter provider field is declared above this block, so it is already assigned here.
		// The block makes both mappers omit null and empty values (a bean with name "" and an
		// empty list encodes as {}) and ignore unknown properties when reading.
		getInstance().setFilterProvider(filterProvider);
		getPrettyInstance().setFilterProvider(filterProvider);
		getInstance().setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		getPrettyInstance().setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		getInstance().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		getPrettyInstance().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	/**
	 * Has no body, but calling it still triggers class initialization, which runs the static block
	 * above.
	 */
	public static void init() {
	}

	public static ObjectMapper getInstance() {
		return Json.mapper;
	}

	public static ObjectMapper getPrettyInstance() {
		return Json.prettyMapper;
	}
	
	public static String toJsonString(Object obj) {
		return JsonObject.mapFrom(obj).encode();
	}
	
	public static String toPrettyJsonString(Object obj) {
		return JsonObject.mapFrom(obj).encodePrettily();
	}
	/**
	 * 返回bean对象
	 * */
	public static <T> T toJavaBean(String content, Class<T> valueType) {
		// Returns null when the text cannot be parsed, and the error is only logged, so callers
		// must check for null; the list and map variants below behave the same way.
		T bean = null;
		try {
			bean = getInstance().readValue(content, valueType);
		} catch (IOException e) {
	        LOG.error(e.toString(), e);
		}

		return bean;
	}
	/**
	 * 返回bean对象列表
	 * */
	public static <T> List<T> toJavaBeanList(String content, TypeReference<List<T>> typeReference) {
		List<T> bean = null;
		try {
			bean = getInstance().readValue(content, typeReference);
		} catch (IOException e) {
	        LOG.error(e.toString(), e);
		}

		return bean;
	}
	/**
	 * 直接返回map
	 * */
	public static Map toJavaBeanMap(String content, TypeReference<Map> typeReference) {
		Map bean = null;
		try {
			bean = getInstance().readValue(content, typeReference);
		} catch (IOException e) {
	        LOG.error(e.toString(), e);
		}

		return bean;
	}


}
