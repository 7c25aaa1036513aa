/*
 * Unchecked business error that pairs a message code with its text; each new instance also stores
 * itself in a per-thread slot.
 */
package com.mirezo.platform.base.exception;

/**
 * @Description: 基础异常父类
 */
public class BusinessException extends RuntimeException {
    /**
     * Holds the most recently constructed instance on the current thread; nothing here clears it.
     */
    public static final ThreadLocal<BusinessException> MQ_THREAD_EXCEPTION = new ThreadLocal<>();
    private static final long serialVersionUID = -1814155355569144196L;
    private String msgCode;
    private String[] args;

    public String getMsgCode() {
        return this.msgCode;
    }

    public String[] getArgs() {
        return this.args;
    }

    public String getMsgInfo() {
        return this.getMessage();
    }

    public BusinessException(String msgId, String message) {
        super(message);
        msgCode = msgId;
        MQ_THREAD_EXCEPTION.set(this);
    }

    public BusinessException(String msgId, String message, Throwable cause) {
        super(message, cause);
        // Only this constructor fills args, with the message as its single element.
        args = new String[1];
        args[0] = message;
        msgCode = msgId;
        MQ_THREAD_EXCEPTION.set(this);
    }
}
