/*
 * Numeric limits and two-character codes for data export: sheet, page and write sizes, how a batch
 * query is split, the states of an export task, and its tags.
 */
package com.mirezo.platform.base.constant;

/**
 * The same code appears in several groups; for example "01" is BATCH_TYPE_PAGE,
 * TASK_STATUS_WAITING and EXPORT_PLATFORM_BATCH, so a value means something only within its own
 * group. The sizes nest evenly: 500000 is 50 times 10000, and 10000 is 10 times 1000.
 */
public class ExportConstant {

    //导出EXCEL时SHEET分割数
    public static final int EXPORT_EXCEL_SHEET_SEPARATE = 500000;
    // 每次批量导出数据量
    public static final int EXPORT_PAGE_SIZE = 10000;
    //导出写入EXCEL数
    public static final int EXPORT_WRITE_SIZE = 1000;

    //字段长度
    public final static Integer EXPORT_CELL_WIDTH = 4500;
    public final static Integer EXPORT_DEFAULT_CELL_WIDTH = 18;
    // 一次性查完的方式
    public static final String BATCH_TYPE_NORMAL = "00";
    // 固定页面大小（不查总页面数，都是分批查出M条数据，直到查不满M条为止）
    public static final String BATCH_TYPE_PAGE = "01";
    // 查出总页面数，走正常分页查询
    public static final String BATCH_TYPE_PAGE_WITH_COUNT = "02";
    // 自定义分批查询，全靠传的值
    public static final String BATCH_TYPE_CUSTOM = "03";
    // 待执行
    public static final String TASK_STATUS_WAITING = "01";
    // 执行中
    public static final String TASK_STATUS_EXECUTING = "02";
    // 执行成功
    public static final String TASK_STATUS_SUCCESS = "03";
    // 执行失败
    public static final String TASK_STATUS_FAILURE = "04";
    // 执行完成(已下载)
    public static final String TASK_STATUS_COMPLETE = "05";
    // 已停止
    public static final String TASK_STATUS_STOP = "06";
    // 合并
    public static final String TASK_TAG_MERGE = "MERGE";
    // 执行
    public static final String TASK_TAG_EXECUTE = "EXECUTE";

    /**
     * 签发平台
     */
    public static final String EXPORT_PLATFORM_BATCH = "01"; //批量签发平台



}
