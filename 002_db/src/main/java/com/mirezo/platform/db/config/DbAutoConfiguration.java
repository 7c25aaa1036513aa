package com.mirezo.platform.db.config;

import com.mirezo.platform.db.aop.DaoPageAspect;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 数据库模块自动配置
 * <p>
 * 统一导入所有数据库相关配置：
 * - TransactionConfig: 事务管理配置
 * - MyBatisPlusConfig: MyBatis-Plus 配置
 * - DaoPageAspect: DAO 分页切面
 * - EscapeCodeConfig: 码表服务
 * </p>
 */
@Configuration
@Import({
        // Importing the aspect here registers it even when component scanning does not cover its
        // package.
        TransactionConfig.class,
        MyBatisPlusConfig.class,
        DaoPageAspect.class,
        EscapeCodeConfig.class
})
public class DbAutoConfiguration {
    // 使用 @Import 导入所有数据库相关配置
}
