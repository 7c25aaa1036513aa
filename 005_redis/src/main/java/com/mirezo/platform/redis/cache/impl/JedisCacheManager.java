/*
 * Implements CacheManager over a JedisPool, which it holds. Every command goes through execute,
 * which borrows one connection, runs a lambda on it and hands it back through try-with-resources.
 * A failed call disconnects that connection first. Write methods return the value passed in, not
 * the server's reply. The compound methods run their Redis commands on a single borrowed
 * connection.
 */
package com.mirezo.platform.redis.cache.impl;

import com.mirezo.platform.core.util.ConvertUtils;
import com.mirezo.platform.redis.cache.CacheManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * 基于 JedisPool 的 CacheManager 实现，每次操作从连接池借出连接并归还
 */
public class JedisCacheManager implements CacheManager {

	/**
	 * Closing the pool is left to its owner; RedisConfig closes it when the context shuts down.
	 * getJedisPool hands out this same pool.
	 */
	private final JedisPool jedisPool;

	public JedisCacheManager(JedisPool jedisPool) {
		this.jedisPool = jedisPool;
	}

	/**
	 * Only RuntimeExceptions lead to a disconnect. In both outcomes try-with-resources gives the
	 * connection back to the pool.
	 */
	private <R> R execute(Function<Jedis, R> action) {
		try (Jedis jedis = jedisPool.getResource()) {
			try {
				return action.apply(jedis);
			} catch (RuntimeException e) {
				// 失败的调用可能在连接上留下写了一半的命令，先断开再归还，下次使用时重新连接
				jedis.disconnect();
				throw e;
			}
		}
	}

	@Override
	public byte[] get(byte[] key) {
		return execute(jedis -> jedis.get(key));
	}

	@Override
	public byte[] set(byte[] key, byte[] value) {
		// Returns the argument, not Redis's status reply.
		execute(jedis -> jedis.set(key, value));
		return value;
	}

	@Override
	public byte[] set(byte[] key, byte[] value, int seconds) {
		execute(jedis -> jedis.setex(key, seconds, value));
		return value;
	}

	@Override
	public void del(byte[] key) {
		execute(jedis -> jedis.del(key));
	}

	@Override
	public void flushDB() {
		execute(Jedis::flushDB);
	}

	@Override
	public Set<byte[]> keys(String pattern) {
		// The pattern is encoded with the platform's default charset.
		return execute(jedis -> jedis.keys(pattern.getBytes()));
	}

	@Override
	public Long dbSize() {
		return execute(Jedis::dbSize);
	}

	@Override
	public void setValueExpireTime(byte[] key, int expireTime) {
		execute(jedis -> jedis.expire(key, expireTime));
	}

	@Override
	public Long getExpireTimeByKey(byte[] key) {
		// Redis returns -1 for a key with no expiry and -2 for a missing key.
		return execute(jedis -> jedis.ttl(key));
	}

	@Override
	public Long incr(byte[] key) {
		return execute(jedis -> jedis.incr(key));
	}

	@Override
	public Long incrExpireTime(byte[] key, int expire) {
		return incrExpireTimeBy(key, 1, expire);
	}

	@Override
	public Long incrBy(byte[] key, long num) {
		return execute(jedis -> jedis.incrBy(key, num));
	}

	@Override
	public Long incrExpireTimeBy(byte[] key, long num, int expire) {
		// The two commands are not atomic. expire resets the key's life on every call: incrBy 10
		// with expire 80 on a key holding 1 gives 11, with about 80 seconds left.
		return execute(jedis -> {
			Long count = jedis.incrBy(key, num);
			jedis.expire(key, expire);
			return count;
		});
	}

	@Override
	public Long getIncr(byte[] key) {
		byte[] value = get(key);
		// Parses the stored text as a decimal long; a missing key gives null, and text that is not
		// a number throws NumberFormatException.
		return value == null ? null : Long.valueOf(new String(value));
	}

	@Override
	public Long setnx(byte[] key, byte[] value) {
		// Returns 1 when the key was set and 0 when it already existed.
		return execute(jedis -> jedis.setnx(key, value));
	}

	@Override
	public byte[] getSet(byte[] key, byte[] value) {
		// Returns the old value, or null for a new key, which is still set.
		return execute(jedis -> jedis.getSet(key, value));
	}

	@Override
	public JedisPool getJedisPool() {
		return jedisPool;
	}

	@Override
	public Long rpush(byte[] key, byte[] value) {
		return execute(jedis -> jedis.rpush(key, value));
	}

	@Override
	public String lpop(String key) {
		return execute(jedis -> jedis.lpop(key));
	}

	@Override
	public Long llen(String key) {
		return execute(jedis -> jedis.llen(key));
	}

	@Override
	public <T> T blpop(String key, int waitSeconds, Class<T> clazz) {
		// 返回值为 [key, 元素]，超时无元素时为空
		List<String> popped = execute(jedis -> jedis.blpop(waitSeconds, key));
		// Null when the wait runs out with no element.
		if (popped == null || popped.size() < 2) {
			return null;
		}
		// The element is index 1 of the reply; ConvertUtils turns it into the requested class.
		return ConvertUtils.deserialize(popped.get(1), clazz);
	}

	@Override
	public Map<String, String> getMap(String key) {
		return execute(jedis -> jedis.hgetAll(key));
	}
}
