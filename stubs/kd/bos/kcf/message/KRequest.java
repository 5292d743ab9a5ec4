// Stand-in for the platform's web request: the servlet request, its body and its query parameters.
package kd.bos.kcf.message;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class KRequest {
    private final HttpServletRequest request;
    private final String body;
    private final Map<String, Object> parameters = new LinkedHashMap<>();

    public KRequest(HttpServletRequest request, String body) {
        this.request = request;
        this.body = body;
        request.getParameterMap().forEach((name, values) -> parameters.put(name, values[0]));
    }

    /** The body text, or null when the request has none. */
    public Object getData() {
        return body == null || body.isEmpty() ? null : body;
    }

    public HttpMethod getMethod() {
        String method = request.getMethod();
        return HttpMethod.valueOf(method.charAt(0) + method.substring(1).toLowerCase());
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public Reader getReader() {
        return new Reader();
    }

    public String getRelativeUrl() {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    private String getHeader(String name) {
        return request.getHeader(name);
    }

    public class Reader {
        public String readBody() {
            return body;
        }

        public Object read() {
            return parameters;
        }
    }
}
