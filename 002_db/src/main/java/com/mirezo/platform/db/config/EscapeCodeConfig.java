/*
 * Spring configuration, active unless tp.redis.enable is set to something other than true, that
 * imports the code dictionary service and exposes the dictionary DAO as a bean built from the
 * SqlSessionTemplate.
 */
package com.mirezo.platform.db.config;

import com.mirezo.platform.db.escape.QryEscapeAtomServiceImpl;
import com.mirezo.platform.db.escape.dao.EscapeCodeDao;

import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 码表配置
 * <p>
 * 注册码表 DAO（SQL 见 mapper/escape/EscapeCodeDao.xml）和 qryEscapeAtomService；
 * 码表缓存在 Redis，随 Redis 模块开关
 * </p>
 */
@Configuration
@ConditionalOnProperty(prefix = "tp.redis", name = "enable", havingValue = "true", matchIfMissing = true)
@Import(QryEscapeAtomServiceImpl.class)
public class EscapeCodeConfig {

    @Bean
    public EscapeCodeDao escapeCodeDao(SqlSessionTemplate sqlSessionTemplate) {
        return sqlSessionTemplate.getMapper(EscapeCodeDao.class);
    }
}
