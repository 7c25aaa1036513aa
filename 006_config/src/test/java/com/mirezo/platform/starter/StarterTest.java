/*
 * Starts a full Spring Boot application with the starter on its class path, once per setting
 * combination, and checks which module beans exist. With defaults, the Redis, DB, MQ and file
 * modules load, but OnsConfig and OssFileUtils do not. Each tp.*.enable switch then turns one
 * module off, or turns ONS or OSS on, without affecting the others checked. Every run points the
 * datasource at a local MariaDB.
 */
package com.mirezo.platform.starter;

import static org.assertj.core.api.Assertions.assertThat;

import com.mirezo.platform.core.util.SpringBeanUtils;
import com.mirezo.platform.db.aop.DaoPageAspect;
import com.mirezo.platform.db.config.DbAutoConfiguration;
import com.mirezo.platform.file.config.FileStorageAutoConfiguration;
import com.mirezo.platform.file.util.OssFileUtils;
import com.mirezo.platform.mq.config.MqAutoConfiguration;
import com.mirezo.platform.mq.config.OnsConfig;
import com.mirezo.platform.redis.cache.CacheClient;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * An application with the starter on its class path gets each module by its tp.*.enable switch.
 */
class StarterTest {

    @SpringBootApplication
    static class App {
    }

    private static void run(Consumer<ConfigurableApplicationContext> check, String... settings) {
        // copyOf pads the three datasource settings with nulls up to 3 + n, and arraycopy fills
        // the slots from index 3; two settings give an array of five.
        String[] properties = Arrays.copyOf(new String[] {"spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/test",
                "spring.datasource.username=root", "spring.datasource.password="}, 3 + settings.length);
        System.arraycopy(settings, 0, properties, 3, settings.length);
        // No web server; the context is closed after each check.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class)
                .web(WebApplicationType.NONE).properties(properties).run()) {
            check.accept(ctx);
        }
    }

    @Test
    void defaultsGiveRedisDbMqAndFileModules() {
        run(ctx -> {
            assertThat(ctx.getBeansOfType(CacheClient.class)).hasSize(1);
            assertThat(ctx.containsBean("qryEscapeAtomService")).isTrue();
            assertThat(ctx.getBeansOfType(DaoPageAspect.class)).hasSize(1);
            assertThat(ctx.containsBean("transactionAdvisor")).isTrue();
            assertThat(ctx.getBeansOfType(SpringBeanUtils.class)).hasSize(1);
            assertThat(ctx.getBeansOfType(MqAutoConfiguration.class)).hasSize(1);
            // ONS and OSS beans need their own switches on, so the defaults leave them out.
            assertThat(ctx.getBeansOfType(OnsConfig.class)).isEmpty();
            assertThat(ctx.getBeansOfType(FileStorageAutoConfiguration.class)).hasSize(1);
            assertThat(ctx.getBeansOfType(OssFileUtils.class)).isEmpty();
        });
    }

    @Test
    void switchesTurnModulesOnAndOff() {
        run(ctx -> {
            // With Redis off, qryEscapeAtomService is gone too, while the DB aspect stays.
            assertThat(ctx.getBeansOfType(CacheClient.class)).isEmpty();
            assertThat(ctx.containsBean("qryEscapeAtomService")).isFalse();
            assertThat(ctx.getBeansOfType(DaoPageAspect.class)).hasSize(1);
        }, "tp.redis.enable=false");
        run(ctx -> {
            assertThat(ctx.getBeansOfType(DbAutoConfiguration.class)).isEmpty();
            assertThat(ctx.containsBean("transactionAdvisor")).isFalse();
            assertThat(ctx.getBeansOfType(CacheClient.class)).hasSize(1);
        }, "tp.db.enable=false");
        run(ctx -> assertThat(ctx.getBeansOfType(MqAutoConfiguration.class)).isEmpty(), "tp.mq.enable=false");
        // OnsConfig needs tp.mq.enable plus a name server address and both keys.
        run(ctx -> assertThat(ctx.getBeansOfType(OnsConfig.class)).hasSize(1), "tp.mq.enable=true",
                "tp.mq.namesrv-addr=127.0.0.1:9876", "tp.mq.access-key=ak", "tp.mq.secret-key=sk");
        run(ctx -> assertThat(ctx.getBeansOfType(FileStorageAutoConfiguration.class)).isEmpty(), "tp.oss.enable=false");
        run(ctx -> assertThat(ctx.containsBean("tpOssConfig")).isTrue(), "tp.oss.enable=true",
                "tp.oss.endpoint=http://127.0.0.1:9300", "tp.oss.accesskey=a", "tp.oss.secret=s", "tp.oss.bucketname=b",
                "tp.oss.access.url=http://127.0.0.1:9300/b");
    }
}
