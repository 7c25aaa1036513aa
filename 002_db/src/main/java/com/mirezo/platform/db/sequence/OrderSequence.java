package com.mirezo.platform.db.sequence;

import java.sql.SQLException;

/**
 * Hands out ids from one named row of ohaotian_order_sequence, shared by all callers.
 */
public interface OrderSequence {

    /**
     * 生产单值
     *
     * @return
     */
    long nextId() throws SQLException;

    /**
     * 批量生产
     *
     * @param idNum
     * @return
     */
    long[] nextIds(int idNum) throws SQLException;
}
