package com.af.v4.system.common.logic.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 异常工具
 */
public class ExceptionHelper {

    /**
     * 异常堆栈转为文本
     */
    public static String stackToString(Throwable e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
