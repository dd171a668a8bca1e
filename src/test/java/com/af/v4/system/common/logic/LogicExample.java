package com.af.v4.system.common.logic;

import com.af.v4.system.common.logic.service.LogicService;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：启动容器，执行一个业务逻辑并打印结果。参数：逻辑名，JSON 或 XML 参数
 */
public class LogicExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4")) {
            System.out.println(context.getBean(LogicService.class).run(args[0], args[1]));
        }
    }
}
