// Stand-in for the platform's web layer: starts Jetty on 127.0.0.1, registers the stand-in services, sets the
// request context (account and tenant from settings, user and third-party app from the X-Api-User and
// X-Api-3rdApp headers, login IP from the peer) and hands each route to the open-API code.
package kd.bos.web;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.kcf.message.KRequest;
import kd.bos.kcf.message.KResponse;
import kd.bos.openapi.action.api.operation.ApiQuery;
import kd.bos.openapi.action.api.operation.ApiSave;
import kd.bos.openapi.action.api.operation.ApiSubmit;
import kd.bos.openapi.action.api.operation.ApiUnAudit;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ApiService;
import kd.bos.service.ApiSwaggerService;
import kd.bos.service.ApiV2Services;
import kd.bos.service.FormService;
import kd.bos.service.ILogService;
import kd.bos.service.OperationWebApi;
import kd.bos.service.QueryService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.actions.SwaggerAction;
import kd.bos.web.api.AIServiceType;
import kd.bos.web.api.ApiServiceType;
import kd.bos.web.api.CustomApiServiceType;

public class HostServer extends HttpServlet {
    private static final Pattern V1 = Pattern.compile("/kapi/v1/([^/]+)/([^/]+)");
    private static final Pattern CUSTOM = Pattern.compile("/kapi/app/([^/]+)/([^/]+)");
    private static final Pattern V2 = Pattern.compile("/kapi/v2/([^/]+)");

    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("host.port", 8080)).join();
    }

    public static Server start(int port) throws Exception {
        DispatchServiceHelper.register("ApiService", new ApiService());
        DispatchServiceHelper.register("OperationWebApi", new OperationWebApi());
        DispatchServiceHelper.register("QueryService", new QueryService());
        DispatchServiceHelper.register("FormService", new FormService());
        DispatchServiceHelper.register("ILogService", new ILogService());
        DispatchServiceHelper.register("QueryApiService", new ApiV2Services.Query());
        DispatchServiceHelper.register("SaveApiService", new ApiV2Services.Save());
        DispatchServiceHelper.register("SubmitApiService", new ApiV2Services.Submit());
        DispatchServiceHelper.register("UnAuditApiService", new ApiV2Services.UnAudit());
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "number", new QFilter[0])) {
            String number = app.getString("number");
            DispatchServiceHelper.register(number + ":ApiSwaggerService", new ApiSwaggerService(number));
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HostServer()), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String user = req.getHeader("X-Api-User");
        RequestContext.set(new RequestContext(System.getProperty("host.account", "demo_account"),
                System.getProperty("host.tenant", "demo_tenant"), user == null ? 0L : Long.parseLong(user),
                req.getHeader("X-Api-3rdApp"), req.getRemoteAddr()));
        String path = req.getRequestURI();
        if ("/swagger".equals(path)) {
            new SwaggerAction().getSwaggerApiInfo(req, resp);
            return;
        }
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        Matcher m;
        if ((m = V2.matcher(path)).matches()) {
            v2(m.group(1), body, req, resp);
            return;
        }
        Map<String, Object> env = new HashMap<>();
        ServiceType type;
        if ((m = V1.matcher(path)).matches()) {
            type = new ApiServiceType();
            env.put("formId", m.group(1));
            env.put("operationId", m.group(2));
        } else if ((m = CUSTOM.matcher(path)).matches()) {
            type = new CustomApiServiceType();
            env.put("appId", m.group(1));
            env.put("servicename", m.group(2));
        } else if ("/kapi/ai".equals(path)) {
            type = new AIServiceType();
        } else {
            resp.sendError(404);
            return;
        }
        KResponse response = new KResponse();
        ServiceContext ctx = new ServiceContext(new KRequest(req, body), response, env, null);
        try {
            if (req.getParameter("meta") != null) {
                type.meta(ctx);
            } else {
                type.execute(ctx);
            }
        } catch (KDException e) {
            response.fail(e.getMessage());
            response.setStatusCode(500);
        }
        write(resp, response.getStatusCode(), response.getBody());
    }

    private static void v2(String apiNumber, String body, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        DynamicObject[] apis = BusinessDataServiceHelper.load("openapi_apilist", "",
                new QFilter[] {new QFilter("number", "=", apiNumber), new QFilter("enable", "=", Boolean.TRUE)});
        if (apis.length == 0) {
            resp.sendError(404);
            return;
        }
        OpenApiData apiData = new OpenApiData();
        apiData.setApiId(Long.valueOf(apis[0].getString("id")));
        apiData.setApiNumber(apiNumber);
        apiData.setApiName(apis[0].getString("name"));
        apiData.setUrl(req.getRequestURI());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Enumeration<String> names = req.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            headers.put(name, req.getHeader(name));
        }
        ApiServiceData<?> result;
        try {
            OpenApiContext.setInputParameter(body);
            JSONObject data = body.isBlank() ? new JSONObject() : JSON.parseObject(body);
            OpenApiRequest<Map<String, Object>> request = new OpenApiRequest<>(data, headers, apiData, req.getRequestURL().toString());
            AbstractEntryApiOperation<Void, ?> operation;
            switch (apis[0].getString("operation")) {
                case "query":
                    operation = new ApiQuery(request);
                    break;
                case "save":
                    operation = new ApiSave(request);
                    break;
                case "submit":
                    operation = new ApiSubmit(request);
                    break;
                default:
                    operation = new ApiUnAudit(request);
            }
            operation.validator();
            result = operation.invoke(null);
        } catch (OpenApiException e) {
            result = ApiServiceData.of(false, null, 0L, e);
        } finally {
            OpenApiContext.setInputParameter(null);
        }
        write(resp, result.getStatusCode(), JSON.toJSONString(result, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }

    private static void write(HttpServletResponse resp, int status, String body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(body);
    }
}
