/*
 * Unit tests of DialectFactory lookup by name and by JDBC URL, of each dialect's paging SQL, and
 * of SqlUtils count SQL. Unknown names and URLs, such as db2 or h2, fall back to MySqlDialect, and
 * registerDialect can add or replace a name, which is then looked up without regard to case. The
 * limit test uses offset 20 and limit 10 for every dialect. The count test pins which queries are
 * simplified and which are wrapped in a subquery.
 */
package com.mirezo.platform.db;

import static org.assertj.core.api.Assertions.assertThat;

import com.mirezo.platform.db.dialect.Dialect;
import com.mirezo.platform.db.dialect.DialectFactory;
import com.mirezo.platform.db.dialect.MySqlDialect;
import com.mirezo.platform.db.dialect.OracleDialect;
import com.mirezo.platform.db.dialect.PostgreSqlDialect;
import com.mirezo.platform.db.dialect.SqlServerDialect;
import com.mirezo.platform.db.dialect.SqlUtils;

import org.junit.jupiter.api.Test;

/**
 * Dialects by name and by URL, their limit SQL, and the count SQL.
 */
class DialectTest {

    @Test
    void dialectsByNameAndUrl() {
        // Lookup by name ignores case: MySQL and oracle both resolve.
        assertThat(DialectFactory.getDialect("MySQL")).isInstanceOf(MySqlDialect.class);
        assertThat(DialectFactory.getDialect("oracle")).isInstanceOf(OracleDialect.class);
        assertThat(DialectFactory.getDialect("postgresql")).isInstanceOf(PostgreSqlDialect.class);
        assertThat(DialectFactory.getDialect("sqlserver")).isInstanceOf(SqlServerDialect.class);
        // db2 has no dialect of its own and gets the MySQL fallback, as does the h2 URL below.
        assertThat(DialectFactory.getDialect("db2")).isInstanceOf(MySqlDialect.class);
        assertThat(DialectFactory.getDialectByUrl("jdbc:mariadb://h/db")).isInstanceOf(MySqlDialect.class);
        assertThat(DialectFactory.getDialectByUrl("jdbc:oracle:thin:@h:1521:x")).isInstanceOf(OracleDialect.class);
        assertThat(DialectFactory.getDialectByUrl("jdbc:postgresql://h/db")).isInstanceOf(PostgreSqlDialect.class);
        assertThat(DialectFactory.getDialectByUrl("jdbc:sqlserver://h;databaseName=x")).isInstanceOf(SqlServerDialect.class);
        assertThat(DialectFactory.getDialectByUrl("jdbc:h2:mem:x")).isInstanceOf(MySqlDialect.class);

        // Checked before registering, so custom first gets the fallback; the later assertions
        // expect the registered class, so a name's result is not fixed at its first lookup.
        assertThat(DialectFactory.getDialect("custom")).isInstanceOf(MySqlDialect.class);
        DialectFactory.registerDialect("custom", TestDialect.class);
        assertThat(DialectFactory.getDialect("CUSTOM")).isInstanceOf(TestDialect.class);
        // Registering the same name again replaces the earlier class.
        DialectFactory.registerDialect("custom", PostgreSqlDialect.class);
        assertThat(DialectFactory.getDialect("custom")).isInstanceOf(PostgreSqlDialect.class);
    }

    /**
     * Subclass only so that the registered class can be told apart from the MySQL fallback.
     */
    public static class TestDialect extends MySqlDialect {
    }

    @Test
    void limitSql() {
        String sql = "SELECT id FROM t ORDER BY id";
        assertThat(new MySqlDialect().getLimitString(sql, 20, 10)).isEqualTo(sql + " LIMIT 20, 10");
        assertThat(new PostgreSqlDialect().getLimitString(sql, 20, 10)).isEqualTo(sql + " LIMIT 10 OFFSET 20");
        Dialect oracle = new OracleDialect();
        assertThat(oracle.supportsLimit()).isTrue();
        // Oracle wraps the query in ROWNUM bounds: the upper bound is offset plus limit, 20 + 10 =
        // 30, and only rows above row_id 20 are kept.
        assertThat(oracle.getLimitString(sql, 20, 10)).isEqualTo(
                "SELECT * FROM (SELECT tmp_page.*, ROWNUM row_id FROM (" + sql + ") tmp_page WHERE ROWNUM <= 30) WHERE row_id > 20");
        assertThat(new SqlServerDialect().getLimitString(sql, 20, 10)).isEqualTo(sql + " OFFSET 20 ROWS FETCH NEXT 10 ROWS ONLY");
        // SQL Server needs an ORDER BY before OFFSET, so a query without one gets ORDER BY (SELECT
        // NULL).
        assertThat(new SqlServerDialect().getLimitString("SELECT id FROM t", 0, 5))
                .isEqualTo("SELECT id FROM t ORDER BY (SELECT NULL) OFFSET 0 ROWS FETCH NEXT 5 ROWS ONLY");
    }

    @Test
    void countSql() {
        // For a simple select, the column list becomes COUNT(1) and ORDER BY is dropped, since
        // ordering doesn't change the count.
        assertThat(new MySqlDialect().getCountString("SELECT id, name FROM t WHERE a = ? ORDER BY id"))
                .isEqualTo("SELECT COUNT(1) FROM t WHERE a = ?");
        // GROUP BY and DISTINCT change the number of rows, so such queries are wrapped whole
        // rather than rewritten.
        assertThat(SqlUtils.getSmartCountSql("SELECT a, COUNT(*) FROM t GROUP BY a"))
                .isEqualTo("SELECT COUNT(1) FROM (SELECT a, COUNT(*) FROM t GROUP BY a) tmp_count");
        assertThat(SqlUtils.getSmartCountSql("SELECT DISTINCT a FROM t"))
                .isEqualTo("SELECT COUNT(1) FROM (SELECT DISTINCT a FROM t) tmp_count");
        String sub = "SELECT a FROM t WHERE b IN ( SELECT b FROM u ) ORDER BY a";
        // A subquery in WHERE doesn't prevent the simple rewrite; only the outer ORDER BY is
        // removed.
        assertThat(SqlUtils.getSmartCountSql(sub)).isEqualTo("SELECT COUNT(1) FROM t WHERE b IN ( SELECT b FROM u )");
        String two = "SELECT a FROM t UNION SELECT a FROM u";
        // UNION queries are wrapped whole.
        assertThat(SqlUtils.getSmartCountSql(two)).isEqualTo("SELECT COUNT(1) FROM (" + two + ") tmp_count");
        // A subquery in the select list is dropped together with the other columns.
        assertThat(SqlUtils.getSmartCountSql("SELECT (SELECT MAX(x) FROM u) m, a FROM t ORDER BY a"))
                .isEqualTo("SELECT COUNT(1) FROM t");
        assertThat(SqlUtils.removeOrderBy("SELECT a FROM t ORDER BY a")).isEqualTo("SELECT a FROM t");
    }
}
