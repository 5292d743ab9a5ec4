/*
 * Lists the two request methods an interface definition can carry.
 */
package kd.bos.openapi.common.constant;

public enum HttpMethod {
    GET, POST
}
