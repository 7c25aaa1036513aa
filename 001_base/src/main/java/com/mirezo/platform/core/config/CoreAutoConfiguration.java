/*
 * Spring configuration that registers one SpringBeanUtils bean so its static lookups receive the
 * application context.
 */
package com.mirezo.platform.core.config;

import com.mirezo.platform.core.util.SpringBeanUtils;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Core模块自动配置：注册 SpringBeanUtils
 */
@Configuration
public class CoreAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public SpringBeanUtils springBeanUtils() {
        return new SpringBeanUtils();
    }
}
