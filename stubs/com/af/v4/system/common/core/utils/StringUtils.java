// 替身：af-v4 core 模块的字符串工具，沿用 commons-lang3
package com.af.v4.system.common.core.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
