/*
 * Adapts string keys and arbitrary objects to the byte-array CacheManager. Keys become bytes
 * through String.getBytes, and values are encoded with SerializationUtils.serializeSlightly and
 * decoded with deserializeSlightly on the way back. Every operation delegates to the one
 * CacheManager field, so setCacheManager must run before any other call. getFinal adds a
 * read-through path: it joins the key parts, checks the cache, and on a miss asks the
 * CacheExecuterService and stores what it returns.
 */
package com.mirezo.platform.redis.cache.impl;

import com.mirezo.platform.core.util.ConvertUtils;
import com.mirezo.platform.core.util.SerializationUtils;
import com.mirezo.platform.redis.cache.CacheClient;
import com.mirezo.platform.redis.cache.CacheExecuterService;
import com.mirezo.platform.redis.cache.CacheManager;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.JedisPool;

/**
 * 缓存客户端实现，value可以是任意对象，实际的缓存操作委托给CacheManager执行。
 *
 */

public class CacheClientImpl implements CacheClient {

	private final static Logger log = LoggerFactory.getLogger(CacheClientImpl.class);

	/**
	 * Null until setCacheManager runs, so any earlier call fails with NullPointerException.
	 */
	private CacheManager cacheManager;

	public CacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	@Override
	public void set(String key, Object value) {
		// getBytes uses the platform default charset, so writers and readers of the same key must
		// share that charset.
		cacheManager.set(key.getBytes(), SerializationUtils.serializeSlightly(value));
	}

	@Override
	public void set(String key, Object value, int expire) {
		// expire goes through unchanged as seconds, the unit CacheManager uses for set.
		cacheManager.set(key.getBytes(), SerializationUtils.serializeSlightly(value), expire);
	}

	@Override
	public Object get(String key) {
		byte[] value = cacheManager.get(key.getBytes());
		if (value == null) {
			return null;
		}
		return SerializationUtils.deserializeSlightly(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key, Class<T> requiredType) {
		byte[] value = cacheManager.get(key.getBytes());
		if (value == null) {
			return null;
		}
		// The cast is unchecked and requiredType is never consulted, so a type mismatch only shows
		// up as ClassCastException where the caller uses the result.
		return (T) SerializationUtils.deserializeSlightly(value);
	}

	@Override
	public void delete(String key) {
		cacheManager.del(key.getBytes());
	}

	@Override
	public <T> T getFinal(CacheExecuterService<T> executer, String... key) {
		// ------检查缓存里是否有key-------这个方法会识别传进来的参数自动拼接成key
		String finalKey = getFinalKey(key);
		log.debug("finalKey=" + finalKey);
		byte[] value = cacheManager.get(finalKey.getBytes());
		// An empty byte array counts as a miss here, while the get methods treat only null as
		// absent.
		if (value == null || value.length == 0) {
			log.debug("数据在缓存中不存在！执行本地数据查询器查询数据");
			// The executer receives the original parts, not the joined key.
			Object obj = executer.getParamFromDb(key);
			// Null or an empty String is not cached, so the next call queries the executer again.
			if (obj == null || "".equals(obj)) {
				log.debug("数据在数据库中不存在！");
				return null;
			}
			log.debug("value=" + obj);
			set(finalKey, obj);
			// The value was stored through set without an expiry, so it stays until it is deleted
			// or overwritten.
			return (T) obj;
		} else {
			Object finalValue = SerializationUtils.deserializeSlightly(value);
			log.debug("value=" + finalValue);
			return (T) finalValue;
		}
	}

	/**
	 * Joins the parts with "_" and drops the trailing separator: ("user", "42") builds "user_42_"
	 * and returns "user_42". With no parts the length is 0, so setLength(-1) throws.
	 */
	private String getFinalKey(String... key) {
		StringBuffer fkey = new StringBuffer();
		for (String s : key) {
			fkey.append(s);
			fkey.append("_");
		}
		fkey.setLength(fkey.length() - 1);
		return fkey.toString();
	}

	@Override
	public Set<String> getkeys(String pattern) {
		Set<String> keys = new HashSet<String>();
		Set<byte[]> keybs = cacheManager.keys(pattern);
		for (byte[] bs : keybs) {
			// new String uses the default charset, mirroring getBytes on the write side.
			keys.add(new String(bs));
		}
		return keys;
	}

	@Override
	public Long getExpireTimeByKey(String key) {
		return cacheManager.getExpireTimeByKey(key.getBytes());
	}

	@Override
	public Long incr(String key) {
		return cacheManager.incr(key.getBytes());
	}

	@Override
	public Long incrExpireTime(String key, int expire) {
		return cacheManager.incrExpireTime(key.getBytes(), expire);
	}

	@Override
	public Long incrBy(String key, long num) {
		return cacheManager.incrBy(key.getBytes(), num);
	}

	@Override
	public Long incrExpireTimeBy(String key, long num, int expire) {
		return cacheManager.incrExpireTimeBy(key.getBytes(), num, expire);
	}

	@Override
	public Long getIncr(String key) {
		return cacheManager.getIncr(key.getBytes());
	}

	@Override
	public Long rpush(String key, Object obj) {
		// Uses ConvertUtils.serialize instead of serializeSlightly, so list items are encoded
		// differently from values stored with set.
		return cacheManager.rpush(key.getBytes(), ConvertUtils.serialize(obj));
	}

	@Override
	public String lpop(String key) {
		return cacheManager.lpop(key);
	}

	@Override
	public Long llen(String key) {
		return cacheManager.llen(key);
	}

	@Override
	public Long setnx(String key, Object value) {
		return cacheManager.setnx(key.getBytes(), SerializationUtils.serializeSlightly(value));
	}

	@Override
	public Object getSet(String key, Object value) {
		byte[] bytes = cacheManager.getSet(key.getBytes(), SerializationUtils.serializeSlightly(value));
		// A missing previous value returns null without attempting to deserialize.
		return bytes == null ? null : SerializationUtils.deserializeSlightly(bytes);
	}

	@Override
	public JedisPool getJedisPool() {
		return cacheManager.getJedisPool();
	}

	@Override
	public <T> T blpop(String key, int waitSeconds, Class<T> clazz) {
		return cacheManager.blpop(key, waitSeconds, clazz);
	}

	@Override
	public Map<String, String> getMap(String key) {
		return cacheManager.getMap(key);
	}

}
