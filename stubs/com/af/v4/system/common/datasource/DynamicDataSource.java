// 替身：af-v4 datasource 模块的动态数据源，只记录当前线程的数据源名
package com.af.v4.system.common.datasource;

public class DynamicDataSource {

    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    public static String getDataSource() {
        return DATA_SOURCE.get();
    }

    public static void setDataSource(String dataSource) {
        DATA_SOURCE.set(dataSource);
    }

    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }
}
