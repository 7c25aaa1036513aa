/*
 * Imports RedisConfig and RedisUtils only when Jedis is on the classpath and tp.redis.enable is
 * "true" or absent. Any other value for that property switches off the whole Redis setup.
 */
package com.mirezo.platform.redis.config;

import com.mirezo.platform.redis.util.RedisUtils;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import redis.clients.jedis.Jedis;

@Configuration
@ConditionalOnClass(value = { Jedis.class })
@ConditionalOnProperty(prefix = "tp.redis", name = "enable", havingValue = "true", matchIfMissing = true)
@Import({ RedisConfig.class, RedisUtils.class })
public class RedisAutoConfiguration {

}
