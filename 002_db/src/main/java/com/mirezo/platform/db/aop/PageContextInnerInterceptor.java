/*
 * MyBatis-Plus inner interceptor that pages a query when the current thread's PageContext holds a
 * Page whose size isn't NOT_PAGING. willDoQuery runs first: it executes a count form of the same
 * SQL on the transaction's connection and stores the result as the page total. beforeQuery then
 * rewrites the bound SQL to fetch only the current page. Both steps choose the dialect from the
 * connection's JDBC URL, and with no page a query runs unchanged.
 */
package com.mirezo.platform.db.aop;

import com.baomidou.mybatisplus.core.toolkit.PluginUtils;
import com.baomidou.mybatisplus.extension.plugins.inner.InnerInterceptor;
import com.mirezo.platform.db.dialect.Dialect;
import com.mirezo.platform.db.dialect.DialectFactory;
import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.db.model.PageConstant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.scripting.defaults.DefaultParameterHandler;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * PageContext 自动分页拦截器
 * <p>
 * 当前线程存在 Page（由 DaoPageAspect 设置）时：先以相同参数执行 count 语句并把总数写入 Page，
 * 再把查询改写为当前页的分页语句。方言按连接的 JDBC URL 选取。
 * </p>
 */
public class PageContextInnerInterceptor implements InnerInterceptor {

    @Override
    public boolean willDoQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
                               ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        Page<?> page = currentPage();
        if (page == null) {
            return true;
        }
        // Counting on the transaction's own connection lets the count see the same uncommitted
        // data as the query.
        Connection connection = executor.getTransaction().getConnection();
        String countSql = dialect(connection).getCountString(boundSql.getSql());
        // The count reuses the original parameter mappings and parameter object, so its
        // placeholders bind the same values as the query's placeholders.
        BoundSql countBoundSql = new BoundSql(ms.getConfiguration(), countSql, boundSql.getParameterMappings(), parameter);
        // Values bound by dynamic SQL, such as foreach items, are copied as well; without them
        // those placeholders could not be resolved in the count.
        PluginUtils.mpBoundSql(boundSql).additionalParameters().forEach(countBoundSql::setAdditionalParameter);
        try (PreparedStatement statement = connection.prepareStatement(countSql)) {
            new DefaultParameterHandler(ms, parameter, countBoundSql).setParameters(statement);
            try (ResultSet rs = statement.executeQuery()) {
                // An empty result gives a total of 0.
                page.setTotal(rs.next() ? rs.getLong(1) : 0L);
            }
        }
        // Returning true lets the real query run after the count.
        return true;
    }

    @Override
    public void beforeQuery(Executor executor, MappedStatement ms, Object parameter, RowBounds rowBounds,
                            ResultHandler resultHandler, BoundSql boundSql) throws SQLException {
        Page<?> page = currentPage();
        if (page == null) {
            return;
        }
        Dialect dialect = dialect(executor.getTransaction().getConnection());
        // The offset comes from PageContext, not from the Page, and is narrowed to int; the tests
        // expect page 2 of size 2 to return rows 3 and 4, that is, offset 2.
        String pageSql = dialect.getLimitString(boundSql.getSql(), (int) PageContext.getOffset(), page.getPageSize());
        PluginUtils.mpBoundSql(boundSql).sql(pageSql);
    }

    private static Page<?> currentPage() {
        Page<?> page = PageContext.getPage();
        // A page whose size is NOT_PAGING is treated as no page, so the query is neither counted
        // nor cut.
        return page == null || page.getPageSize() == PageConstant.NOT_PAGING ? null : page;
    }

    private static Dialect dialect(Connection connection) throws SQLException {
        return DialectFactory.getDialectByUrl(connection.getMetaData().getURL());
    }
}
