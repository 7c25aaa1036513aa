/*
 * Hands out numbers from a named row of a database sequence table, either one at a time or in
 * blocks. Each call borrows a connection from the Druid pool and turns off auto-commit. It then
 * locks the row with SELECT ... FOR UPDATE, reads current_value, advances it and commits, so
 * concurrent callers on the same row wait for the lock and do not receive the same number. The
 * value read before the advance is the first one handed out, and a missing row is inserted with
 * value 1 inside the same transaction. On an SQLException the transaction is rolled back and the
 * exception is rethrown, and resources are closed on every path.
 */
package com.mirezo.platform.db.sequence;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderSequenceImpl implements OrderSequence {

    private static final Logger logger = LoggerFactory.getLogger(OrderSequenceImpl.class);

    /**
     * Key of the row in the sequence table; every statement binds it as its only filter.
     */
    private final String sequenceName;
    /**
     * Each nextId or nextIds call takes its own connection from this pool and hands it back when
     * closing it.
     */
    private final DruidDataSource dataSource;

    // SQL 语句使用常量定义
    private static final String QUERY_CURRENT_VALUE =
            "SELECT current_value FROM sequence WHERE sequence_name = ? FOR UPDATE";
    /**
     * Single-step advance; the increment column is also rewritten to 1 on every call.
     */
    private static final String UPDATE_CURRENT_VALUE =
            "UPDATE sequence SET current_value = current_value + 1, increment = 1 WHERE sequence_name = ?";
    /**
     * Parameters are count, count, name; the stored increment ends up holding the size of the last
     * block.
     */
    private static final String UPDATE_BATCH_CURRENT_VALUE =
            "UPDATE sequence SET current_value = current_value + ?, increment = ? WHERE sequence_name = ?";

    /**
     * 构造方法
     *
     * @param sequenceName 序列名称
     * @param dataSource   Druid 数据源
     */
    public OrderSequenceImpl(String sequenceName, DruidDataSource dataSource) {
        this.sequenceName = sequenceName;
        this.dataSource = dataSource;
    }

    @Override
    public long nextId() throws SQLException {
        DruidPooledConnection conn = null;
        PreparedStatement queryStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            // Auto-commit must be off so the row lock taken by the FOR UPDATE query is held until
            // commit, covering both the read and the update.
            conn.setAutoCommit(false); // 开启事务

            queryStmt = createQueryPreparedStatement(conn);
            rs = queryStmt.executeQuery();

            long currentValue = 0;
            // With no row, the insert stores 1 and 1 is returned; the following update then moves
            // the stored value to 2, so the next call gets 2.
            if (rs.next()) {
                currentValue = rs.getLong("current_value");
            } else {
                // 如果序列不存在，初始化序列为1
                initSequence(conn);
                currentValue = 1;
            }

            // Runs after the read, so the returned value is the old one; for example, stored 7
            // returns 7 and leaves 8.
            updateStmt = createUpdatePreparedStatement(conn);
            updateStmt.executeUpdate();

            // 提交事务
            conn.commit();

            if (logger.isDebugEnabled()) {
                logger.debug("Sequence [{}] generated id: {}", sequenceName, currentValue);
            }

            return currentValue;

        } catch (SQLException e) {
            // 回滚事务
            if (conn != null) {
                try {
                    // Undoes a possible insert and releases the row lock before the exception is
                    // rethrown.
                    conn.rollback();
                } catch (SQLException ex) {
                    logger.error("Rollback failed", ex);
                }
            }
            logger.error("Generate sequence id failed for: " + sequenceName, e);
            throw e;
        } finally {
            // 确保资源关闭
            closeQuietly(rs);
            closeQuietly(queryStmt);
            closeQuietly(updateStmt);
            // The connection is closed last, after its result set and statements; closing a pooled
            // connection returns it to the pool.
            closeQuietly(conn);
        }
    }

    @Override
    public long[] nextIds(int count) throws SQLException {
        DruidPooledConnection conn = null;
        PreparedStatement queryStmt = null;
        PreparedStatement updateStmt = null;
        ResultSet rs = null;
        try {
            conn = dataSource.getConnection();
            conn.setAutoCommit(false); // 开启事务

            queryStmt = createQueryPreparedStatement(conn);
            rs = queryStmt.executeQuery();

            long currentValue = 0;
            if (rs.next()) {
                currentValue = rs.getLong("current_value");
            } else {
                // 如果序列不存在，初始化序列为1
                initSequence(conn);
                // The inserted row holds 1 and the following update adds count, so a first batch
                // of 3 yields 1, 2, 3 and stores 4.
                currentValue = 1;
            }

            // Advances the stored value by the whole block in one statement; for example, stored 5
            // with count 3 becomes 8 and the ids are 5, 6, 7. A count of 0 leaves the value
            // unchanged and yields an empty array.
            updateStmt = createUpdateBatchPreparedStatement(conn, count);
            updateStmt.executeUpdate();

            // 提交事务
            conn.commit();

            // 序列已前进 count，本批占用 currentValue 起的连续 count 个值
            long[] ids = batchIds(count, currentValue, 1);

            if (logger.isDebugEnabled()) {
                logger.debug("Sequence [{}] generated {} ids from: {}", sequenceName, count, currentValue);
            }

            return ids;

        } catch (SQLException e) {
            // 回滚事务
            if (conn != null) {
                try {
                    conn.rollback();
                } catch (SQLException ex) {
                    logger.error("Rollback failed", ex);
                }
            }
            logger.error("Generate sequence ids failed for: " + sequenceName, e);
            throw e;
        } finally {
            // 确保资源关闭
            closeQuietly(rs);
            closeQuietly(queryStmt);
            closeQuietly(updateStmt);
            closeQuietly(conn);
        }
    }

    /**
     * 创建查询预编译语句
     *
     * @param conn 数据库连接
     * @return PreparedStatement
     */
    private PreparedStatement createQueryPreparedStatement(DruidPooledConnection conn) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(QUERY_CURRENT_VALUE);
        stmt.setString(1, sequenceName);
        return stmt;
    }

    /**
     * 创建更新预编译语句
     *
     * @param conn 数据库连接
     * @return PreparedStatement
     */
    private PreparedStatement createUpdatePreparedStatement(DruidPooledConnection conn) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(UPDATE_CURRENT_VALUE);
        stmt.setString(1, sequenceName);
        return stmt;
    }

    /**
     * 创建更新预编译语句，批量生成序列
     *
     * @param conn 数据库连接
     * @return PreparedStatement
     */
    private PreparedStatement createUpdateBatchPreparedStatement(DruidPooledConnection conn, int count) throws SQLException {
        PreparedStatement stmt = conn.prepareStatement(UPDATE_BATCH_CURRENT_VALUE);
        // The same int fills both the amount added and the increment column.
        stmt.setInt(1, count);
        stmt.setInt(2, count);
        stmt.setString(3, sequenceName);
        return stmt;
    }

    /**
     * 初始化序列，如果序列不存在，插入默认值 1
     *
     * @param conn 数据库连接
     * @throws SQLException SQL 异常
     */
    private void initSequence(DruidPooledConnection conn) throws SQLException {
        // Runs inside the caller's open transaction, so a later failure rolls the new row back as
        // well.
        String insertSql = "INSERT INTO sequence (sequence_name, current_value, increment) VALUES (?, 1, 1)";
        try (PreparedStatement stmt = conn.prepareStatement(insertSql)) {
            stmt.setString(1, sequenceName);
            stmt.executeUpdate();
        }
    }

    /**
     * 批量生成序列
     *
     * @param count        序列数量
     * @param currentValue 当前的序列值
     * @param increment    步长
     * @return 批量生成的序列
     */
    private static long[] batchIds(int count, long currentValue, int increment) {
        // The array length equals count, so zero gives an empty array.
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            // Builds an arithmetic progression from currentValue; with increment 1, index i maps
            // to currentValue + i, for example 5 + 2 = 7 at index 2.
            ids[i] = currentValue + (i * increment);
        }
        return ids;
    }

    /**
     * 安静地关闭 ResultSet
     *
     * @param rs ResultSet
     */
    private void closeQuietly(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * 安静地关闭 PreparedStatement
     *
     * @param stmt PreparedStatement
     */
    private void closeQuietly(PreparedStatement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * 安静地关闭 DruidPooledConnection
     *
     * @param conn DruidPooledConnection
     */
    private void closeQuietly(DruidPooledConnection conn) {
        if (conn != null) {
            try {
                // Close failures are swallowed so they cannot replace the result or the exception
                // already leaving the calling method.
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
