/*
 * Pages Oracle queries by nesting them under ROWNUM filters; count queries come from SqlUtils.
 */
package com.mirezo.platform.db.dialect;

/**
 * Oracle 方言实现
 * <p>
 * 使用 ROWNUM 嵌套查询分页
 * </p>
 */
public class OracleDialect extends Dialect {

    @Override
    public String getLimitString(String sql, int offset, int limit) {
        // Offset 20, limit 10 keeps ROWNUM up to 30, then row_id above 20: rows 21 to 30.
        return "SELECT * FROM (SELECT tmp_page.*, ROWNUM row_id FROM (" + sql + ") tmp_page WHERE ROWNUM <= "
                + (offset + limit) + ") WHERE row_id > " + offset;
    }

    @Override
    public String getCountString(String sql) {
        return SqlUtils.getSmartCountSql(sql);
    }
}
