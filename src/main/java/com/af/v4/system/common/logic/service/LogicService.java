/*
 * Runs named business-logic scripts: run looks up a logic resource and either serves a
 * Redis-cached result, filled under a distributed lock, or calls action directly. action loads the
 * script source, builds the variable map the script sees, picks a data source, and evaluates the
 * script through LogicNewTranService or runExpression. logicMonitor wraps each evaluation and each
 * remote call, times it, logs by elapsed milliseconds and runs an optional cleanup hook, which
 * action uses to clear the dynamic data source. Text parameters are turned into JSON by
 * buildLogicParams, and runAsync runs the same path on a dedicated executor.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteEntityService;
import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.gpt.service.PromptService;
import com.af.v4.system.common.jpa.service.EntityService;
import com.af.v4.system.common.jpa.service.SqlService;
import com.af.v4.system.common.logic.utils.ExceptionHelper;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.cache.CacheKey;
import com.af.v4.system.common.resource.core.ResourceIndexer;
import com.af.v4.system.common.resource.enums.ResourceType;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务逻辑处理
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    /**
     * Log4j logger handed to scripts under the "log" key, separate from LOGGER, which carries this
     * class's own maintenance messages.
     */
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);

    private final SqlService sqlService;

    private final LogicNewTranService logicNewTranService;

    private final RedisService redisService;

    private final RemoteLogicService remoteLogicService;

    private final RemoteEntityService remoteEntityService;

    private final EntityService entityService;

    private final PromptService promptService;

    private final LogicMapper logicMapper;

    /**
     * Executor used only by runAsync, selected by the "logicAsyncTaskExecutor" qualifier.
     */
    private final ThreadPoolTaskExecutor taskExecutor;

    public LogicService(SqlService sqlService, LogicNewTranService logicNewTranService, RedisService redisService, RemoteLogicService remoteLogicService, RemoteEntityService remoteEntityService, EntityService entityService, PromptService promptService, LogicMapper logicMapper, @Qualifier("logicAsyncTaskExecutor") ThreadPoolTaskExecutor taskExecutor) {
        this.sqlService = sqlService;
        this.logicNewTranService = logicNewTranService;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.remoteEntityService = remoteEntityService;
        this.entityService = entityService;
        this.promptService = promptService;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
    }

    /**
     * 执行业务逻辑
     *
     * @param logicName  逻辑名称
     * @param param      请求参数
     * @param dataSourceName 业务使用的数据源
     * @return              结果
     */
    @SuppressWarnings("unchecked")
    public Object run(String logicName, JSONObject param, String dataSourceName) {

        // The resource supplies the alias used for logging and script lookup, the cache flag, and
        // the cache lifetime that is passed to redisService.set and logged as seconds.
        LogicMapper.LogicResource<String> resource = logicMapper.getValue(logicName);

        String name = resource.getAlias();

        boolean cache = resource.getCache();
        long time = resource.getTime();


        LOGGER.info("维护信息:开始执行Logic[" + name + "]，cacheInfo：[" + cache + "," + time + "]，params：" + param);

        if (cache) {

            // Sorting the keys with a TreeMap makes the cache key independent of JSON key order,
            // so {"b":1,"a":2} and {"a":2,"b":1} both become {a=2, b=1}; param must be non-null
            // when caching is on.
            String paramsStr = new TreeMap<>(param.toMap()).toString();

            String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);

            //不为空直接返回
            Object result = redisService.get(cacheKey);

            // A cached value is returned without running the script or taking the lock.
            if (result != null) {
                LOGGER.debug("维护信息:Logic[" + name + "]命中缓存");
                return result;
            }
            //分布式锁
            AtomicReference<Object> returnResult = new AtomicReference<>();
            String cacheLockKey = CacheKey.getLogicDataCacheLockKey(logicName, paramsStr);
            redisService.lock(cacheLockKey, 60, 300, () -> {
                //二次查询
                Object newResult = redisService.get(cacheKey);
                if (newResult == null) {
                    newResult = this.action(resource, param, dataSourceName);
                    // Null results and a non-positive time are not stored, so with time 0 every
                    // call runs the script under the lock.
                    if (newResult != null && time > 0) {
                        redisService.set(cacheKey, newResult, time);
                        LOGGER.debug("维护信息:Logic[" + name + "]" + "缓存成功，存活时间：" + time + "秒");
                    }
                } else {
                    LOGGER.debug("维护信息:Logic[" + name + "]命中缓存");
                }
                returnResult.set(newResult);
            });
            // Returns whatever the callback set; the reference stays null if the callback did not
            // run.
            return returnResult.get();
        }
        return this.action(resource, param, dataSourceName);
    }
    
    /**
     * A null data source makes action fall back to the one configured for the logic.
     */
    public Object run(String name, JSONObject param) {
    	return this.run(name, param, null);
    }

    public Object run(String name, String str) {
        return this.run(name, buildLogicParams(str));
    }

    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // supplyAsync wraps thrown exceptions in a CompletionException, so a ServiceException is
        // found as the cause; every failure is logged and the future completes with null instead
        // of exceptionally.
        return CompletableFuture.supplyAsync(() -> this.run(name, param), taskExecutor)
                .exceptionally(throwable -> {
                    Throwable cause = throwable.getCause();
                    if (cause instanceof ServiceException serviceException) {
                        LOGGER.error("发生服务端异常.\n {}", serviceException.getDetailMessage());
                    } else {
                        LOGGER.error("发生其他异常.", throwable);
                    }
                    return null;
                });
    }

    public CompletableFuture<Object> runAsync(String name, String str) {
        return runAsync(name, buildLogicParams(str));
    }

    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("维护信息:开始远程调用" + serviceName + "的Logic[" + logicName + "]，参数：" + params);
        // Timed by logicMonitor with no cleanup hook, so the data source setting is not touched
        // for remote calls.
        return (JSONObject) logicMonitor(logicName, () -> {
            R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params, "inner");
            return logicResult.parseResponseJson();
        });
    }


    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return this.remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 处理请求参数
     *
     * @param resource       逻辑资源
     * @param param          请求参数
     * @param dataSourceName 业务使用的数据源
     * @return 结果
     */
    private Object action(LogicMapper.LogicResource<String> resource, JSONObject param, String dataSourceName) {

        String name = resource.getAlias();

        String path = resource.getPath();

        // A missing path is reported as a ServiceException naming the alias before any source is
        // loaded.
        if (Optional.ofNullable(path).isEmpty()) {
            throw new ServiceException("业务逻辑未找到: " + name);
        }

        String source = ResourceIndexer.getString(ResourceType.LOGIC, name, path);

        // 参数
        Map<String, Object> params = new HashMap<>(PluginMapper.pluginMap);
        // Starts from a copy of PluginMapper.pluginMap, so the fixed keys put here replace any
        // plugin of the same name without changing the shared map.
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("entity", entityService);
        params.put("remoteEntity", remoteEntityService);
        params.put("sql", sqlService);
        params.put("prompt", promptService);
        params.put("redis", redisService);
        // Exposing this service lets a script call other logic through the same run path,
        // including its cache and timing.
        params.put("logic", this);

        // logicMonitor calls DynamicDataSource.clearDataSource after the script returns or throws,
        // so a data source switch does not stay on the thread afterwards.
        return logicMonitor(name, () -> {

            // Copied into a local because the captured parameter cannot be reassigned inside the
            // lambda.
            String dataSource = dataSourceName;

            if (Optional.ofNullable(dataSource).isEmpty()) {
                // Without an explicit data source, the "dataSource" entry of the logic's
                // configuration decides.
                Map<String, String> res = logicMapper.getRes(name);
                dataSource = res.get("dataSource");
            }

            if (Optional.ofNullable(dataSource).isPresent()) {
                LOGGER.info("维护信息:Logic[" + name + "]使用数据源：" + dataSource);

                // The data source is switched only when it differs from the one already set.
                if (!Objects.equals(dataSource, DynamicDataSource.getDataSource())) {
                    DynamicDataSource.setDataSource(dataSource);
                }

                // With a data source the script runs through logicNewTranService rather than
                // runExpression.
                return logicNewTranService.runNewTranExpression(source, params);
            }

            // With no data source at all, the thread's setting is reset to null before the script
            // runs.
            DynamicDataSource.setDataSource(null);

            return this.runExpression(source, params);
        }, DynamicDataSource::clearDataSource);
    }

    public Object runExpression(String source, Map<String, Object> params) {
        try {
            // A null script result becomes an empty string, so run caches "" for such scripts
            // instead of skipping the cache.
            return Optional.ofNullable(Expression.run(source, params)).orElse("");
        } catch (Exception ex) {
            // Every exception from the script is converted, so callers only see ServiceException.
            throw buildServiceException(ex);
        }
    }

    private ServiceException buildServiceException(Exception e) {

        ServiceException serviceException = null;

        // A ServiceException is kept as is; one thrown through reflection arrives as the cause
        // inside an InvocationTargetException and is unwrapped; anything else becomes a generic
        // internal-error exception.
        if (e instanceof ServiceException se) {
            serviceException = se;
        } else {
            Throwable cause = e.getCause();
            if (cause instanceof InvocationTargetException targetException && targetException.getTargetException() instanceof ServiceException se) {
                serviceException = se;
            }
        }

        if (Optional.ofNullable(serviceException).isEmpty()) {
            serviceException = new ServiceException();
            serviceException.setMessage("服务器内部错误");
        }

        // The detail message is filled only when empty, so an existing one survives; the stack
        // text comes from the original exception e, not the unwrapped one.
        if (StringUtils.isEmpty(serviceException.getDetailMessage())) {
            String stack = ExceptionLogService.getErrorInfo(ExceptionHelper.stackToString(e), ExceptionLogService.BusinessType.LOGIC);
            serviceException.setDetailMessage(stack);
        }
        return serviceException;
    }


    /**
     * 建立Logic请求参数
     * @param str 字符串
     * @return JSON
     */
    private JSONObject buildLogicParams(String str) {
        JSONObject param = null;
        str = str.trim();
        // Text enclosed in angle brackets is passed whole under "xml", e.g. "<a>1</a>" becomes
        // {"xml":"<a>1</a>"}.
        if (str.startsWith("<") && str.endsWith(">")) {
            param = new JSONObject();
            param.put("xml", str);
        } else {
            Object json = new JSONTokener(str).nextValue();
            if (json instanceof JSONObject) {
                param = (JSONObject) json;
                // When "data" holds an object, that object becomes the parameters and the full
                // original text is added as "standardData": {"data":{"id":1}} yields
                // {"id":1,"standardData":"{\"data\":{\"id\":1}}"}; a non-object "data" leaves the
                // outer object unchanged.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject) {
                        param = (JSONObject) dataParam;
                        param.put("standardData", new JSONObject(str).toString());
                    }
                }
            } else if (json instanceof JSONArray) {
                // Arrays are wrapped under "arr"; a scalar JSON value such as 42 leaves param
                // null.
                param = new JSONObject();
                param.put("arr", json);
            }
        }
        return param;
    }


    @FunctionalInterface
    interface Process {
        Object apply();
    }

    @FunctionalInterface
    interface Finally {
        void apply();
    }

    private Object logicMonitor(String name, Process process, Finally finallyFun) {
        long begin = System.currentTimeMillis();
        try {
			return process.apply();
        } finally {
            // The cleanup runs in the finally block before the timing log, so it also runs when
            // process throws.
            if (finallyFun != null) {
                finallyFun.apply();
            }
            long end = System.currentTimeMillis();
            long time = end - begin;
            String message =  "维护信息:Logic[" + name + "]处理耗时:" + time;
            // Thresholds are in milliseconds: 8000 or more logs an error, 4000 to 7999 a warning,
            // less an info line; a 5200 ms run logs a warning.
            if (time >= 8000) {
                LOGGER.error(message);
            } else if (time >= 4000) {
                LOGGER.warn(message);
            } else {
                LOGGER.info(message);
            }
        }
    }

    private Object logicMonitor(String name, Process process) {
        return this.logicMonitor(name, process, null);
    }
}
