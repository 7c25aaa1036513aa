package com.mirezo.platform.db.dialect;

/**
 * Oracle 方言实现
 * <p>
 * 分页暂未实现，不支持 LIMIT
 * </p>
 */
public class OracleDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        throw new UnsupportedOperationException("Oracle 方言暂未实现");
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }

    @Override
    public boolean supportsLimit() {
        // Callers read this false flag to avoid calling getLimitString, which always throws.
        return false;
    }
}
