// Stand-in for the platform's HTTP method of a web request.
package kd.bos.kcf.message;

public enum HttpMethod {
    Get, Post, Put, Delete
}
