package com.mirezo.platform.db.dialect;

/**
 * SQL Server 方言实现
 * <p>
 * 分页暂未实现
 * </p>
 */
public class SqlServerDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        // Always throws, yet supportsLimit() still returns the inherited true.
        throw new UnsupportedOperationException("SQL Server 方言暂未实现");
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
