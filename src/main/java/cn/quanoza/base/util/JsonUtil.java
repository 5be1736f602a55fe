/*
 * Converts between JSON text and objects through one shared Jackson ObjectMapper, wrapping checked
 * IOExceptions from parsing or writing in unchecked IllegalArgumentExceptions.
 */
package cn.quanoza.base.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON 与对象互相转换（Jackson）
 */
public class JsonUtil {
	private static final ObjectMapper mapper = new ObjectMapper();

	public static <T> T load(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			// The message includes the whole input text.
			throw new IllegalArgumentException("JSON 解析出错：" + json, e);
		}
	}

	public static String dump(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (IOException e) {
			throw new IllegalArgumentException("JSON 序列化出错", e);
		}
	}
}
