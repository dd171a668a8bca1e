// 替身：af-v4 resource 模块的插件注册表，按类路径下的 plugin.json 创建插件
package com.af.v4.system.common.resource.mapper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PluginMapper {

    public static final Map<String, Object> pluginMap = new HashMap<>();

    static {
        InputStream in = PluginMapper.class.getClassLoader().getResourceAsStream("plugin.json");
        if (in != null) {
            new JSONObject(new JSONTokener(in)).toMap().forEach((name, className) -> {
                try {
                    pluginMap.put(name, Class.forName((String) className).getConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }
}
