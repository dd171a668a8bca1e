// 替身：af-v4 resource 模块的业务逻辑注册表，读取类路径下的 logic.json
package com.af.v4.system.common.resource.mapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

@Component
public class LogicMapper {

    private final JSONObject logics = new JSONObject(new JSONTokener(LogicMapper.class.getClassLoader().getResourceAsStream("logic.json")));

    public Map<String, String> getRes(String name) {
        JSONObject entry = logics.optJSONObject(name, new JSONObject());
        Map<String, String> res = new HashMap<>();
        entry.keySet().forEach(key -> res.put(key, entry.get(key).toString()));
        return res;
    }

    public LogicResource<String> getValue(String name) {
        JSONObject entry = logics.optJSONObject(name, new JSONObject());
        return new LogicResource<>(name, entry.optBoolean("cache"), entry.optLong("time"), entry.optString("path", null));
    }

    /**
     * 业务逻辑资源
     */
    public static class LogicResource<T> {

        private final String alias;

        private final boolean cache;

        private final long time;

        private final T path;

        LogicResource(String alias, boolean cache, long time, T path) {
            this.alias = alias;
            this.cache = cache;
            this.time = time;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public boolean getCache() {
            return cache;
        }

        public long getTime() {
            return time;
        }

        public T getPath() {
            return path;
        }
    }
}
