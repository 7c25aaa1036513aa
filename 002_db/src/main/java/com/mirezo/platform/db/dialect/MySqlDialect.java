/*
 * MySQL dialect that pages with LIMIT offset, count and leaves count SQL to SqlUtils.
 */
package com.mirezo.platform.db.dialect;

/**
 * MySQL 方言实现（MariaDB 同）
 */
public class MySqlDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        // For example, offset 20 and limit 10 append LIMIT 20, 10.
        return sql + " LIMIT " + offset + ", " + limit;
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
