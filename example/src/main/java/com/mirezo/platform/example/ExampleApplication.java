/*
 * Starts a Spring Boot application whose runner uses each module once after startup. It writes and
 * reads back a Redis key, fills one page of codes through ExampleDao, logs the ONS name server and
 * Kafka bootstrap servers, then logs the OSS endpoint and the MinIO bucket. The Redis, DB and
 * Kafka parts come from injected beans; the ONS, OSS and MinIO values come from static accessors.
 */
package com.mirezo.platform.example;

import com.mirezo.platform.db.escape.EscapeCodePO;
import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.example.dao.ExampleDao;
import com.mirezo.platform.file.util.MinioFileUtils;
import com.mirezo.platform.file.util.OssFileUtils;
import com.mirezo.platform.mq.config.OnsConfig;
import com.mirezo.platform.redis.cache.CacheClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.core.KafkaTemplate;

/**
 * 示例应用：引入 starter，按 application.properties 的 tp.* 开关启用全部模块，启动后逐个模块打印一行
 */
@Slf4j
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public CommandLineRunner modulesUp(CacheClient cacheClient, ExampleDao exampleDao, KafkaTemplate<Object, Object> kafkaTemplate) {
        return args -> {
            // The key lives 60 seconds, and the next line reads it back.
            cacheClient.set("example:up", "ok", 60);
            log.info("Redis 模块已启用：{}", cacheClient.get("example:up"));
            Page<EscapeCodePO> page = new Page<>(1, 5);
            // The query fills in the page's total, which the next line logs.
            exampleDao.listCodes(page);
            log.info("DB 模块已启用：码表共 {} 行", page.getTotal());
            log.info("MQ 模块已启用：ONS {}，Kafka {}", OnsConfig.getStaticProperties().getProperty("NAMESRV_ADDR"),
                    kafkaTemplate.getProducerFactory().getConfigurationProperties().get("bootstrap.servers"));
            log.info("File 模块已启用：OSS {}，MinIO bucket {}", OssFileUtils.getOssConfig().getEndpoint(), MinioFileUtils.getBucketName());
        };
    }
}
