// 替身：af-v4 的实体服务，此处为空组件，仅供 LogicService 注入并交给业务逻辑
package com.af.v4.system.common.jpa.service;

import org.springframework.stereotype.Component;

@Component
public class EntityService {
}
