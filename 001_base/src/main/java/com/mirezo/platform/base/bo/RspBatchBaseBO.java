/*
 * Response carrying a list of rows of type T next to the inherited code and description, built
 * with the same constructor pattern as the single-payload response.
 */
package com.mirezo.platform.base.bo;

import java.util.List;

/**
 * @Description: 基础消息的方法-泛型
 */
public class RspBatchBaseBO<T> extends RspBaseBO {
    private static final long serialVersionUID = -4763135364475179219L;
    List<T> rows;

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
    }

    public RspBatchBaseBO() {
    }

    public RspBatchBaseBO(String code, String msg) {
        this.setRespCode(code);
        this.setRespDesc(msg);
    }

    public RspBatchBaseBO(String code, String msg, List<T> rows) {
        this.setRespCode(code);
        this.setRespDesc(msg);
        this.setRows(rows);
    }

    /**
     * Unlike the single-payload response, appends the parent's toString after the rows, so the
     * code and description appear as well.
     */
    @Override
    public String toString() {
        return "RspBatchInfoBO{" +
                "rows=" + rows +
                "super=" + super.toString() +
                '}';
    }
}
