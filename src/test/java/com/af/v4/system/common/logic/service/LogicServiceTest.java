package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import static org.junit.jupiter.api.Assertions.*;

class LogicServiceTest {

    private static AnnotationConfigApplicationContext context;

    private static LogicService logic;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext("com.af.v4");
        logic = context.getBean(LogicService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void runGivesDataAndPlugins() {
        int first = (Integer) logic.run("plugin", new JSONObject("{n: 2}"));
        assertEquals(first + 3, logic.run("plugin", new JSONObject("{n: 3}")));
    }

    @Test
    void stringParams() {
        assertEquals("<a/>", ((JSONObject) logic.run("echo", " <a/> ")).get("xml"));
        assertEquals(2, ((JSONObject) logic.run("echo", "[1, 2]")).getJSONArray("arr").length());
        JSONObject standard = (JSONObject) logic.run("echo", "{\"data\": {\"a\": 1}}");
        assertEquals(1, standard.get("a"));
        assertEquals("{\"data\":{\"a\":1}}", standard.get("standardData"));
    }

    @Test
    void cacheKeepsResultPerParams() {
        Object first = logic.run("cached", new JSONObject("{a: 1, b: 2}"));
        assertEquals(first, logic.run("cached", new JSONObject("{b: 2, a: 1}")));
        assertNotEquals(first, logic.run("cached", new JSONObject("{a: 2}")));
    }

    @Test
    void dataSourceIsCurrentWhileRunning() {
        assertEquals("db1", logic.run("ds", new JSONObject()));
        assertEquals("db2", logic.run("ds", new JSONObject(), "db2"));
        assertNull(DynamicDataSource.getDataSource());
    }

    @Test
    void runAsyncGivesResultOrNull() throws Exception {
        assertEquals(1, ((JSONObject) logic.runAsync("echo", "{\"a\": 1}").get()).get("a"));
        assertNull(logic.runAsync("fail", new JSONObject()).get());
        assertEquals(1, context.getBean("logicAsyncTaskExecutor", ThreadPoolTaskExecutor.class).getPoolSize());
    }

    /**
     * 容器里另有一个首选线程池，异步逻辑仍用 logicAsyncTaskExecutor
     */
    @Configuration
    static class OtherExecutorConfig {

        @Bean
        @Primary
        ThreadPoolTaskExecutor otherExecutor() {
            return new ThreadPoolTaskExecutor();
        }
    }

    @Test
    void remoteRun() {
        assertEquals(1, logic.remoteRun("other", "echo", new JSONObject("{a: 1}")).get("a"));
        ServiceException e = assertThrows(ServiceException.class, () -> logic.remoteRun("other", "nope", "{}"));
        assertEquals("业务逻辑未找到: nope", e.getMessage());
    }

    @Test
    void errors() {
        assertEquals("业务逻辑未找到: nope", assertThrows(ServiceException.class, () -> logic.run("nope", new JSONObject())).getMessage());
        ServiceException inner = assertThrows(ServiceException.class, () -> logic.run("call", new JSONObject("{logic: 'nope'}")));
        assertEquals("业务逻辑未找到: nope", inner.getMessage());
        assertTrue(inner.getDetailMessage().contains("at com.af.v4"));
        ServiceException other = assertThrows(ServiceException.class, () -> logic.run("fail", new JSONObject()));
        assertEquals("服务器内部错误", other.getMessage());
        assertTrue(other.getDetailMessage().contains("ArithmeticException"));
    }
}
