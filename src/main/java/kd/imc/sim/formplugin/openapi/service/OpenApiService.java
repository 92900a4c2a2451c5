/*
 * Contract for open API handlers: one request value in, one ApiResult out.
 */
package kd.imc.sim.formplugin.openapi.service;

import kd.bos.entity.api.ApiResult;
import kd.imc.sim.common.vo.openapi.RequestVo;

/**
 * 开放接口服务
 */
public interface OpenApiService {
    ApiResult processer(RequestVo requestVo);
}
