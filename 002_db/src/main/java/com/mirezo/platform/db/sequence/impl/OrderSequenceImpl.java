/*
 * Hands out numeric order ids from a database row keyed by the sequence name, advancing that row's
 * current_value by its step. Each call borrows a pooled connection, turns off auto-commit, runs
 * the increment update first, then reads the new value back with a locking select and commits. The
 * single path returns the new value itself. The batch path advances the row by step times the
 * count and rebuilds the earlier ids from the value read back.
 */
package com.mirezo.platform.db.sequence.impl;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;
import com.mirezo.platform.db.sequence.OrderSequence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OrderSequenceImpl implements OrderSequence {

    private String sequenceName;
    private DruidDataSource dataSource;

    private static final String QUERY_CURRENT_VALUE = "select current_value, step from ohaotian_order_sequence where name = ? for update";
    private static final String UPDATE_CURRENT_VALUE = "update ohaotian_order_sequence set current_value = current_value + step  where name = ?";
    private static final String UPDATE_BATCH_CURRENT_VALUE = "update ohaotian_order_sequence set current_value = current_value + (step * ?)  where name = ?";

    public OrderSequenceImpl(String sequenceName, DruidDataSource dataSource) {
        this.sequenceName = sequenceName;
        this.dataSource = dataSource;
    }

    @Override
    public long nextId() throws SQLException {
        try (DruidPooledConnection conn = dataSource.getConnection();
             PreparedStatement psUpdate = createUpdatePreparedStatement(conn);
             PreparedStatement psQuery = createPreparedStatement(conn)) {
            // Auto-commit is off so the update and the select form one transaction, and the value
            // read back is the one this call wrote.
            conn.setAutoCommit(false);
            psUpdate.execute();

            try (ResultSet rs = psQuery.executeQuery()) {
                if (rs.next()) {
                    // The id is the value after the increment, e.g. current 100 with step 1 yields
                    // 101.
                    long id = rs.getLong("current_value");
                    conn.commit();
                    return id;
                } else {
                    // Thrown before any commit, so the increment is never committed when the named
                    // row is missing.
                    throw new IllegalArgumentException("Can't find " + sequenceName + " from table ohaotian_order_sequence, please create sequence. ");
                }
            }

        }
    }

    private PreparedStatement createUpdatePreparedStatement(DruidPooledConnection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(UPDATE_CURRENT_VALUE);
        ps.setString(1, sequenceName);
        return ps;
    }

    private PreparedStatement createPreparedStatement(DruidPooledConnection conn) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(QUERY_CURRENT_VALUE);
        ps.setString(1, sequenceName);
        return ps;
    }

    @Override
    public long[] nextIds(int idNum) throws SQLException {
        try (DruidPooledConnection conn = dataSource.getConnection();
             PreparedStatement psUpdate = createUpdateBatchPreparedStatement(conn, idNum);
             PreparedStatement psQuery = createPreparedStatement(conn)) {

            conn.setAutoCommit(false);
            psUpdate.execute();

            try (ResultSet rs = psQuery.executeQuery()) {
                if (rs.next()) {
                    long id = rs.getLong("current_value");
                    // The step is read back because batchIds needs it to work out the earlier ids
                    // from the final value.
                    int step = rs.getInt("step");
                    long[] ids = batchIds(idNum, id, step);
                    conn.commit();
                    return ids;
                } else {
                    throw new IllegalArgumentException("Can't find " + sequenceName + " from table ohaotian_order_sequence, please create sequence. ");
                }
            }

        }
    }

    private static long[] batchIds(int idNum, long id, int step) {
        long[] ids = new long[idNum];
        //生产单值方法是先获取下一个值，所以这里表示，ID是倒序取出来，需要把最后生成的参数，判断为最大值，最先生成的，判断为最小值，所以从最大开始赋值
        for (int i = idNum; i > 0; i--) {
            // Example: idNum 3, step 10, stored value moved from 100 to 130; i=3 gives ids[2]=130,
            // i=2 gives ids[1]=120, i=1 gives ids[0]=110, so the array ascends and ends at the
            // read value.
            ids[i - 1] = id - (step * (idNum - i));
        }
        return ids;
    }

    private PreparedStatement createUpdateBatchPreparedStatement(DruidPooledConnection conn, int idNum) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(UPDATE_BATCH_CURRENT_VALUE);
        // The count scales the step in SQL, so idNum 0 leaves the row unchanged and batchIds
        // returns an empty array.
        ps.setInt(1, idNum);
        ps.setString(2, sequenceName);
        return ps;
    }
}
