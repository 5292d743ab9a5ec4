/*
 * Lists the three kinds of service an interface definition can have.
 */
package kd.bos.openapi.common.constant;

/**
 * API类型：操作、AI命令、自定义
 */
public enum ApiServiceType {
    OPERATION, AI, CUSTOM
}
