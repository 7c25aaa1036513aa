/*
 * Generic response carrying one payload of type T next to the inherited response code and
 * description, which the constructors set through inherited setters.
 */
package com.mirezo.platform.base.bo;

/**
 * @Description: 统一返回结构泛型
 */
public class RspBaseTBO<T> extends RspBaseBO {

    private static final long serialVersionUID = 1540692518933796949L;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    private T data;

    public RspBaseTBO() {
    }

    public RspBaseTBO(String code, String msg) {
        this.setRespCode(code);
        this.setRespDesc(msg);
    }

    public RspBaseTBO(String code, String msg, T data) {
        this.setRespCode(code);
        this.setRespDesc(msg);
        this.setData(data);
    }

    /**
     * Prints only the payload, not the inherited code or description.
     */
    @Override
    public String toString() {
        return "RspBaseTBO{" +
                "data=" + data +
                '}';
    }
}
