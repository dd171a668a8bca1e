package com.af.v4.system.common.logic.service;

/**
 * 异常日志
 */
public class ExceptionLogService {

    /**
     * 业务类型
     */
    public enum BusinessType {
        LOGIC
    }

    /**
     * 组装异常详情：业务类型和堆栈
     */
    public static String getErrorInfo(String stack, BusinessType type) {
        return "业务类型：" + type + "\n" + stack;
    }
}
