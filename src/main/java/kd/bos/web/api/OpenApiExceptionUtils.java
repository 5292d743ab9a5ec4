/*
 * Turns exceptions raised during API calls into failure responses. dealThrowable walks the cause
 * chain, at most 50 levels, looking for two known message patterns that map to localized messages.
 * Otherwise it joins the top message with getErrorMsg of the last cause reached. getErrorMsg
 * returns a trimmed stack trace prefixed with request details only when a system parameter enables
 * it, and otherwise just the trace id.
 */
package kd.bos.web.api;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.kcf.ServiceContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 异常处理类
 */
public class OpenApiExceptionUtils {
	
	private static Log log = LogFactory.getLog(OpenApiExceptionUtils.class);
	
	private static final String CRLF ="\r\n\t";
	/**
	 * Bounds the cause walk, so a cyclic cause chain cannot loop forever.
	 */
	private static final int CauseDepth = 50;
	
	 /**
     * 根据异常类型处理错误信息
     * @param e
     * @param ctx
     */
    protected static void dealThrowable(KDException e, ServiceContext ctx){
		Throwable detail = e;
		int errorcount = 0;
		// After the loop, detail is the deepest cause, or the 50th one when the chain is longer.
		while (detail != null && errorcount++ < CauseDepth) {
			if (detail.getCause() instanceof NoSuchPropertyException
					|| (detail.getMessage() != null && detail.getMessage().contains("NoSuchPropertyException"))) {
				ctx.getResponse().fail(ResManager.loadKDString("请确认查询字段是否存在。", "OpenApiExceptionUtils_0", "bos-open-action"));
				return;
			} else if (detail.getMessage() != null && detail.getMessage().contains("kv cache not exists for id")) {
				ctx.getResponse().fail(ResManager.loadKDString("查询超出最大页数范围。", "OpenApiExceptionUtils_1", "bos-open-action"));
				return;
			}
			if (detail.getCause() == null) {
				break;
			}
			detail = detail.getCause();
        }
		String errorMessage = (e.getMessage()==null?"throwable.getMessage() is null":e.getMessage())
				.concat("\r\nCaused by: ")
				.concat(getErrorMsg(detail));
		// A DubboServiceLookup error code changes the status to 400; other codes keep the default
		// status.
		if("DubboServiceLookup".equals(e.getErrorCode()!=null?e.getErrorCode().getCode():null)){
			ctx.getResponse().setStatusCode(400);
		}
		ctx.getResponse().fail(errorMessage);
    }
	
	protected static String getErrorMsg(Throwable throwable){
		if(isShowStackTrace()){
			if(throwable == null){
				return getRequestExtInfo().concat("throwable is null");
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			String result = null;
			try {
				throwable.printStackTrace(pw);
				result = sw.toString().replace(CRLF, "   \n");
			} finally {
              pw.close();
			}
			// Frames after the first RequestContextFilter frame are collapsed into a count. For
			// example, three remaining "at " lines after that point become "... 3 more".
			int pos = result.indexOf("(RequestContextFilter.java");
			String strMoreTemp = "... %s more\r\n";
			String splitTag = "at ";
			if(pos>0){
				int atindexOf = result.indexOf(splitTag,pos);
				result = result.substring(0, atindexOf)
						.concat(String.format(strMoreTemp,result.substring(atindexOf)
								.split(splitTag).length - 1));
			}
			return getRequestExtInfo().concat(result);
		}else{
			// Used when stack traces are disabled; the trace id links the caller to the server
			// log.
			return String.format("TraceId: %s, For detail info, Please contact administrator to view system log.",
					RequestContext.get().getTraceId());
		}
	}

	private static boolean isShowStackTrace(){
		return "true".equals(OpenApiDataServiceFactory.getOpenApiDataService()
				.getSysParameter("api_openlog_showstack","exception_showstacktrace","false"));
	}

    static String getRequestExtInfo(){
     	// Timestamps use ISO-like form with milliseconds and zone offset, for example
     	// 2024-01-01T08:00:00.000+0800.
     	SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
     	return MessageFormat.format("Time:{0},TraceId:{1},WebInstanceId:{2},AccountId:{3},",
    			 sdf.format(TimeServiceHelper.now()),RequestContext.get().getTraceId(),
    			 Instance.getInstanceId(),RequestContext.get().getAccountId());
    }
    
    static String getRequestExtInfo(String msg){
    	return getRequestExtInfo().concat(msg);
    }
}
