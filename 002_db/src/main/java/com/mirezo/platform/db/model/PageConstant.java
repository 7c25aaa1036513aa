/*
 * Constants for paging: a sentinel for no paging, the default page number and size, and a
 * page-size cap.
 */
package com.mirezo.platform.db.model;

/**
 * 分页相关常量
 */
public class PageConstant {
    private PageConstant() {}
    public static final int NOT_PAGING = -1;
    public static final int DEFAULT_PAGE_NO = 1;
    public static final int DEFAULT_PAGE_SIZE = 10;
    /** 最大页面尺寸 */
    public static final int MAX_PAGE_SIZE = 1000;
}
