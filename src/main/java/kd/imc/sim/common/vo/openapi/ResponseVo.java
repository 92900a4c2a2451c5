/*
 * Wraps the platform's ApiResult factories for open-API replies; fail takes the error code first
 * and passes it second, in the platform's message-then-code order.
 */
package kd.imc.sim.common.vo.openapi;

import kd.bos.entity.api.ApiResult;

/**
 * 开放接口响应
 */
public class ResponseVo {

    public static ApiResult success(Object data) {
        return ApiResult.success(data);
    }

    public static ApiResult success(String msg, String data) {
        ApiResult result = ApiResult.success(data);
        result.setMessage(msg);
        return result;
    }

    public static ApiResult fail(String errorCode, String msg) {
        return ApiResult.fail(msg, errorCode);
    }
}
