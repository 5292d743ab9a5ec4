/*
 * Serves the Swagger API documentation as JSON. It reads the appId parameter, falling back to bos
 * when it is blank, asks that app's ApiSwaggerService for the document string, and writes the
 * string unchanged to the response.
 */
package kd.bos.web.actions;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.web.DispatchServiceHelper;

/**
 * Swagger Action
 *
 */
public class SwaggerAction {

    private static Log log = LogFactory.getLog(SwaggerAction.class);


    public SwaggerAction() {
    }

    /**
     * 返回所有Api文档信息
     *
     * @param request  HttpServletRequest
     * @param response HttpServletResponse
     * @throws IOException
     */
    public void getSwaggerApiInfo(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Set before getParameter so that parameter values are decoded as UTF-8.
        request.setCharacterEncoding("UTF-8");
        String appId = request.getParameter("appId");
        if (StringUtils.isBlank(appId)) {
            appId = "bos";
        }
        String value = DispatchServiceHelper.invokeBOSServiceByAppId(appId, "ApiSwaggerService",
                "getSwaggerApiInfo");
        ActionUtil.writeResponseJson(response, value);
    }

}
