// 替身：af-v4 resource 模块的缓存键
package com.af.v4.system.common.resource.cache;

public class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String params) {
        return "logic:data:" + logicName + ":" + params;
    }

    public static String getLogicDataCacheLockKey(String logicName, String params) {
        return "logic:lock:" + logicName + ":" + params;
    }
}
