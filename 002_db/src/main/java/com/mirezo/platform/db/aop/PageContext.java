package com.mirezo.platform.db.aop;

import com.mirezo.platform.db.model.Page;
import com.mirezo.platform.db.model.PageConstant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 分页上下文管理类
 * <p>
 * 提供线程安全的分页参数传递机制
 * </p>
 * <p>
 * 使用示例：
 * <pre>
 * // 设置分页
 * PageContext.setPage(page);
 *
 * try {
 *     // 执行查询（自动分页）
 *     List<User> users = userMapper.list();
 *
 * } finally {
 *     // 必须清除，避免内存泄漏
 *     PageContext.clear();
 * }
 * </pre>
 * </p>
 * <p>
 * 注意：请始终在 finally 块中清除上下文，防止线程池场景下内存泄漏
 * </p>
 */
public class PageContext {

    private static final Logger log = LoggerFactory.getLogger(PageContext.class);

    /**
     * 使用静态 ThreadLocal，确保跨类访问安全
     */
    private static final ThreadLocal<Page<?>> PAGE_HOLDER = new ThreadLocal<>();

    /**
     * 设置当前分页信息
     *
     * @param page 分页对象
     */
    public static void setPage(Page<?> page) {
        // A leftover value means an earlier caller skipped clear(); it is logged but still
        // overwritten.
        Page<?> existing = PAGE_HOLDER.get();
        if (existing != null) {
            // 发现之前未清理，记录警告
            log.warn("[PageContext] 检测到残留的分页信息，可能存在未正确清理的情况。" +
                            "线程: {}, 旧Page: {}, 新Page: {}",
                    Thread.currentThread().getName(), existing, page);
        }
        PAGE_HOLDER.set(page);
    }

    /**
     * 获取当前分页信息
     *
     * @return 分页对象，如果不存在返回 null
     */
    public static Page<?> getPage() {
        return PAGE_HOLDER.get();
    }

    /**
     * 清除当前分页信息
     * 务必在 finally 块中调用此方法
     */
    public static void clear() {
        // remove() rather than set(null) drops the thread's map entry, so pooled threads keep no
        // reference to the Page.
        PAGE_HOLDER.remove();
    }

    /**
     * 检查是否存在分页信息
     *
     * @return true 如果存在分页信息
     */
    public static boolean hasPage() {
        return PAGE_HOLDER.get() != null;
    }

    /**
     * 获取页码（便捷方法）
     *
     * @return 页码，如果不存在返回 1
     */
    public static int getPageNo() {
        Page<?> page = PAGE_HOLDER.get();
        return page != null ? page.getPageNo() : PageConstant.DEFAULT_PAGE_NO;
    }

    /**
     * 获取每页大小（便捷方法）
     *
     * @return 每页大小，如果不存在返回 10
     */
    public static int getPageSize() {
        Page<?> page = PAGE_HOLDER.get();
        return page != null ? page.getPageSize() : PageConstant.DEFAULT_PAGE_SIZE;
    }

    /**
     * 获取偏移量（便捷方法，用于直接的 LIMIT/OFFSET 计算）
     *
     * @return 偏移量
     */
    public static long getOffset() {
        Page<?> page = PAGE_HOLDER.get();
        // Non-positive page number or size yields offset 0 instead of a negative offset. Example:
        // page 3, size 20 gives (3-1)*20 = 40.
        if (page != null && page.getPageNo() > 0 && page.getPageSize() > 0) {
            // Cast to long before multiplying so large page numbers cannot overflow int.
            return (long) (page.getPageNo() - 1) * page.getPageSize();
        }
        return 0;
    }
}
