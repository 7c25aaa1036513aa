package com.mirezo.platform.db.dialect;

/**
 * PostgreSQL 方言实现
 * <p>
 * 分页暂未实现
 * </p>
 */
public class PostgreSqlDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        // Always throws, yet supportsLimit() still returns the inherited true.
        throw new UnsupportedOperationException("PostgreSQL 方言暂未实现");
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
