// 替身：af-v4 resource 模块的资源类型
package com.af.v4.system.common.resource.enums;

public enum ResourceType {
    LOGIC
}
