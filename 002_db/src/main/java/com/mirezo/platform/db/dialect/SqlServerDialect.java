package com.mirezo.platform.db.dialect;

/**
 * SQL Server 方言实现
 * <p>
 * 使用 SQL Server 2012 起的 OFFSET ... FETCH 分页，无 ORDER BY 时补上 ORDER BY (SELECT NULL)
 * </p>
 */
public class SqlServerDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        String orderBy = SqlUtils.removeOrderBy(sql).equals(sql) ? " ORDER BY (SELECT NULL)" : "";
        return sql + orderBy + " OFFSET " + offset + " ROWS FETCH NEXT " + limit + " ROWS ONLY";
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
