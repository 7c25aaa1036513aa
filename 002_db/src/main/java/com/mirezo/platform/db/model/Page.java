package com.mirezo.platform.db.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 分页参数
 * <p>
 * DAO 方法带上此参数时由分页切面自动分页，查询后 total 为总记录数；
 * pageSize 为 {@link PageConstant#NOT_PAGING} 时不分页
 * </p>
 */
@Data
public class Page<T> implements Serializable {

    private static final long serialVersionUID = 3178469232150463587L;

    /**
     * 页码，从 1 开始
     */
    private int pageNo = PageConstant.DEFAULT_PAGE_NO;

    /**
     * 每页大小
     */
    private int pageSize = PageConstant.DEFAULT_PAGE_SIZE;

    /**
     * 总记录数，分页查询后填入
     */
    private long total;

    public Page() {
    }

    /**
     * Values are stored unchecked. A pageSize of PageConstant.NOT_PAGING turns paging off for the
     * call.
     */
    public Page(int pageNo, int pageSize) {
        this.pageNo = pageNo;
        this.pageSize = pageSize;
    }
}
