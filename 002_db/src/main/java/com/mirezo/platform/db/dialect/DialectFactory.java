package com.mirezo.platform.db.dialect;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 数据库方言工厂类
 * <p>
 * 根据数据库类型创建对应的 Dialect 实例
 * 使用缓存优化，避免重复创建对象
 * 支持自定义方言扩展
 * </p>
 */
@Slf4j
public class DialectFactory {

    /**
     * 方言缓存（使用 ConcurrentHashMap 保证线程安全）
     */
    private static final ConcurrentMap<String, Dialect> DIALECT_CACHE = new ConcurrentHashMap<>();

    /**
     * 全局默认方言类型（线程安全）
     */
    private static volatile String defaultDialect = "mysql";

    /**
     * 方言注册表：存储方言名称到方言类的映射
     * <p>
     * 支持运行时动态注册自定义方言
     * </p>
     */
    private static final ConcurrentMap<String, Class<? extends Dialect>> DIALECT_REGISTRY = new ConcurrentHashMap<>();

    // 静态初始化内置方言
    static {
        // Unknown names fall back to MySqlDialect.
        registerDialect("mysql", MySqlDialect.class);
        registerDialect("oracle", OracleDialect.class);
        registerDialect("postgresql", PostgreSqlDialect.class);
        registerDialect("sqlserver", SqlServerDialect.class);
    }

    /**
     * 注册方言
     * <p>
     * 允许业务项目注册自定义方言
     * </p>
     *
     * @param name         方言名称（如 "oracle"、"postgresql"）
     * @param dialectClass 方言实现类
     */
    public static void registerDialect(String name, Class<? extends Dialect> dialectClass) {
        // Names are lowercased here and on lookup, so registration and lookup are
        // case-insensitive. An instance cached under the name before this registration is dropped.
        DIALECT_REGISTRY.put(name.toLowerCase(), dialectClass);
        DIALECT_CACHE.remove(name.toLowerCase());
        log.info("注册数据库方言: {} -> {}", name, dialectClass.getName());
    }

    /**
     * 设置全局默认方言
     *
     * @param dialect 方言类型(mysql/oracle/postgresql/sqlserver)
     */
    public static void setDefaultDialect(String dialect) {
        if (dialect != null && !dialect.isEmpty()) {
            // Null or empty input is ignored, so the previous default is kept.
            defaultDialect = dialect.toLowerCase();
            log.info("设置默认数据库方言: {}", defaultDialect);
        }
    }

    /**
     * 获取当前默认方言
     *
     * @return 当前全局默认方言类型
     */
    public static Dialect getDefaultDialect() {
        return getDialect(defaultDialect);
    }

    /**
     * 根据数据库类型获取对应的 Dialect 实例
     *
     * @param dialectType 数据库类型: mysql, oracle, postgresql, sqlserver；为空时使用默认方言
     * @return Dialect 实例
     */
    public static Dialect getDialect(String dialectType) {
        if (dialectType == null || dialectType.isEmpty()) {
            dialectType = defaultDialect;
        }

        String key = dialectType.toLowerCase();
        // 缓存命中直接返回
        Dialect dialect = DIALECT_CACHE.get(key);
        if (dialect != null) {
            return dialect;
        }

        // 从注册表获取方言类
        Class<? extends Dialect> dialectClass = DIALECT_REGISTRY.get(key);
        if (dialectClass == null) {
            // Unknown names fall back to MySQL, and that instance is cached under the unknown key
            // until a dialect is registered under it.
            log.warn("未知的数据库方言: {}, 使用默认 MySQL 方言", dialectType);
            dialectClass = MySqlDialect.class;
        }

        // 创建新实例并放入缓存
        try {
            // 使用无参构造函数
            dialect = dialectClass.newInstance();
            // If two threads race, putIfAbsent keeps the first instance, so every caller receives
            // the same one.
            Dialect cached = DIALECT_CACHE.putIfAbsent(key, dialect);
            // 返回缓存中的实例（可能有其他线程已创建）
            return cached != null ? cached : dialect;
        } catch (Exception e) {
            log.error("创建数据库方言失败: {}", dialectType, e);
            throw new RuntimeException("创建数据库方言失败: " + dialectType, e);
        }
    }

    /**
     * 根据 JDBC URL 自动识别数据库类型
     *
     * @param jdbcUrl JDBC 连接字符串
     * @return 对应的方言类型
     */
    public static Dialect getDialectByUrl(String jdbcUrl) {
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            return getDefaultDialect();
        }

        String url = jdbcUrl.toLowerCase();
        // Substring checks run in this order, so a URL containing both "mysql" and "oracle"
        // resolves to mysql.
        if (url.contains("mysql") || url.contains("mariadb")) {
            return getDialect("mysql");
        } else if (url.contains("oracle")) {
            return getDialect("oracle");
        } else if (url.contains("postgresql") || url.contains("postgres")) {
            return getDialect("postgresql");
        } else if (url.contains("sqlserver") || url.contains("microsoft")) {
            return getDialect("sqlserver");
        }

        // 无法识别时返回默认配置的方言
        log.warn("无法识别的数据库 URL: {}, 使用默认方言", jdbcUrl);
        return getDefaultDialect();
    }
}
