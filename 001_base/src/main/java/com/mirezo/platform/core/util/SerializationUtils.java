/*
 * Java built-in serialization of objects to bytes and back; null maps to null in both directions,
 * and any failure is rethrown as an unchecked IllegalArgumentException.
 */
package com.mirezo.platform.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * @Description: Java 序列化工具，缓存中的对象以此存取
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    /**
     * 将对象序列化为字节，null 返回 null
     */
    public static byte[] serializeSlightly(Object object) {
        // The object and everything it references must be Serializable, otherwise writeObject
        // throws and the call fails with IllegalArgumentException.
        if (object == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray runs, so all buffered object data has been
        // flushed into the byte array.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new IllegalArgumentException("序列化失败：" + object.getClass().getName(), e);
        }
        return bytes.toByteArray();
    }

    /**
     * 将字节反序列化为对象，null 或空字节返回 null
     */
    public static Object deserializeSlightly(byte[] bytes) {
        // An empty array is treated like null because it holds no stream header that could be
        // read.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("反序列化失败", e);
        }
    }
}
