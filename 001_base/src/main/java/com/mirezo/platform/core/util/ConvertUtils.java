/*
 * Static helpers that turn objects into UTF-8 text bytes and text back into objects through one
 * shared Jackson ObjectMapper; strings pass through unchanged in both directions and null stays
 * null.
 */
package com.mirezo.platform.core.util;

import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * @Description: 文本转换工具：字符串原样，其他对象转为 JSON 文本
 */
public class ConvertUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConvertUtils() {
    }

    /**
     * 对象转为文本字节（UTF-8）
     */
    public static byte[] serialize(Object obj) {
        if (obj == null) {
            return null;
        }
        // Strings are encoded directly so they are not wrapped in JSON quotes.
        if (obj instanceof String) {
            return ((String) obj).getBytes(StandardCharsets.UTF_8);
        }
        try {
            return MAPPER.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            // Jackson failures are rethrown unchecked, with the failing class named in the
            // message.
            throw new IllegalArgumentException("对象转JSON失败：" + obj.getClass().getName(), e);
        }
    }

    /**
     * 文本转为指定类型，字符串类型原样返回
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(String text, Class<T> clazz) {
        // A String target returns the text as is, without JSON parsing; for example, the text abc
        // with String.class gives abc rather than a parse error.
        if (text == null || String.class.equals(clazz)) {
            return (T) text;
        }
        try {
            return MAPPER.readValue(text, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("JSON转对象失败：" + clazz.getName(), e);
        }
    }
}
