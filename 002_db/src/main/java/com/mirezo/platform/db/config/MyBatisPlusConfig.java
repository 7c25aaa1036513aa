/*
 * Spring configuration that registers a MybatisPlusInterceptor carrying the PageContext paging
 * interceptor, and imports the foreach compatibility configuration.
 */
package com.mirezo.platform.db.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.mirezo.platform.db.aop.PageContextInnerInterceptor;
import com.mirezo.platform.db.mybatis.MyBatisForeachCompatConfig;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * MyBatis-Plus 配置
 * <p>
 * 注册 MybatisPlusInterceptor，由 {@link PageContextInnerInterceptor} 按 PageContext 自动分页；
 * 同时导入 foreach 兼容配置
 * </p>
 */
@Configuration
@Import(MyBatisForeachCompatConfig.class)
public class MyBatisPlusConfig {

    @Bean
    @ConditionalOnMissingBean(MybatisPlusInterceptor.class)
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PageContextInnerInterceptor());
        return interceptor;
    }
}
