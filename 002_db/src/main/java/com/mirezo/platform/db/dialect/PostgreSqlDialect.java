package com.mirezo.platform.db.dialect;

/**
 * PostgreSQL 方言实现
 * <p>
 * 使用 LIMIT ... OFFSET ... 分页
 * </p>
 */
public class PostgreSqlDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        return sql + " LIMIT " + limit + " OFFSET " + offset;
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
