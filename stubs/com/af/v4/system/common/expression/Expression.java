// 替身：af-v4 的表达式语言，交给 Spring SpEL 执行，参数表为根对象
package com.af.v4.system.common.expression;

import java.util.Map;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.MapAccessor;
import org.springframework.expression.spel.support.StandardEvaluationContext;

public class Expression {

    private static final ExpressionParser PARSER = new SpelExpressionParser();

    public static Object run(String source, Map<String, Object> params) {
        StandardEvaluationContext context = new StandardEvaluationContext(params);
        context.addPropertyAccessor(new MapAccessor());
        return PARSER.parseExpression(source).getValue(context);
    }
}
