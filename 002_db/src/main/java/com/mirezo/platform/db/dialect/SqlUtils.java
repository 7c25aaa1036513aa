package com.mirezo.platform.db.dialect;

import java.util.HashSet;
import java.util.Set;

/**
 * SQL 工具类
 * <p>
 * 提供 SQL 分析和 count 查询转换功能（业务无关）
 * </p>
 */
public class SqlUtils {

    /**
     * SQL 关键词，遇到这些关键词时不做智能替换，
     * 改用子查询方式统计总数
     */
    private static final Set<String> COUNT_NOT_MATCH = new HashSet<>();

    static {
        COUNT_NOT_MATCH.add("GROUP");
        COUNT_NOT_MATCH.add("HAVING");
        COUNT_NOT_MATCH.add("UNION");
        COUNT_NOT_MATCH.add("INTERSECT");
        COUNT_NOT_MATCH.add("EXCEPT");
        COUNT_NOT_MATCH.add("MINUS");
    }

    /**
     * 获取简单的 count 查询 SQL（通用兜底方案）
     * <p>
     * 将原 SQL 包装为子查询: SELECT COUNT(1) FROM (原SQL)
     * 适用于所有复杂 SQL（GROUP BY、UNION、子查询等）
     * </p>
     *
     * @param sql 原始 SQL
     * @return count 查询 SQL
     */
    public static String getSimpleCountSql(String sql) {
        // The derived-table alias is needed because some databases reject an unaliased subquery in
        // FROM.
        return "SELECT COUNT(1) FROM (" + sql + ") tmp_count";
    }

    /**
     * 将查询 SQL 转换为统计总数的 SQL
     * <p>
     * 1. 将 select 列表替换为 count(1)，并去掉末尾的 order by
     * 2. 包含以下关键词时改用子查询方式：
     *     group, having, union, intersect, minus, except, distinct
     * 3. 包含多个 SELECT 时视为复杂SQL，改用子查询方式
     * </p>
     *
     * @param sql 原始 SQL
     * @return 统计总数的 SQL
     */
    public static String getSmartCountSql(String sql) {
        if (sql == null || sql.isEmpty()) {
            // Null or empty SQL is returned unchanged rather than producing a count query.
            return sql;
        }

        String sqlUpper = sql.toUpperCase();

        // 复杂SQL检测：如果需要子查询，直接使用兜底方案
        if (needSubquery(sqlUpper)) {
            return getSimpleCountSql(sql);
        }

        // 尝试智能替换 count 语句
        return trySmartReplace(sql, sqlUpper);
    }

    /**
     * 检测是否需要使用子查询方式
     */
    private static boolean needSubquery(String sqlUpper) {
        // 检查是否包含不支持的关键词（分组、集合操作）
        for (String keyword : COUNT_NOT_MATCH) {
            // A keyword only counts when followed by a space, so "GROUP\nBY" or text inside a
            // string literal can be misjudged.
            if (sqlUpper.contains(keyword + " ")) {
                return true;
            }
        }

        // DISTINCT 需要子查询
        if (sqlUpper.contains("SELECT DISTINCT")) {
            return true;
        }

        // 子查询检测：如果有多个 SELECT，需要子查询
        if (countKeyword(sqlUpper, "SELECT") > 1) {
            return true;
        }

        return false;
    }

    /**
     * 尝试智能替换 SQL 的 select 部分
     */
    private static String trySmartReplace(String sql, String sqlUpper) {
        // 找到 from 位置（排除括号内的FROM）
        int fromIndex = findFromIndex(sqlUpper);
        if (fromIndex == -1) {
            // With no FROM, the whole statement is wrapped instead.
            return getSimpleCountSql(sql);
        }

        // 找到最后一个 order by 的位置
        int orderByIndex = findOrderByIndex(sqlUpper);

        // 如果 order by 在 FROM 后面，验证 FROM 与 order by 之间括号是否配对
        // 下标基于原始 SQL，截取 FROM 之后的部分再去除首尾空白
        String sqlWithoutOrder;
        // ORDER BY is cut only when the text between FROM and it has balanced parentheses;
        // otherwise it belongs to a nested query and stays.
        if (orderByIndex > fromIndex) {
            String afterFrom = sqlUpper.substring(fromIndex, orderByIndex);
            if (isParenthesesBalanced(afterFrom)) {
                sqlWithoutOrder = sql.substring(0, orderByIndex);
            } else {
                sqlWithoutOrder = sql;
            }
        } else {
            sqlWithoutOrder = sql;
        }

        // 返回替换后的 SQL
        return "SELECT COUNT(1) " + sqlWithoutOrder.substring(fromIndex).trim();
    }

    /**
     * 找到第一个顶层 FROM 的位置（排除括号内的 FROM）
     */
    private static int findFromIndex(String sqlUpper) {
        int len = sqlUpper.length();
        int depth = 0;
        for (int i = 0; i < len; i++) {
            char c = sqlUpper.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                // Depth can go negative with stray ')', after which no FROM matches at depth 0 and
                // the fallback search runs.
                depth--;
            } else if (depth == 0 && c == 'F' && i + 4 <= len && sqlUpper.regionMatches(i, "FROM", 0, 4)) {
                // 确保 FROM 是独立单词（前后是单词边界）
                boolean leftOk = (i == 0 || isWordBoundary(sqlUpper.charAt(i - 1)));
                // Word-boundary checks keep identifiers such as FROM_DATE or DATEFROM from
                // matching.
                boolean rightOk = (i + 4 >= len || isWordBoundary(sqlUpper.charAt(i + 4)));
                if (leftOk && rightOk) {
                    return i;
                }
            }
        }
        // 兜底：不区分括号，找第一个 " FROM "
        return sqlUpper.indexOf(" FROM ");
    }

    /**
     * 判断是否是单词边界字符（字母、数字、下划线以外的字符）
     */
    private static boolean isWordBoundary(char c) {
        return !Character.isLetterOrDigit(c) && c != '_';
    }

    /**
     * 找到最后一个 order by 的位置（且 order by 前括号配对）
     */
    private static int findOrderByIndex(String sqlUpper) {
        // The last ORDER BY is chosen because earlier ones may sit inside subqueries.
        int orderByIndex = sqlUpper.lastIndexOf(" ORDER BY ");
        if (orderByIndex == -1) {
            return -1;
        }

        // 验证 order by 前括号是否配对
        String beforeOrderBy = sqlUpper.substring(0, orderByIndex);
        // Unbalanced text before it means this ORDER BY is inside parentheses, so none is
        // reported.
        if (isParenthesesBalanced(beforeOrderBy)) {
            return orderByIndex;
        }

        return -1;
    }

    /**
     * 检查括号是否配对
     */
    private static boolean isParenthesesBalanced(String str) {
        int count = 0;
        for (char c : str.toCharArray()) {
            if (c == '(') {
                count++;
            } else if (c == ')') {
                // A ')' before its '(' fails immediately, even if totals would later balance.
                count--;
                if (count < 0) {
                    return false;  // 右括号多于左括号
                }
            }
        }
        return count == 0;  // 括号必须配对
    }

    /**
     * 计数关键词出现次数（关键词前后需有空格）
     */
    private static int countKeyword(String sql, String keyword) {
        int count = 0;
        String keywordWithSpace = " " + keyword + " ";
        int index = 0;
        while ((index = sql.indexOf(keywordWithSpace, index)) != -1) {
            count++;
            // Advance past the match so occurrences never overlap.
            index += keywordWithSpace.length();
        }
        return count;
    }

    /**
     * 移除 SQL 中的 ORDER BY 子句（用于 count 查询优化）
     */
    public static String removeOrderBy(String sql) {
        // Matching is done on uppercase text, while the returned prefix keeps the original case.
        String sqlUpper = sql.toUpperCase();
        int orderByIndex = sqlUpper.lastIndexOf(" ORDER BY ");
        if (orderByIndex == -1) {
            return sql;
        }

        String beforeOrderBy = sqlUpper.substring(0, orderByIndex);
        if (isParenthesesBalanced(beforeOrderBy)) {
            return sql.substring(0, orderByIndex);
        }

        return sql;
    }

}
