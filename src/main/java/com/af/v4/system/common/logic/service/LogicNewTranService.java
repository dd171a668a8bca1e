package com.af.v4.system.common.logic.service;

import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在新事务中执行业务逻辑
 */
@Service
public class LogicNewTranService {

    private final LogicService logicService;

    public LogicNewTranService(@Lazy LogicService logicService) {
        this.logicService = logicService;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Object runNewTranExpression(String source, Map<String, Object> params) {
        return logicService.runExpression(source, params);
    }
}
