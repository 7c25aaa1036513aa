/*
 * Serializable base for response objects, holding a response code and a response description with
 * plain accessors.
 */
package com.mirezo.platform.base.bo;

import java.io.Serializable;

/**
 * @Description: 统一返回结构基类，包含返回码和返回描述
 */
public class RspBaseBO implements Serializable {

    private static final long serialVersionUID = 2402412530227574537L;

    /**
     * 返回码
     */
    private String respCode;

    /**
     * 返回描述
     */
    private String respDesc;

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    @Override
    public String toString() {
        // Subclasses that don't override this print only these two fields, and a null field shows
        // as respCode='null'.
        return "RspBaseBO{" +
                "respCode='" + respCode + '\'' +
                ", respDesc='" + respDesc + '\'' +
                '}';
    }
}
