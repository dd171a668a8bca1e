// 替身：af-v4 远程业务逻辑服务，由本进程的 LogicService 代为执行
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.logic.service.LogicService;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class RemoteLogicService {

    private final LogicService logicService;

    public RemoteLogicService(@Lazy LogicService logicService) {
        this.logicService = logicService;
    }

    public R<Object> run(String serviceName, String logicName, String params, String source) {
        try {
            return new R<>(R.SUCCESS, null, JSONObject.valueToString(logicService.run(logicName, params)));
        } catch (ServiceException e) {
            return new R<>(R.FAIL, e.getMessage(), null);
        }
    }
}
