package com.mirezo.platform.redis.cache;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPool;

/**
 * CacheManager is interface which stipulates the interface of operate cache
 * item. CacheManager allows the get,set,delete the object which associate with
 * the key in cacheItem.
 * 
 */
public interface CacheManager {

	/**
	 * Returns the object associated with the specified key,when the key not
	 * record in the cache,will return null.
	 * 
	 * @param key
	 * @return
	 */

	public byte[] get(final byte[] key);

	/**
	 * Set a pair of key value.it will overload the value
	 * when there is one key already existed in the cache.
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public byte[] set(final byte[] key, byte[] value);

	/**
	 * When give the second parament ,the value object will keep alive with
	 * seconds settled.
	 * 
	 */
	public byte[] set(final byte[] key, byte[] value, int seconds);

	/**
	 * Delete the key and value record in cache server,after operating ,it will
	 * not record the item in cache server
	 * 
	 * @param key
	 */
	public void del(final byte[] key);

	/**
	 * Clear all the key in cache server
	 * 
	 */
	public void flushDB();

	/**
	 * Takes a pattern that may contain wildcards; each matching key comes back as raw bytes.
	 */
	public Set<byte[]> keys(String pattern);

	public Long dbSize();

	/**
	 * expireTime is the lifetime in seconds, the same unit as the seconds argument of set.
	 */
	public void setValueExpireTime(byte[] key, int expireTime);

	Long getExpireTimeByKey(byte[] key);

	Long incr(byte[] key);

	Long incrExpireTime(byte[] key, int expire);

	Long incrBy(byte[] key, long num);

	Long incrExpireTimeBy(byte[] key, long num, int expire);

	Long getIncr(byte[] key);

	/**
	 * Returns 1 only when the key was absent and has now been written.
	 */
	public Long setnx(byte[] key, byte[] value);

	/**
	 * Returns the value held before the write, or null when there was none.
	 */
	public byte[] getSet(byte[] key, byte[] value);

	public JedisPool getJedisPool();

	/**
	 * Appends to the tail of the list stored under the key.
	 */
	Long rpush(byte[] key, byte[] value);

	/**
	 * Unlike the other methods, list pop and length take String keys rather than byte arrays.
	 */
	String lpop(String key);

	Long llen(String key);

	<T> T blpop(String key, int waitSeconds, Class<T> clazz);

	public Map<String, String> getMap(String key);
}
