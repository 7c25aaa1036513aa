/*
 * Builds the Redis chain from tp.redis.* settings: a JedisPool, a JedisCacheManager over it, and a
 * CacheClientImpl over the manager. Each bean is skipped when the application already defines one
 * of its type, so any link can be replaced. Every setting has a default, which points the pool at
 * the local Redis port, database 0, with no password.
 */
package com.mirezo.platform.redis.config;

import com.mirezo.platform.redis.cache.CacheClient;
import com.mirezo.platform.redis.cache.CacheManager;
import com.mirezo.platform.redis.cache.impl.CacheClientImpl;
import com.mirezo.platform.redis.cache.impl.JedisCacheManager;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import redis.clients.jedis.JedisPool;

/**
 * Redis连接配置：tp.redis.host/port/password/database/timeout
 */
@Configuration
public class RedisConfig {

    @Value("${tp.redis.host:127.0.0.1}")
    private String host;

    @Value("${tp.redis.port:6379}")
    private int port;

    @Value("${tp.redis.password:}")
    private String password;

    @Value("${tp.redis.database:0}")
    private int database;

    /**
     * 连接及读取超时，毫秒
     */
    @Value("${tp.redis.timeout:2000}")
    private int timeout;

    /**
     * destroyMethod close shuts the pool's connections when the context closes.
     */
    @Bean(destroyMethod = "close")
    @ConditionalOnMissingBean
    public JedisPool jedisPool() {
        // timeout, in milliseconds, is passed once for both connect and read. An empty password
        // becomes null so that no AUTH is sent.
        return new JedisPool(new GenericObjectPoolConfig<>(), host, port, timeout,
                password.isEmpty() ? null : password, database);
    }

    @Bean
    @ConditionalOnMissingBean
    public CacheManager cacheManager(JedisPool jedisPool) {
        return new JedisCacheManager(jedisPool);
    }

    @Bean
    @ConditionalOnMissingBean
    public CacheClient cacheClient(CacheManager cacheManager) {
        CacheClient cacheClient = new CacheClientImpl();
        // The client has no manager until this setter runs.
        cacheClient.setCacheManager(cacheManager);
        return cacheClient;
    }
}
