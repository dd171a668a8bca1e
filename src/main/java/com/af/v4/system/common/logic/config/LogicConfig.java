package com.af.v4.system.common.logic.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 业务逻辑配置
 */
@Configuration
public class LogicConfig {

    /**
     * 异步执行业务逻辑的线程池
     */
    @Bean("logicAsyncTaskExecutor")
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        return new ThreadPoolTaskExecutor();
    }
}
