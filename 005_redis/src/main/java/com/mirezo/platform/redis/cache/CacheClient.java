package com.mirezo.platform.redis.cache;

import java.util.Map;
import java.util.Set;

import redis.clients.jedis.JedisPool;

/**
 * Entry point for cache access by string key; values are arbitrary objects, and the implementation
 * turns keys and values into bytes before handing them to a CacheManager.
 */
public interface CacheClient {
	void set(String key, Object value);

	/**
	 * expire is passed through as the lifetime of the entry, in seconds.
	 */
	void set(String key, Object value, int expire);

	/**
	 * Returns null when the key has no cached value.
	 */
	Object get(String key);

	<T> T get(String key, Class<T> requiredType);

	/**
	 * Removes the key together with its value; later gets return null.
	 */
	void delete(String key);

	<T> T getFinal(CacheExecuterService<T> executer, String... key);

	/**
	 * 此方法会执行keys 命令该命令一般配合超时来使用，不能滥用
	 * 
	 * @param key 可以使用通配符 如：test:*
	 * @return 匹配的key集合
	 */
	public Set<String> getkeys(String key);

	/**
	 * 根据key获取过期时间
	 * 
	 * @param key
	 * @return
	 */
	Long getExpireTimeByKey(String key);

	/**
	 * 设置对应的key的自增数字,没有对应的key则生成，有则自增，底层执行为采用redis的incr()方法，
	 * <p>
	 * 特别注意，如果key不存在，第一次执行会在数据库里自增并保持为1，此时在正式业务需要判断 如果返回值为1则设置超时时间
	 * 
	 * @param key
	 */
	Long incr(String key);

	/**
	 * 设置数字的自增自减并设置过期时间
	 * 
	 * @param key
	 * @param expire 过期时间，单位：秒
	 */
	Long incrExpireTime(String key, int expire);

	/**
	 * 对key对应的值自增
	 * 
	 * @param key
	 * @param num 负值为自减
	 */
	Long incrBy(String key, long num);

	/**
	 * 自定义自增并设置超时，规则同incrBy
	 * 
	 * @param key
	 * @param num    自增的值，负值为自减，0为无操作
	 * @param expire 过期时间,同incrExpireTime
	 */
	Long incrExpireTimeBy(String key, long num, int expire);

	/**
	 * 获取数字的自增自减
	 * 
	 * @param key
	 */
	public Long getIncr(String key);

	/**
	 * 在key存在的时候不设置值 在不存在的时候设置值并返回1
	 * 
	 * @param key
	 * @param value
	 */
	public Long setnx(String key, Object value);

	/**
	 * 更新key对应的值，并返回key之前的值
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	public Object getSet(String key, Object value);

	/**
	 * 获取redis的JedisPool对象
	 * 
	 * @return
	 */
	public JedisPool getJedisPool();

	// -----------以下为list数组操作-----------
	/**
	 * 往队中添加元素
	 */
	Long rpush(String key, Object obj);

	/**
	 * 从列表头去除元素
	 */
	String lpop(String key);

	/**
	 * 获取队列长度
	 */
	Long llen(String key);

	/**
	 * 阻塞获取左侧list元素
	 */
	<T> T blpop(String key, int waitSeconds, Class<T> clazz);

	/**
	 * 允许外部设置，但是默认不能由用户主动注入进来，为框架的动作
	 */
	void setCacheManager(CacheManager cacheManager);
	
	// -----------Hash-----------

	public Map<String, String> getMap(String key);
}
