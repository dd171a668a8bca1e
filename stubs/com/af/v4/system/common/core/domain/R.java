// 替身：af-v4 core 模块的远程调用响应
package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONTokener;

public record R<T>(int code, String msg, T data) {

    public static final int SUCCESS = 200;

    public static final int FAIL = 500;

    /**
     * 成功时把数据解析为 JSON，失败时抛出异常
     */
    public Object parseResponseJson() {
        if (code != SUCCESS) {
            throw new ServiceException(msg);
        }
        return new JSONTokener(String.valueOf(data)).nextValue();
    }
}
