/*
 * Exposes the Spring-injected CacheClient through static methods by keeping the bean in a static
 * field once @PostConstruct has run.
 */
package com.mirezo.platform.redis.util;

import com.mirezo.platform.redis.cache.CacheClient;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RedisUtils {
 
    private static RedisUtils instance;

    @Autowired
    private CacheClient cacheClient;

    @PostConstruct
    public void init() {
        instance = this;
    }

    public static RedisUtils getInstance() {
        return instance;
    }

    // 通过静态方法访问 CacheClient
    public static CacheClient getCacheClient() {
        RedisUtils util = getInstance();
        // instance stays null until Spring builds and initializes this bean, so static calls made
        // earlier get IllegalStateException rather than NullPointerException.
        if (util == null || util.cacheClient == null) {
            throw new IllegalStateException("CacheClient has not been initialized properly. Make sure Spring context is loaded.");
        }
        return util.cacheClient;
    }

	// 封装一些常用接口
	public static Map<String, String> getMap(String key) {
		return getCacheClient().getMap(key);
	}

}
