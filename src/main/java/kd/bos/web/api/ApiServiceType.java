/*
 * Serves open-API HTTP calls against a business form. execute runs each request inside an
 * idempotency wrapper and checks the client IP, ACL, HTTP method, app, API and user permissions.
 * It then dispatches on the operation id to a remote operation or query service. Most operations
 * go as JSON text to the OperationWebApi service through invokeBOSService, which builds a route
 * from the app id, form id and method name; save, batchsave and draft first take a distributed
 * lock keyed on the request body. Queries either call queryOT directly or read a cached
 * QueryService result in segments and splice them into one JSON envelope. formId, op and pagesize
 * are instance fields that execute sets and the helpers read, so the helpers depend on execute
 * running first.
 */
package kd.bos.web.api;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.message.KRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.query.QueryResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.web.DispatchServiceHelper;
import kd.bos.web.util.DateUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Holds per-request state in instance fields: formId is set inside execute before any remote call,
 * op just before dispatch, and pagesize is changed by paging parameters and capped in
 * dealPageData.
 */
public class ApiServiceType extends ServiceType {

	private Log log = LogFactory.getLog(ApiServiceType.class);

	/**
	 * Names of request query-string parameters; FIELDS and CONDITION are read as fallbacks when
	 * SELECT and FILTER are empty.
	 */
	static final String SELECT = "select";
	static final String FROM = "from";
	static final String TO = "to";
	private static final String PAGE_SIZE = "page_size";
	private static final String PAGE_NO = "page_no";
	static final String FILTER = "filter";
	static final String ORDERBY = "orderby";
	static final String FORMAT = "fmt";

	static final String REQ_PARA_NUMBERS = "numbers";
	static final String REQ_PARA_IDS = "ids";
	static final String REQ_PARA_NUMBER = "number";
	static final String REQ_PARA_ID = "id";
	static final String REQ_PARA_ORG = "org";
	static final String REQ_PARA_APPID = "app";

	/**
	 * Remote service name for the app, API and user permission checks that execute calls.
	 */
	private static final String API_SERVICE = "ApiService";
	private static final String BOS_OPEN_ACTION = "bos-open-action";
	private static final String OPTION_VARIABLES = "optionvariables";
	/**
	 * 根据mc控制是否走缓存查询
	 */
	private static final String API_QUERY_BY_CACHE = "api.querybycache";

	/**
	 * 查询参数配置的缓存键
	 */
	private static final String QUERY_KSQL = "query_ksql";

	static final String FIELDS = "fields";
	static final String CONDITION = "condition";

	/**
	 * Form id of the current request, read by doOperation and doQueryService when building the
	 * service route.
	 */
	private String formId;
	private String op;

	public String getFormId() {
		return formId;
	}

	public String getOperation() {
		return op;
	}

	/**
	 * Localized message with one %s slot for the rejected value, used when page_size or page_no is
	 * not a positive number.
	 */
	private String getErrorInputPara() {
		return ResManager.loadKDString(
				"\u8f93\u5165\u53c2\u6570 %s \u5f02\u5e38\u00b7", "ApiServiceType_8", BOS_OPEN_ACTION);
	}

	private String getErrorNoData() {
		return ResManager.loadKDString(
				"\u8f93\u5165\u53c2\u6570\u5f02\u5e38\uff0c\u672a\u83b7\u53d6\u5230\u9700\u8981\u5904\u7406\u7684\u6570\u636e\u3002",
				"ApiServiceType_5", BOS_OPEN_ACTION);
	}

	/**
	 * Localized message with one %s slot, filled with the required parameter list or the missing
	 * key name.
	 */
	private String getErrorMustParam() {
		return ResManager.loadKDString(
				"\u5fc5\u586b\u53c2\u6570%s\u5fc5\u987b\u586b\u5199\u3002", "ApiServiceType_7", BOS_OPEN_ACTION);
	}

	@Override
	public void execute(ServiceContext ctx) {
		// Start time for the cost figure that the finally block writes to the API log.
		long timeST = System.currentTimeMillis();
		// An AtomicReference lets the lambda store the service id for the finally block; it stays
		// null if the lambda fails before the id is resolved.
		AtomicReference<String> apiserviceId = new AtomicReference<String>();
		try {
			// All checks and the dispatch run as the callback of the idempotency helper, which
			// gets the raw request and its open-API data; the callback's own return value is
			// always null.
			IdempotencyUtil.doIdempotency(ctx.getRequest().getRequest(), ctx.getOpenApiData(), () -> {
				String operation = (String) ctx.getEnvVar("operationId");
				// formId must be set here, before checkClientIP and any remote call, because
				// invokeBOSService reads it from the instance.
				this.formId = (String) ctx.getEnvVar("formId");

				checkClientIP();

				apiserviceId.set(OpenApiUtils.getApiserviceIdforOp(this.formId, operation));

				// The ACL check gets the resolved service id; whatever it throws is handled by the
				// outer catch blocks.
				OpenApiUtils.checkACL(apiserviceId.get());

				String appId = (String) ctx.getRequest().getParameter(REQ_PARA_APPID);
				// Stores the app id on the ServiceType so invokeBOSService can route by it; when
				// the parameter is absent, invokeBOSService looks the app up from the form id.
				setAppId(appId);
				// A true result means the request's HTTP method does not match the one configured
				// for this operation, so the request fails before any permission lookup.
				if (OpenApiUtils.checkHMApiforOp(this.formId, operation, ctx.getRequest().getMethod().toString())) {
					ctx.getResponse()
							.fail(ResManager.loadKDString(
									"\u63a5\u53e3\u8c03\u7528\u201c\u8bf7\u6c42\u65b9\u5f0f\u201d\u4e0e\u8bbe\u7f6e\u7684\u4e0d\u5339\u914d\u3002",
									"ApiServiceType_0", BOS_OPEN_ACTION));
					return null;
				}
				// failMessage stays empty while every check passes; each later check runs only if
				// the earlier ones left it empty, so the first failure is the one reported.
				String failMessage = "";
				Boolean checkAppIsTrue = true;
				// With an explicit app parameter the app is checked by its number; otherwise it is
				// checked through the app that owns the form.
				if (StringUtils.isNotBlank(appId)) {
					checkAppIsTrue = DispatchServiceHelper.invokeBOSService(API_SERVICE, "checkAppByAppNumber",
							new Object[] { appId });
					if (!checkAppIsTrue) {
						failMessage = String.format(ResManager.loadKDString(
								"\u8be5\u63a5\u53e3\u8fd0\u884c\u65f6\u5e94\u7528%s\u5df2\u88ab\u7981\u6b62\u8bbf\u95ee\u3002",
								"ApiServiceType_1", BOS_OPEN_ACTION), appId);
					}
				} else {
					checkAppIsTrue = DispatchServiceHelper.invokeBOSService(API_SERVICE, "checkAppByFormId",
							new Object[] { this.formId });
					if (!checkAppIsTrue) {
						failMessage = String.format(ResManager.loadKDString(
								"\u8be5\u4e1a\u52a1\u5bf9\u8c61%s\u6240\u5728\u5e94\u7528\u5df2\u88ab\u7981\u6b62\u8bbf\u95ee\u3002",
								"ApiServiceType_2", BOS_OPEN_ACTION), this.formId);
					}
				}

				if (failMessage.isEmpty()) {
					Boolean checkApiForbidden = DispatchServiceHelper.invokeBOSService(API_SERVICE,
							"checkApiForbidden", new Object[] { this.formId, operation });
					if (!checkApiForbidden) {
						failMessage = ResManager.loadKDString(
								"\u63a5\u53e3\u4e0d\u5b58\u5728\u6216\u8005\u88ab\u7981\u6b62\u8bbf\u95ee\u3002",
								"ApiServiceType_3", BOS_OPEN_ACTION);
					}
				}

				if (failMessage.isEmpty()) {
					Boolean checkUserIsTrue = true;
					// A KDException from the user check is sent back with its own message and ends
					// the callback, instead of being turned into the generic no-permission
					// message.
					try {
						checkUserIsTrue = DispatchServiceHelper.invokeBOSService(API_SERVICE,
								"checkApiUserIsTrue", new Object[] { this.formId, operation });
					} catch (KDException e1) {
						ctx.getResponse().fail(e1.getMessage());
						return null;
					}
					if (!checkUserIsTrue) {
						failMessage = ResManager.loadKDString(
								"\u8be5\u7528\u6237\u6ca1\u6709\u6b64\u63a5\u53e3\u8bbf\u95ee\u6743\u9650\u3002",
								"ApiServiceType_4", BOS_OPEN_ACTION);
					}
				}

				if (!failMessage.isEmpty()) {
					ctx.getResponse().fail(failMessage);
				} else {
					// op is set only after every check has passed, because invokeApiOperation and
					// queryParamsSetting dispatch on it.
					this.op = (String) ctx.getEnvVar("operationId");
					invokeApiOperation(ctx);
				}
				return null;
			});

		} catch (KDException e) {
			// Framework exceptions are turned into a response by the shared handler; any other
			// exception becomes a fail response with a derived message and is logged.
			OpenApiExceptionUtils.dealThrowable(e, ctx);
			return;
		} catch (Exception ne) {
			String errorMessage = OpenApiExceptionUtils.getErrorMsg(ne);
			ctx.getResponse().fail(errorMessage);
			this.log.error(errorMessage, ne);
			return;
		} finally {
			int timeCost = (int) (System.currentTimeMillis() - timeST);
			// Runs on success and failure alike, logging the elapsed milliseconds together with
			// the API data cached for the resolved service id.
			ApiServiceLogHelper.writeApiLog(ctx, OpenApiLocalCache.getOpenApiData(apiserviceId.get()), timeCost);
		}
	}

	private void checkClientIP() {
		OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
		openApiDataService.checkClientIP();
	}

	/**
	 * Answers with a map holding one entry, "m", set to "metadata " followed by the current date,
	 * and then ends the response.
	 */
	public void meta(ServiceContext ctx) {
		Map<String, Object> meta = new HashMap<>();
		StringBuilder sb = new StringBuilder();
		sb.append("metadata ").append(new Date());
		meta.put("m", sb.toString());
		ctx.getResponse().success(meta);
		ctx.getResponse().end();
	}

	private void invokeApiOperation(ServiceContext ctx) {
		// The body is raw text and may be null, for example on a GET request; only save rejects
		// null here, and the locked operations reject it in doOperationWithRepeated.
		String data = (String) ctx.getRequest().getData();

		if (ctx.getRequest().getMethod() == HttpMethod.Post) {
			ApiServiceLogHelper.LogInfo(data);
		}

		// ret collects the remote result for every branch except query, whose helpers write to the
		// response themselves; responseWritten keeps an empty ret from being appended after them.
		String ret = "";
		boolean responseWritten = false;
		if ("save".equals(this.op)) {
			if (data == null) {
				ctx.getResponse().fail(getErrorNoData());
				return;
			}
			ret = save(this.formId, data);
		} else if ("draft".equals(this.op)) {
			ret = draft(this.formId, data);
		} else if ("load".equals(this.op)) {
			// load and getAttachements take number, id and org from the query string as a JSON
			// object, whatever the HTTP method.
			ret = load(this.formId, buildOpParameter(ctx.getRequest()));
		} else if ("getAttachements".equals(this.op)) {
			ret = executeOperation(this.formId, "getAttachements", buildOpParameter(ctx.getRequest()));
		} else if ("delete".equals(this.op)) {
			// Batch operations take the POST body as-is, or build a JSON object from query
			// parameters for other methods.
			ret = delete(this.formId, buildBatchOpParameter(ctx.getRequest(), data));
		} else if ("audit".equals(this.op)) {
			ret = audit(this.formId, buildBatchOpParameter(ctx.getRequest(), data));
		} else if ("submit".equals(this.op)) {
			ret = submit(this.formId, buildBatchOpParameter(ctx.getRequest(), data));
		} else if ("batchsave".equals(this.op)) {
			ret = batchSave(this.formId, data);
		} else if ("appendentryrows".equalsIgnoreCase(this.op)) {
			ret = doOperation("appendEntryRows", new Object[] { this.formId, data });
		} else if ("deleteentryrows".equalsIgnoreCase(this.op)) {
			ret = doOperation("deleteEntryRows", new Object[] { this.formId, data });
		} else if ("enable".equals(this.op) || "disable".equals(this.op)) {
			ret = executeOperation(this.formId, this.op, buildBatchOpParameter(ctx.getRequest(), data));
		} else if ("query".equals(this.op)) {
			// detailquery=true returns all rows assembled in memory. Otherwise the key-value query
			// runs only when the JVM property api.AllowKVQuery is "true" and the request gives
			// neither select nor filter.
			if ("true".equals(ctx.getRequest().getParameter("detailquery"))) {
				detailQuery(ctx, this.formId);
			} else {
				String select = getSelect(ctx);
				String filter = getFilter(ctx);
				if ("true".equals(System.getProperty("api.AllowKVQuery")) && StringUtils.isEmpty(select)
						&& StringUtils.isEmpty(filter)) {
					queryByParams(ctx, this.formId);
				} else {
					query(ctx, this.formId);
				}
			}
			responseWritten = true;
		} else {
			// Any op not named above goes to the generic executeOperationForWeb with the batch
			// parameter.
			ret = donothing(this.formId, this.op,
					buildBatchOpParameter(ctx.getRequest(), data));
		}
		if (!responseWritten) {
			ctx.getResponse().append(ret);
		}
	}

	/**
	 * Returns the select parameter, or the fields parameter when select is null or empty; it can
	 * still return null.
	 */
	String getSelect(ServiceContext ctx) {
		String select = (String) ctx.getRequest().getParameter(SELECT);
		if (StringUtils.isEmpty(select)) {
			select = (String) ctx.getRequest().getParameter(FIELDS);
		}
		return select;
	}

	/**
	 * Same fallback as getSelect, from filter to condition.
	 */
	String getFilter(ServiceContext ctx) {
		String filter = (String) ctx.getRequest().getParameter(FILTER);
		if (StringUtils.isEmpty(filter)) {
			filter = (String) ctx.getRequest().getParameter(CONDITION);
		}
		return filter;
	}

	/**
	 * Runs a query whose select list, filter template and required parameters come from the stored
	 * API configuration rather than from the request. Request parameters only fill the bracketed
	 * names in the template, for example a filter template "number = [num]" with num=A01 becomes
	 * "number = ?" bound to "A01".
	 */
	private void queryByParams(ServiceContext ctx, String entityId) {
		Map paramsSetting = queryParamsSetting();
		// Missing configuration entries turn into empty strings, so an API with no stored
		// configuration fails the select check below.
		String select = paramsSetting.get("selectparam") == null ? "" : (String) paramsSetting.get("selectparam");
		String filter = paramsSetting.get("filterparam") == null ? "" : (String) paramsSetting.get("filterparam");
		String mustParam = paramsSetting.get("mustparam") == null ? "" : (String) paramsSetting.get("mustparam");
		// 一个map对象存放paramName 与 paramType的映射
		Map paramTypeMap = (Map) paramsSetting.get("getMap");
		String dateEqualStr = paramsSetting.get("dateEqualStr") == null ? ""
				: (String) paramsSetting.get("dateEqualStr");
		String cacheId = "";
		try {
			if (StringUtils.isEmpty(select) || select.contains("*")) {
				ctx.getResponse()
						.fail(ResManager.loadKDString(
								"select\u5b50\u53e5\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u6216\u8005\u542b\u6709*\u901a\u914d\u7b26\u3002",
								"ApiServiceType_6", BOS_OPEN_ACTION));
				return;
			}

			Map<String, Object> paramsRequest = ctx.getRequest().getParameters();

			// Every comma-separated name in mustparam must be present as a request parameter,
			// otherwise the call fails and names the whole list.
			boolean isMust = checkMust(ctx, paramsRequest, mustParam);
			if (!isMust) {
				ctx.getResponse()
						.fail(String.format(getErrorMustParam(), mustParam));
				return;
			}

			int pageno = 0;
			// 是否有 page 的查询条件
			boolean isPage = false;
			String pageSizeStr = (String) paramsRequest.get(PAGE_SIZE);
			String pageNoStr = (String) paramsRequest.get(PAGE_NO);
			// Paging applies only when both page_size and page_no are given; a non-numeric or zero
			// value fails the request, and a valid page_size replaces the pagesize field.
			if (pageSizeStr != null && pageNoStr != null) {
				int pageSizeIsNumeric = parseNumeric(pageSizeStr);
				int pageNoIsNumeric = parseNumeric(pageNoStr);
				if (pageSizeIsNumeric <= 0) {
					ctx.getResponse().fail(String.format(getErrorInputPara(), pageSizeStr));
					return;
				}
				pagesize = pageSizeIsNumeric;
				if (pageNoIsNumeric <= 0) {
					ctx.getResponse().fail(String.format(getErrorInputPara(), pageNoStr));
					return;
				}
				pageno = pageNoIsNumeric;
				isPage = true;
			}
			String orderby = (String) paramsRequest.get(ORDERBY);

			boolean expressNullFlag = false;

			// 替换字符串的字符串
			List<Object> replaceStr = new ArrayList<>();
			// 处理完后参数值的集合
			List<Object> paramValue = new ArrayList<>();
			// Positional values for the query, in the same order as the ? placeholders of the
			// final filter.
			List<Object> resultQueryObjectList = new ArrayList<>();

			// 把filter的值先赋给newfilter
			String newfilter = filter;

			// 当filter中出现[]时，处理filter和参数
			if (!StringUtils.isEmpty(filter) && filter.contains("[")) {
				// filter 处理完后[]被替换为?
				newfilter = dealFilter(paramsRequest, filter, replaceStr, paramValue, dateEqualStr);
				log.info("封装的参数值{}", paramValue.toString());

				// 如果filter中出现了in or not in,则进行in的处理 ?->?,?,?
				if (newfilter.contains(" in ") || filter.contains(" not in ")) {
					newfilter = dealIn(newfilter, replaceStr);
				}
				// 对类型的处理，整合完的参数，还需要
				resultQueryObjectList = dealFinalArrayMap(paramValue, replaceStr, paramTypeMap);
			} else {
				expressNullFlag = true;
				resultQueryObjectList.add(newfilter);
			}

			log.info("处理后的finalArray-参数是：{}", resultQueryObjectList.toString());
			// The keyword check runs on the filter after substitution, so values bound to
			// placeholders are no longer part of the checked text.
			if (checkFilter(ctx, newfilter)) {
				return;
			}
			boolean isJsonFormat = "json".equals(ctx.getRequest().getParameter("api.resulttype"));

			StringBuilder prefix = new StringBuilder();

			// The query service receives the page size even when paging is off; dealPageData then
			// reads the whole cached set in chunks of that size.
			QueryResult ret = (QueryResult) doQueryService("startWebApiQueryByParams", new Object[] { entityId, select,
					newfilter, orderby, pagesize, resultQueryObjectList, expressNullFlag });
			// Kept outside the try body so the finally block can release the server-side result
			// set even if formatting fails.
			cacheId = ret.getCacheId();

			prefix = dealPageData(prefix, ret, entityId, cacheId, isPage, pageno, isJsonFormat);

			ctx.getResponse().append(prefix.toString());
		} catch (KDException e) {
			OpenApiExceptionUtils.dealThrowable(e, ctx);
			return;
		} catch (Exception ne) {
			this.log.info("系统内部错误", ne);
			// Unlike query, an unexpected exception here is logged at info level and its raw
			// message is sent back.
			ctx.getResponse().fail(ne.getMessage(), "false");
			return;
		} finally {
			if (StringUtils.isNotEmpty(cacheId)) {
				doQueryService("release", new Object[] { cacheId });
			}
		}
	}

	/**
	 * paramKey holds the request keys and paramValues the matching values, both filled in the same
	 * order by dealFilter. Array values from comma lists are flattened so each element becomes its
	 * own typed entry.
	 */
	private List<Object> dealFinalArrayMap(List<Object> paramKey, List<Object> paramValues,
			Map<String, String> paramTypeMap) {
		List<Object> resultList = new ArrayList<>();
		for (int i = 0; i < paramKey.size(); i++) {
			// 这里的paramValueType 为整个的类型
			String paramType = paramTypeMap.get(paramKey.get(i));

			// paramValues 整理完的参数
			// 如果属于批量赋值的数组
			if (paramValues.get(i) instanceof String[]) {
				// 参数转数组类
				String[] array = (String[]) paramValues.get(i);
				for (int j = 0; j < array.length; j++) {
					dealParamType(paramType, array[j], resultList);
				}
			} else {
				dealParamType(paramType, paramValues.get(i), resultList);
			}
		}
		return resultList;
	}

	/**
	 * Converts by the configured type name and appends to resultList; numeric and date types
	 * expect a String value, and a type outside the listed cases adds nothing.
	 */
	private void dealParamType(String paramType, Object value, List<Object> resultList) {
		// 进行参数类型的转换
		switch (paramType) {
		case "int":
			resultList.add(Integer.parseInt((String) value));
			break;
		case "Long":
			resultList.add(Long.parseLong((String) value));
			break;
		case "Float":
			resultList.add(Float.parseFloat((String) value));
			break;
		case "Double":
			resultList.add(Double.parseDouble((String) value));
			break;
		case "String":
			resultList.add(value);
			break;
		case "Boolean":
			resultList.add(value);
			break;
		case "Date":
			resultList.add(DateUtil.dealDate((String) value));
			break;
		default:
			break;
		}
	}

	/**
	 * filter里包含 in 的时候,处理字符串
	 *
	 * @param filter
	 * @param replaceStr
	 * @return
	 */
	private String dealIn(String filter, List<Object> replaceStr) {
		// offset tracks how far the text has shifted. Replacing one ? with "?,?,?" moves every
		// later placeholder right by 4, so each later index found in the unshifted filter is moved
		// by the sum of earlier growths.
		StringBuilder newFilter = new StringBuilder(filter);
		// 前面的?展开后，后面位置的偏移量
		int offset = 0;
		for (int i = 0; i < replaceStr.size(); i++) {
			// The i-th replaceStr entry belongs to the i-th ? of the filter, which holds only if
			// the filter has no ? other than those made from brackets.
			if (replaceStr.get(i) instanceof String[]) {
				log.info("字符串是数组类型：{}", replaceStr.get(i));
				String charReplace = getPlaceholders((String[]) replaceStr.get(i));
				Integer indexofchar = getIndexof(filter, i + 1);
				newFilter.replace(indexofchar + offset, indexofchar + offset + 1, charReplace);
				offset += charReplace.length() - 1;
			}
		}
		return newFilter.toString();
	}

	/**
	 * Builds n comma-separated placeholders, for example "?,?" for two elements; an empty array
	 * gives an empty string.
	 */
	private String getPlaceholders(String[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i == array.length - 1) {
				sb.append('?');
			} else {
				sb.append("?,");
			}
		}
		return sb.toString();
	}

	/**
	 * 拿到第几个？位置的值
	 *
	 * @param newFilter
	 * @param i
	 * @return
	 */
	private Integer getIndexof(String newFilter, int i) {
		// Counts ? matches from 1 and returns the start offset of the i-th, or -1 when the filter
		// has fewer.
		Pattern pattern = Pattern.compile("\\?");
		Matcher findMatcher = pattern.matcher(newFilter);
		int j = 1;
		while (findMatcher.find()) {
			if (j == i) {
				return findMatcher.start();
			}
			j++;
		}
		return -1;
	}

	/**
	 * 判断必填字段有没有传值
	 *
	 * @param ctx
	 * @param paramMap
	 * @param mustParam
	 * @return
	 */
	private boolean checkMust(ServiceContext ctx, Map<String, Object> paramMap, String mustParam) {
		// An empty configuration means no required parameters. Otherwise a name fails the check
		// only when its key is absent; a key present with an empty value still passes.
		if (StringUtils.isEmpty(mustParam)) {
			return true;
		}
		String[] mustOne = mustParam.split(",");
		for (int i = 0; i < mustOne.length; i++) {
			if (null == paramMap.get(mustOne[i]) && StringUtils.isNotEmpty(mustParam)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 整合数据
	 *
	 * @param paramMap
	 * @param filter
	 * @param replaceStr
	 * @param paramValue
	 * @param dateEqualStr
	 * @return
	 */
	private String dealFilter(Map<String, Object> paramMap, String filter, List<Object> replaceStr,
			List<Object> paramValue, String dateEqualStr) {

		List<String> resultList = new ArrayList<>();
		// Collects each bracketed token with its brackets, in order of appearance.
		List<String> paramList = getBracketedParams(filter, 0, 0, resultList);

		// 没有找到[]参数
		if (paramList.isEmpty()) {
			// With no bracket pairs the method returns an empty filter rather than the input.
			return "";
		}
		int count = 0;
		for (int i = 0; i < paramList.size(); i++) {
			String chooseStr = paramList.get(i);
			// 截取字符串
			String noCharstr = chooseStr.substring(1, chooseStr.length() - 1);
			String key = noCharstr;
			if (noCharstr.contains("%")) {
				key = noCharstr.replaceAll("%", " ").trim();
				log.info("key值为{}", key);
			}
			String requestValue = (String) paramMap.get(key);
			// A bracketed name with no value or an empty value throws HTTP_BAD_REQUEST naming that
			// key, which the caller's KDException handler turns into the response.
			if (StringUtils.isEmpty(requestValue)) {
				throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, getErrorMustParam(), key);
			}
			// 如果这个字段包含%号
			if (noCharstr.contains("%")) {
				// Puts the % signs back around the request value, for example "[name%]" with
				// name=ab binds "ab%".
				StringBuilder requestValueStr = new StringBuilder();
				if (noCharstr.startsWith("%")) {
					requestValueStr.append('%');
				}
				requestValueStr.append(requestValue);
				if (noCharstr.endsWith("%")) {
					requestValueStr.append('%');
				}
				// 把有%的key放在参数ValueList中，存放key
				paramValue.add(key);
				replaceStr.add(requestValueStr.toString());
			} else {
				// 判断是否有逗号
				if (requestValue.contains(",")) {
					String[] arrayStr = requestValue.split(",");
					// 替换字符串集合中，因数量的原因直接放在数组里
					replaceStr.add(arrayStr);
					paramValue.add(key);
				} else {
					// 处理时间数据
					if (!StringUtils.isEmpty(dateEqualStr)) {
						// Only keys configured as date-equality filters are counted; the second,
						// fourth and later such value is passed through DateUtil.dealAddDate
						// before it is bound.
						List<String> dateStrlist = Arrays.asList(dateEqualStr.split(","));
						if (dateStrlist.contains(key)) {
							if (++count != 0 && count % 2 == 0) {
								// 两个时间相等，把时间+1
								requestValue = DateUtil.dealAddDate(requestValue);
							}
						}
					}
					replaceStr.add(requestValue);
					paramValue.add(key);
				}
			}
			// String.replace swaps every occurrence of this token, so a name bracketed twice
			// becomes two ? from one pass.
			filter = filter.replace(chooseStr, "?");
		}
		return filter;
	}

	/**
	 * Walks bracket pairs recursively. For "f=[a] and g=[b]" the first call adds "[a]" and
	 * recurses from just past it, the second adds "[b]", and the third finds no further bracket
	 * and returns the list.
	 */
	private static List<String> getBracketedParams(String str, int start, int end, List<String> array) {
		int newstart = str.indexOf('[', start + 1);
		int newend = str.indexOf(']', end + 1);
		if (newstart == -1 && newend == -1) {
			return array;
		}
		// Takes the pair starting at the first [ from start and the first ] from end; the stop
		// check above looks one position further on.
		String current = str.substring(str.indexOf('[', start), str.indexOf(']', end) + 1);
		array.add(current);
		getBracketedParams(str, newstart + 1, newend + 1, array);
		return array;
	}

	private Map queryParamsSetting() {
		// The settings are cached in Redis per API service id under the query_ksql key as JSON, so
		// a configuration change is seen only after that entry is replaced.
		String apiId = OpenApiUtils.getApiserviceIdforOp(this.formId, this.op);

		String resultMapStr = RedisCacheUtils.get(apiId, QUERY_KSQL);
		Map resultMap = new HashMap();
		try {
			// An unreadable cached entry is ignored and the settings are loaded from the database
			// again.
			Map param = (Map) JSON.parse(resultMapStr);
			if (param != null) {
				resultMap = param;
			}
		} catch (Exception e) {

		}
		// A cached map is used only if it holds selectparam; otherwise the configuration is read
		// fresh.
		if (resultMap.containsKey("selectparam")) {
			return resultMap;
		}

		// 查询显示字段
		QFilter[] qFilters = new QFilter[4];
		qFilters[0] = new QFilter("bizobject", "=", this.formId);
		qFilters[1] = new QFilter("operation", "=", "query");
		qFilters[2] = new QFilter("version", "!=", "2");
		qFilters[3] = new QFilter("enable", "=", Boolean.TRUE);

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("open_apiservice_new",
				"selectparam,filterparam,mustparam,urlparamname,urlparamtype,filter_column,filter_compare,filter_value",
				qFilters);

		// No configuration yields an empty map, which queryByParams rejects as an empty select.
		// More than one match is an error.
		if (dynamicObjects.length == 0) {
			return resultMap;
		}
		if (dynamicObjects.length > 1) {
			String filterStr = String.format("formId:%s operation:%s", this.formId, "query");
			throw new KDException(
					new ErrorCode(ApiErrorCode.Data_Duplicate.toString(),
							String.format(
									ResManager.loadKDString(
											"\u67e5\u627e\u5230\u591a\u6761\u63a5\u53e3\u914d\u7f6e\u6570\u636e\uff1a\u8fc7\u6ee4\u6761\u4ef6\uff1a%s",
											"ApiServiceType_9", BOS_OPEN_ACTION),
									filterStr)));
		}

		String selectparam = (String) dynamicObjects[0].get("selectparam");
		String filterparam = (String) dynamicObjects[0].get("filterparam");
		String mustparam = (String) dynamicObjects[0].get("mustparam");
		// urlparamentryentity
		DynamicObjectCollection getEntity = (DynamicObjectCollection) dynamicObjects[0].get("urlparamentryentity");
		// 获取entity查询的筛选字段
		DynamicObjectCollection filterEntity = (DynamicObjectCollection) dynamicObjects[0].get("filter_entity");
		// 将动态对象转换成map
		Map<String, String> getMap = dealGetEntity(getEntity);
		String dateEqualStr = getDateEqualStr(filterEntity, getMap);

		resultMap.put("selectparam", selectparam);
		resultMap.put("filterparam", filterparam);
		resultMap.put("mustparam", mustparam);
		resultMap.put("dateEqualStr", dateEqualStr);
		resultMap.put("getMap", getMap);

		// Stored as JSON, so on later reads getMap comes back as a parsed JSON map rather than
		// this HashMap.
		RedisCacheUtils.put(apiId, QUERY_KSQL, SerializationUtils.toJsonString(resultMap));

		return resultMap;
	}

	/**
	 * Returns the comma-joined names of filter values whose URL parameter type is Date and whose
	 * comparison is "=", or "" when either collection is empty.
	 */
	private String getDateEqualStr(DynamicObjectCollection filterEntity, Map<String, String> getMap) {
		if (filterEntity.isEmpty() || getMap.isEmpty()) {
			return "";
		}

		List dateStr = new ArrayList<>();
		for (int i = 0; i < filterEntity.size(); i++) {
			String filterValueName = filterEntity.get(i).getString("filter_value");
			String compare = filterEntity.get(i).getString("filter_compare");
			// Each filter_value is expected to be a key in getMap.
			if (getMap.get(filterValueName).equals("Date") && compare.equals("=")) {
				dateStr.add(filterValueName);
			}
		}
		return String.join(",", (String[]) dateStr.toArray(new String[dateStr.size()]));
	}

	private Map dealGetEntity(DynamicObjectCollection getEntity) {
		Map typeMap = new HashMap<>(getEntity.size());
		for (int i = 0; i < getEntity.size(); i++) {
			DynamicObject object = getEntity.get(i);
			String paramName = (String) object.get("urlparamname");
			String paramType = (String) object.get("urlparamtype");
			typeMap.put(paramName, paramType);
		}
		return typeMap;
	}

	/**
	 * Runs a named form operation through the generic operation entry point.
	 */
	private String executeOperation(String formId, String op, String data) {
		return doOperation("executeOperationForWeb", new Object[] { formId, op, data });
	}

	/**
	 * Needs a select list without * and not the literal "null". Depending on queryByCached the
	 * query goes either in one call to queryOT or through a cached result set that dealPageData
	 * reads in segments.
	 */
	public void query(ServiceContext ctx, String entityId) {
		String select = getSelect(ctx);
		String cacheId = "";
		try {
			if (StringUtils.isBlank(select) || select.contains("*")) {
				ctx.getResponse()
						.fail(ResManager.loadKDString(
								"select\u5b50\u53e5\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u6216\u8005\u542b\u6709*\u901a\u914d\u7b26\u3002",
								"ApiServiceType_6", BOS_OPEN_ACTION));
				return;
			}
			if ("null".equalsIgnoreCase(select)) {
				ctx.getResponse()
						.fail(ResManager.loadKDString(
								"select\u5b50\u53e5\u4e0d\u80fd\u4e3anull\u3002", "ApiServiceType_10", BOS_OPEN_ACTION));
				return;
			}

			int pageno = 0;
			// 是否有 page 的查询条件
			boolean isPage = false;
			String pageSizeStr = (String) ctx.getRequest().getParameter(PAGE_SIZE);
			String pageNoStr = (String) ctx.getRequest().getParameter(PAGE_NO);
			if (pageSizeStr != null && pageNoStr != null) {
				int pageSizeIsNumeric = parseNumeric(pageSizeStr);
				int pageNoIsNumeric = parseNumeric(pageNoStr);
				if (pageSizeIsNumeric <= 0) {
					ctx.getResponse().fail(String.format(getErrorInputPara(), pageSizeStr));
					return;
				}
				pagesize = pageSizeIsNumeric;
				if (pageNoIsNumeric <= 0) {
					ctx.getResponse().fail(String.format(getErrorInputPara(), pageNoStr));
					return;
				}
				pageno = pageNoIsNumeric;
				isPage = true;
			}
			String orderby = (String) ctx.getRequest().getParameter(ORDERBY);
			String fmt = (String) ctx.getRequest().getParameter(FORMAT);

			String filter = getFilter(ctx);
			if (checkFilter(ctx, filter)) {
				return;
			}

			if (!queryByCached(ctx)) {
				// Desensitization is on unless the desensitize environment value is present and
				// not "true".
				boolean isDesensitize = ctx.getEnvVar("desensitize") == null ? true
						: "true".equalsIgnoreCase((String) ctx.getEnvVar("desensitize"));
				// Without paging, zero is passed for both page number and page size.
				String result = doOperation("queryOT",
						new Object[] { entityId, select, filter, orderby, isPage ? pageno : 0,
								isPage ? pagesize : 0, isDesensitize });
				ctx.getResponse().append(result);
				return;
			}

			StringBuilder prefix = new StringBuilder();

			// The cached path passes the current pagesize, which a valid page_size parameter has
			// already replaced.
			QueryResult ret = (QueryResult) doQueryService("startWebApiQuery",
					new Object[] { entityId, select, filter, orderby, Integer.valueOf(pagesize) });
			cacheId = ret.getCacheId();

			boolean isJsonFormat = "json".equals(ctx.getRequest().getParameter("api.resulttype"));

			prefix = dealPageData(prefix, ret, entityId, cacheId, isPage, pageno, isJsonFormat);

			ctx.getResponse().append(prefix.toString());
		} catch (KDException e) {
			OpenApiExceptionUtils.dealThrowable(e, ctx);
			return;
		} catch (Exception ne) {
			String errorMessage = OpenApiExceptionUtils.getErrorMsg(ne);
			ctx.getResponse().fail(errorMessage);
			this.log.error(errorMessage, ne);
			return;
		} finally {
			// queryByCached is evaluated again here, and the result set is released only on the
			// cached path and only once an id was obtained.
			if (queryByCached(ctx) && StringUtils.isNotEmpty(cacheId)) {
				doQueryService("release", new Object[] { cacheId });
			}
		}
	}

	/**
	 * 是否通过缓存查询
	 *
	 * @param ctx
	 * @return
	 */
	private boolean queryByCached(ServiceContext ctx) {
		// Any one of three switches selects the cached path: the tenant setting api.querybycache,
		// api.resulttype=json, or query_by_cached=true.
		boolean isJsonFormat = "json".equals(ctx.getRequest().getParameter("api.resulttype"));
		boolean mcQueryByCache = "true".equals(McConfigUtil.getPropertyByTenantWithDefault(
				RequestContext.get().getTenantId(), API_QUERY_BY_CACHE, "false"));
		boolean isQueryByCached = "true".equals(ctx.getRequest().getParameter("query_by_cached"));
		return mcQueryByCache || isJsonFormat || isQueryByCached;
	}

	/**
	 * 根据需要做数据显示
	 *
	 * @param prefix
	 * @param ret
	 * @param entityId
	 * @param cacheId
	 * @param isPage
	 * @param pageno
	 * @param isJsonFormat
	 * @return
	 */
	private StringBuilder dealPageData(StringBuilder prefix, QueryResult ret, String entityId, String cacheId,
			boolean isPage, int pageno, boolean isJsonFormat) {
		// Builds the response JSON by hand: a success flag, the total row count, a header array
		// unless JSON rows are requested, and the rows taken from the cached result.
		int count = ret.getRows();
		// The cacheId argument is replaced by the id carried in ret.
		cacheId = ret.getCacheId();

		prefix.append("{\"success\":\"true\",\"status\":true,\"data\":{");
		prefix.append("\"count\":");
		prefix.append(Integer.toString(count));
		prefix.append(',');

		if (!isJsonFormat) {
			// Field names are appended without quoting or escaping, so the query service must
			// return them already in JSON form.
			String[] flds = (String[]) doQueryService("getFieldNames", new Object[] { entityId, cacheId });
			prefix.append("\"header\":[");
			for (int i = 0; i < flds.length; i++) {
				if (i > 0) {
					prefix.append(',');
				}
				prefix.append(flds[i]);
			}
			prefix.append("],");
		}

		prefix.append("\"rows\":[");
		String methodName = !isJsonFormat ? "getQuerySegment" : "getQuerySegmentJson";
		if (isPage) {
			// Caps the page size at the configured maximum, for example page_no 3 with page_size
			// 20 reads rows 40 to 60. The capped value also stays in the pagesize field.
			pagesize = getQueryMaxCount(pagesize);
			int from = (pageno - 1) * pagesize, to = pageno * pagesize;
			String text = (String) doQueryService(methodName,
					new Object[] { entityId, cacheId, Integer.valueOf(from), Integer.valueOf(to) });
			// Each segment comes back as a bracketed array; its outer characters are dropped so
			// segments join into one rows array.
			prefix.append(text.substring(1, text.length() - 1));
		} else {
			// Without paging, all rows up to the maximum are read in chunks. For example 250 rows
			// with pagesize 100 gives 3 chunks: 0-100, 100-200 and 200-250. Zero rows give no
			// chunk and an empty array.
			int allowcount = getQueryMaxCount(count);

			int pagecount = allowcount / pagesize;
			if (allowcount % pagesize > 0) {
				pagecount++;
			}
			for (int i = 1; i <= pagecount; i++) {
				int from = (i - 1) * pagesize, to = i * pagesize;
				if (i == pagecount) {
					to = allowcount;
				}
				String text = (String) doQueryService(methodName,
						new Object[] { entityId, cacheId, Integer.valueOf(from), Integer.valueOf(to) });
				if (i > 1) {
					prefix.append(',');
				}
				prefix.append(text.substring(1, text.length() - 1));
			}
		}
		prefix.append("]}}");
		return prefix;
	}

	/**
	 * Reads the maximum page size from system parameters with "10000" as default, falls back to
	 * 10000 if it does not parse, and returns the smaller of count and that maximum.
	 */
	private int getQueryMaxCount(int count) {
		String queryMaxCount = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter(
				"api_query_maxpagesize", "api.mqc", "10000");
		int iMaxCount = 10000;
		if (queryMaxCount != null) {
			try {
				iMaxCount = Integer.parseInt(queryMaxCount);
			} catch (Exception e) {
			}
		}
		return count > iMaxCount ? iMaxCount : count;
	}

	/**
	 * Rejects a filter containing insert, update or delete in any case, matched as plain
	 * substrings, so a field name that contains one of these words is rejected too.
	 */
	private boolean checkFilter(ServiceContext ctx, String filter) {
		if (StringUtils.isNotBlank(filter)) {
			boolean hasSqlKeyword = (Pattern.compile(Pattern.quote("insert"), Pattern.CASE_INSENSITIVE).matcher(filter).find())
					|| (Pattern.compile(Pattern.quote("update"), Pattern.CASE_INSENSITIVE).matcher(filter).find())
					|| (Pattern.compile(Pattern.quote("delete"), Pattern.CASE_INSENSITIVE).matcher(filter).find());
			if (hasSqlKeyword) {
				ctx.getResponse().fail(ResManager.loadKDString(
						"\u8fc7\u6ee4\u6761\u4ef6\u4e0d\u5141\u8bb8\u51fa\u73b0sql\u5173\u952e\u5b57\u3002",
						"ApiServiceType_11", BOS_OPEN_ACTION));
				return true;
			}
		}
		return false;
	}

	/**
	 * Page size shared by the query paths; 100 unless a valid page_size parameter or the cap in
	 * dealPageData has changed it.
	 */
	int pagesize = 100;

	/**
	 * Loads the full detail result into a list and pages it in memory. Paging follows the same
	 * rules as query, but an invalid value only fails the response without the try and catch used
	 * there.
	 */
	public void detailQuery(ServiceContext ctx, String entityId) {
		String select = getSelect(ctx);

		int pageno = 0;
		boolean isPage = false;
		String pageSizeStr = (String) ctx.getRequest().getParameter(PAGE_SIZE);
		String pageNoStr = (String) ctx.getRequest().getParameter(PAGE_NO);
		if ((pageSizeStr != null) && (pageNoStr != null)) {
			int pageSizeIsNumeric = parseNumeric(pageSizeStr);
			int pageNoIsNumeric = parseNumeric(pageNoStr);
			if (pageSizeIsNumeric <= 0) {
				ctx.getResponse().fail(String.format(getErrorInputPara(), pageSizeStr));
				return;
			}
			this.pagesize = pageSizeIsNumeric;
			if (pageNoIsNumeric <= 0) {
				ctx.getResponse().fail(String.format(getErrorInputPara(), pageNoStr));
				return;
			}
			pageno = pageNoIsNumeric;
			isPage = true;
		}
		String orderby = (String) ctx.getRequest().getParameter(ORDERBY);

		String filter = getFilter(ctx);

		QueryFormatApiResult apiResult = new QueryFormatApiResult();
		List queryResultList = (List) doQueryService("startWebApiDetailQuery",
				new Object[] { entityId, select, filter, orderby });

		String[] headers = (String[]) doQueryService("getFieldNamesOnDetailQuery", new Object[] { entityId, select });

		int count = queryResultList.size();
		apiResult.setCount(count);
		apiResult.setHeader(Arrays.asList(headers));
		if (isPage) {
			// Bounds are clamped to the row count, for example 45 rows with pagesize 20 and page 3
			// give rows 40 to 45, and page 5 gives an empty list.
			int from = (pageno - 1) * this.pagesize, to = pageno * this.pagesize;
			apiResult.setRows(queryResultList.subList(Math.min(from, count), Math.min(to, count)));
		} else {
			apiResult.setRows(queryResultList);
		}

		ctx.getResponse().success(apiResult);
	}

	/**
	 * Returns an empty array for null or empty input instead of splitting.
	 */
	String[] splitString(String src, String regex) {
		if (StringUtils.isEmpty(src)) {
			return new String[0];
		}
		return src.split(regex);
	}

	/**
	 * Null or empty input counts as 0; other non-numeric text throws NumberFormatException.
	 */
	int parseInt(String v) {
		if (StringUtils.isEmpty(v)) {
			return 0;
		}
		return Integer.parseInt(v);
	}

	/**
	 * 正则表达式 判断是否是数字
	 *
	 * @param string
	 * @return
	 */
	private int parseNumeric(String string) {
		// Any text that is not all digits, such as "-1" or "10a", returns 0, which the callers
		// reject as non-positive; digit strings beyond int range make Integer.parseInt throw.
		int value = 0;
		Pattern pattern = Pattern.compile("[0-9]*");
		boolean matches = pattern.matcher(string).matches();
		if (matches) {
			value = Integer.parseInt(string);
		}
		return value;
	}

	/**
	 * Builds a JSON object from the number, id and org parameters, leaving out any that are empty;
	 * with none given it is an empty object.
	 */
	private String buildOpParameter(KRequest req) {
		String number = (String) req.getParameter(REQ_PARA_NUMBER);
		String id = (String) req.getParameter(REQ_PARA_ID);
		String org = (String) req.getParameter(REQ_PARA_ORG);
		Map<String, Object> data = new HashMap<>();
		if (StringUtils.isNotEmpty(number)) {
			data.put(REQ_PARA_NUMBER, number);
		}
		if (StringUtils.isNotEmpty(id)) {
			data.put(REQ_PARA_ID, id);
		}
		if (StringUtils.isNotEmpty(org)) {
			data.put(REQ_PARA_ORG, org);
		}
		return SerializationUtils.toJsonString(data);
	}

	private String buildBatchOpParameter(KRequest req, String reqData) {
		// A POST body is passed through unchanged. The query-parameter form is built only for
		// other methods.
		if (req.getMethod() == HttpMethod.Post) {
			return reqData;
		}

		String numbers = (String) req.getParameter(REQ_PARA_NUMBERS);
		String ids = (String) req.getParameter(REQ_PARA_IDS);
		String org = (String) req.getParameter(REQ_PARA_ORG);
		String apiOrgtype = (String) req.getParameter("api.orgtype");
		String ovs = (String) req.getParameter(OPTION_VARIABLES);
		Map<String, Object> data = new HashMap<>();

		if (StringUtils.isNotEmpty(numbers)) {
			// Comma lists become arrays, for example ids=1,2 becomes "ids":["1","2"].
			data.put(REQ_PARA_NUMBERS, splitString(numbers));
		}
		if (StringUtils.isNotEmpty(ids)) {
			data.put(REQ_PARA_IDS, splitString(ids));
		}
		if (StringUtils.isNotEmpty(org)) {
			data.put(REQ_PARA_ORG, org);
		}

		if (StringUtils.isNotEmpty(apiOrgtype)) {
			data.put("api.orgtype", apiOrgtype);
		}

		if (StringUtils.isNotEmpty(ovs)) {
			// optionvariables must be a JSON object; parse errors propagate to the caller.
			data.put(OPTION_VARIABLES, SerializationUtils.fromJsonString(ovs, Map.class));
		}

		return SerializationUtils.toJsonString(data);
	}

	private String[] splitString(String str) {
		return str.split(",");
	}

	public String delete(String formId, String data) {
		return doOperation("delete", new Object[] { formId, data });
	}

	public String load(String formId, String data) {
		return doOperation("loadSingle", new Object[] { formId, data });
	}

	public String submit(String formId, String data) {
		return doOperation("submit", new Object[] { formId, data });
	}

	public String audit(String formId, String data) {
		return doOperation("audit", new Object[] { formId, data });
	}

	private String donothing(String formId, String op, String data) {
		return doOperation("executeOperationForWeb", new Object[] { formId, op, data });
	}

	public String save(String formId, String data) {
		return doOperationWithRepeated("save", formId, data);
	}

	public String batchSave(String formId, String data) {
		return doOperationWithRepeated("batchSave", formId, data);
	}

	public String draft(String formId, String data) {
		return doOperationWithRepeated("draft", formId, data);
	}

	/**
	 * Lets only one identical request run at a time. The lock key joins the account id, form id,
	 * method name and SHA-256 of the body, so a second call with the same body waits up to 5000 ms
	 * and then fails with Data_Repeat_Execute.
	 */
	private String doOperationWithRepeated(String methodName, String formId, String data) {
		if (data == null) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, getErrorNoData());
		}
		String hashKey = DigestUtils.sha256Hex(data);
		String lockKey = RequestContext.get().getAccountId() + "_ChkRepSave_" + formId + "." + methodName + "_"
				+ hashKey;
		DLock lock = DLock.create(lockKey, "OpenApi.Save.CheckRepeatReq-" + formId + "." + methodName + "_" + hashKey);
		try {
			if (lock.tryLock(5000L)) {
				return doOperation(methodName, new Object[] { formId, data });
			}
			throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute,
					ApiErrorCode.Data_Repeat_Execute.toString());
		} finally {
			// The lock is released in finally, after the operation returns or throws.
			lock.unlock();
		}
	}

	private String doOperation(String methodName, Object... params) {
		// Every operation call returns the remote result as a String and is routed through this
		// instance's formId.
		return (String) invokeBOSService(this.formId, "OperationWebApi", methodName, params);
	}

	private Object doQueryService(String methodName, Object... params) {
		return invokeBOSService(this.formId, "QueryService", methodName, params);
	}

	/**
	 * Routes a remote call to the app's service group. The app id comes from the request, then
	 * from the form's owning app, and finally defaults to "bos", giving a route such as
	 * "fi.api.ap_bill.save".
	 */
	private Object invokeBOSService(String formId, String serviceName, String methodName, Object... paras) {
		String appId = getAppId();
		if (StringUtils.isEmpty(appId)) {
			try {
				appId = DispatchServiceHelper.invokeBOSService("FormService", "getAppId",
						new Object[] { formId });
				this.log.info(String.format("WebApi_log invokeBOSService1 invokeBOSService FormService getAppId appId:%s", appId));
			} catch (Exception e) {
				// A failed lookup is only logged; the finally block still supplies the default
				// app.
				this.log.warn(e);
			} finally {
				if (StringUtils.isEmpty(appId)) {
					this.log.info("WebApi_log invokeBOSService2 invokeBOSService finally appId:bos");
					appId = "bos";
				}
			}
		}
		appId = appId.concat(".api.").concat(formId).concat(".").concat(methodName);
		this.log.info(String.format("WebApi_log invokeBOSService3 invokeBOSService full appId:%s", appId));

		Object invokeResult = DispatchServiceHelper.invokeBOSServiceByAppId(appId, serviceName, methodName, paras);
		// Every result is passed to the API log helper before it is returned.
		ApiServiceLogHelper.writeApiLogInfoApiResult(invokeResult);
		return invokeResult;
	}
}
