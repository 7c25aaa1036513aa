/*
 * Declares lookups that produce a value from the given parameter strings.
 */
package com.mirezo.platform.redis.cache;

/**
 * 数据库对象化接口
 * 
 */
public interface CacheExecuterService<T> {
	T getParamFromDb(String... param);

	T getInnerParamFromDb(String... param);
}
