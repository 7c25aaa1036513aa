/*
 * Runs CacheClient against a live Redis on the local port, through RedisAutoConfiguration. Each
 * test starts its own context and works only on keys under a per-instance prefix. Most tests
 * delete those keys with cleanUp. The tests cover values with and without a life, setnx and
 * getSet, read-through loading with getFinal, counters and their expiry, list push and pop
 * including a timed-out blocking pop, and hash reads through both the client and RedisUtils.
 */
package com.mirezo.platform.redis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mirezo.platform.redis.cache.CacheClient;
import com.mirezo.platform.redis.cache.CacheExecuterService;
import com.mirezo.platform.redis.config.RedisAutoConfiguration;
import com.mirezo.platform.redis.util.RedisUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import redis.clients.jedis.Jedis;

/**
 * CacheClient values, counters, queues and hash reads against Redis on 127.0.0.1:6379, through RedisAutoConfiguration.
 */
class CacheClientTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class))
            .withPropertyValues("tp.redis.host=127.0.0.1", "tp.redis.port=6379");

    /**
     * nanoTime keeps keys from separate runs apart, and cleanUp deletes only keys matching this
     * prefix.
     */
    private final String prefix = "cctest:" + System.nanoTime() + ":";

    @Test
    void valuesWithAndWithoutLife() {
        runner.run(ctx -> {
            CacheClient cache = ctx.getBean(CacheClient.class);
            cache.set(prefix + "a", new ArrayList<>(Collections.singletonList("x")));
            // A life of 100 seconds; the TTL is checked within 90 to 100 to allow for time spent
            // in between.
            cache.set(prefix + "b", 42, 100);
            assertThat(cache.get(prefix + "a")).isEqualTo(Collections.singletonList("x"));
            Integer b = cache.get(prefix + "b", Integer.class);
            assertThat(b).isEqualTo(42);
            assertThat(cache.getExpireTimeByKey(prefix + "b")).isBetween(90L, 100L);
            // Key a was set without a life, so Redis reports -1.
            assertThat(cache.getExpireTimeByKey(prefix + "a")).isEqualTo(-1L);
            assertThat(cache.getkeys(prefix + "*")).containsExactlyInAnyOrder(prefix + "a", prefix + "b");

            // setnx on an existing key returns 0 and leaves its value alone.
            assertThat(cache.setnx(prefix + "a", "other")).isEqualTo(0L);
            assertThat(cache.setnx(prefix + "c", "first")).isEqualTo(1L);
            assertThat(cache.getSet(prefix + "c", "second")).isEqualTo("first");
            // getSet on a missing key returns null but still stores "new".
            assertThat(cache.getSet(prefix + "d", "new")).isNull();
            assertThat(cache.get(prefix + "c")).isEqualTo("second");
            // Storing null throws, and the next read still returns "second", so a failed call
            // leaves later calls through the pool working.
            assertThatThrownBy(() -> cache.set(prefix + "e", null)).isInstanceOf(RuntimeException.class);
            assertThat(cache.get(prefix + "c")).isEqualTo("second");

            cache.delete(prefix + "a");
            assertThat(cache.get(prefix + "a")).isNull();
            cleanUp(cache);
        });
    }

    @Test
    void getFinalLoadsOnceThenServesFromCache() {
        runner.run(ctx -> {
            CacheClient cache = ctx.getBean(CacheClient.class);
            AtomicInteger calls = new AtomicInteger();
            // Counts loads, so the test can tell a cache hit from a second load.
            CacheExecuterService<String> loader = new CacheExecuterService<String>() {
                @Override
                public String getParamFromDb(String... param) {
                    calls.incrementAndGet();
                    return String.join("|", param);
                }

                @Override
                public String getInnerParamFromDb(String... param) {
                    return null;
                }
            };
            // The first call loads and caches; the identical second call must be served from
            // Redis, which the count of 1 confirms.
            assertThat(cache.getFinal(loader, prefix + "user", "42")).isEqualTo(prefix + "user|42");
            assertThat(cache.getFinal(loader, prefix + "user", "42")).isEqualTo(prefix + "user|42");
            assertThat(calls).hasValue(1);
            // The cached key is the two parameters joined by an underscore: prefix + "user" + "_"
            // + "42".
            assertThat(cache.get(prefix + "user_42")).isEqualTo(prefix + "user|42");
            cleanUp(cache);
        });
    }

    @Test
    void counters() {
        runner.run(ctx -> {
            CacheClient cache = ctx.getBean(CacheClient.class);
            assertThat(cache.getIncr(prefix + "n")).isNull();
            assertThat(cache.incr(prefix + "n")).isEqualTo(1L);
            assertThat(cache.incrBy(prefix + "n", 5)).isEqualTo(6L);
            // A negative step decrements: 6 - 2 = 4.
            assertThat(cache.incrBy(prefix + "n", -2)).isEqualTo(4L);
            assertThat(cache.getIncr(prefix + "n")).isEqualTo(4L);
            // incr and incrBy set no life.
            assertThat(cache.getExpireTimeByKey(prefix + "n")).isEqualTo(-1L);

            // New key m: 0 + 1 = 1 with 50 seconds; then 1 + 10 = 11 with the life reset to 80,
            // hence the 70 to 80 range.
            assertThat(cache.incrExpireTime(prefix + "m", 50)).isEqualTo(1L);
            assertThat(cache.incrExpireTimeBy(prefix + "m", 10, 80)).isEqualTo(11L);
            assertThat(cache.getExpireTimeByKey(prefix + "m")).isBetween(70L, 80L);
            cleanUp(cache);
        });
    }

    @Test
    void queues() {
        runner.run(ctx -> {
            CacheClient cache = ctx.getBean(CacheClient.class);
            Map<String, Object> order = new HashMap<>();
            order.put("id", 7);
            order.put("name", "pen");
            // rpush returns the list length after the push.
            assertThat(cache.rpush(prefix + "q", "plain")).isEqualTo(1L);
            assertThat(cache.rpush(prefix + "q", order)).isEqualTo(2L);
            assertThat(cache.llen(prefix + "q")).isEqualTo(2L);
            assertThat(cache.lpop(prefix + "q")).isEqualTo("plain");
            @SuppressWarnings("unchecked")
            Map<String, Object> popped = cache.blpop(prefix + "q", 1, Map.class);
            assertThat(popped).isEqualTo(order);

            // The list is now empty, so blpop waits its full second and returns null. The 900 ms
            // floor allows for clock granularity.
            long start = System.currentTimeMillis();
            assertThat(cache.blpop(prefix + "q", 1, String.class)).isNull();
            assertThat(System.currentTimeMillis() - start).isGreaterThanOrEqualTo(900L);
            // Redis removes a list once it is empty, so this test leaves no key behind.
            assertThat(cache.llen(prefix + "q")).isZero();
        });
    }

    @Test
    void hashRead() {
        runner.run(ctx -> {
            CacheClient cache = ctx.getBean(CacheClient.class);
            // The hash is written straight through the pool, and try-with-resources returns the
            // connection.
            try (Jedis jedis = cache.getJedisPool().getResource()) {
                jedis.hset(prefix + "h", "f1", "v1");
                jedis.hset(prefix + "h", "f2", "v2");
            }
            Map<String, String> expected = new HashMap<>();
            expected.put("f1", "v1");
            expected.put("f2", "v2");
            assertThat(cache.getMap(prefix + "h")).isEqualTo(expected);
            assertThat(RedisUtils.getMap(prefix + "h")).isEqualTo(expected);
            cleanUp(cache);
        });
    }

    private void cleanUp(CacheClient cache) {
        // The matching keys are copied into a list first, and each one is then deleted through the
        // client.
        List<String> keys = new ArrayList<>(cache.getkeys(prefix + "*"));
        keys.forEach(cache::delete);
    }
}
