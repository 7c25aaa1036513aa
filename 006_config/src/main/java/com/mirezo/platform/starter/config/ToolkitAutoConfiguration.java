package com.mirezo.platform.starter.config;

import com.mirezo.platform.base.bo.RspBaseBO;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import redis.clients.jedis.Jedis;

/**
 * Toolkit统一自动配置入口
 * 使用条件注解实现按需加载，只导入满足条件且配置启用的模块
 */
@Configuration
public class ToolkitAutoConfiguration {

    /**
     * Core模块 - 通用基础
     * 条件：类路径存在 RspBaseBO 类
     */
    @Configuration
    @ConditionalOnClass(RspBaseBO.class)
    @Import(com.mirezo.platform.core.config.CoreAutoConfiguration.class)
    static class CoreModuleConfiguration {
    }

    /**
     * Redis模块配置
     * 条件：
     * 1. 类路径存在 Jedis 类（证明 Redis 依赖已引入）
     * 2. 配置 tp.redis.enable 未配置或为 true（默认启用）
     */
    @Configuration
    @ConditionalOnClass(Jedis.class)
    @ConditionalOnProperty(prefix = "tp.redis", name = "enable", havingValue = "true", matchIfMissing = true)
    @Import(com.mirezo.platform.redis.config.RedisAutoConfiguration.class)
    static class RedisModuleConfiguration {
    }

    /**
     * DB模块配置
     * 条件：
     * 1. 类路径存在 MybatisPlusAutoConfiguration（证明 MybatisPlus 依赖已引入）
     * 2. 配置 tp.db.enable 未配置或为 true（默认启用）
     */
    @Configuration
    @ConditionalOnClass(name = "com.baomidou.mybatisplus.autoconfigure.MybatisPlusAutoConfiguration")
    @ConditionalOnProperty(prefix = "tp.db", name = "enable", havingValue = "true", matchIfMissing = true)
    @Import(com.mirezo.platform.db.config.DbAutoConfiguration.class)
    static class DbModuleConfiguration {
    }


    /**
     * MQ模块配置
     * 条件：配置 tp.mq.enable 未配置或为 true（默认启用）
     */
    @Configuration
    @ConditionalOnProperty(prefix = "tp.mq", name = "enable", havingValue = "true", matchIfMissing = true)
    @Import(com.mirezo.platform.mq.config.MqAutoConfiguration.class)
    static class MqModuleConfiguration {
    }

    /**
     * File模块配置
     * 条件：
     * 1. 类路径存在 OSS(阿里oss SDK) 相关类（证明 OSS 依赖已引入）
     * 2. 配置 tp.oss.enable 未配置或为 true（默认启用）
     */
    @Configuration
    @ConditionalOnClass(name = "com.aliyun.oss.OSS")
    @ConditionalOnProperty(prefix = "tp.oss", name = "enable", havingValue = "true", matchIfMissing = true)
    @Import(com.mirezo.platform.file.config.FileStorageAutoConfiguration.class)
    static class FileModuleConfiguration {
    }
}
