package com.mirezo.platform.db.dialect;

/**
 * 数据库方言抽象类
 * 定义不同数据库的 SQL 语法差异
 */
public abstract class Dialect {
    /**
     * 把普通的SQL转换成有分页的SQL
     * @param sql SQL语句
     * @param offset 记录的开始位置
     * @param limit 每页显示的记录数
     * @return String 返回本数据库产品的分页SQL
     */
    public abstract String getLimitString(String sql, int offset, int limit);

    /**
     * 将sql变成统计总记录数的sql
     * @param sql SQL语句
     * @return String 统计总记录数的sql
     */
    public abstract String getCountString(String sql);

    /**
     * 是否支持 LIMIT
     */
    public boolean supportsLimit() {
        // Subclasses override this to return false when getLimitString cannot produce paging SQL.
        return true;
    }

    /**
     * 是否支持 LIMIT/OFFSET
     */
    public boolean supportsLimitOffset() {
        return true;
    }
}
