/*
 * Decides whether values returned to a third-party app need cross-border privacy conversion, and
 * performs it. isPrivacyTransData compares the calling app's configured country with the system
 * location. isConfigTransDataTag checks whether any response field carries a data class code.
 * privacyDataConvert builds a control strategy for one field, with the system location as sender
 * and the app's country as receiver, and runs the value through the cross-border transfer helper.
 * The calling app id is always read from the current request context.
 */
package kd.bos.openapi.action.util;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.facade.coross.ControlStrategy;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coross.CosmicCorossTransferHelper;

/**
 * 隐私数据跨境转换工具类
 */
public class PrivacyTransDataUtil {

    private static final String BOS_OPEN_ACTION = "bos-open-action";
    private static final String OPEN_APPID = "open";
    private static final String OPENAPI = "OpenApi";

    /**
     * 处理隐私数据转境外
     */
    public static Object privacyDataConvert(long entryId, String propName, String dataClassCode, Object value) {
        try {
            ControlStrategy strategy = new ControlStrategy();
            strategy.setCustom(false);
            strategy.setAppId(OPEN_APPID);
            strategy.setDataId(String.valueOf(entryId));
            strategy.setFieldName(propName);
            strategy.setDataClassCode(dataClassCode);
            strategy.setPipelineType(OPENAPI);
            // The strategy is registered before its source and target points are filled in below.
            CosmicCorossTransferHelper.register(Collections.singletonList(strategy));
            // 设置发送方
            strategy.setSourcePoint(CosmicCorossTransferHelper.getSysLocation());
            // 接收方
            strategy.setTargetPoint(getTargetPointFrom3rdApp());
            return CosmicCorossTransferHelper.execute(strategy, value);
        } catch (Exception e) {
            // Any failure, including a missing target country, becomes a bad-request
            // OpenApiException whose message carries the cause's message.
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                    String.format(ResManager.loadKDString("跨境数据转换错误，%1$s", "CosmicCorossUtil_0",
                            BOS_OPEN_ACTION), e.getMessage()));
        }
    }

    /**
     * 是否需要进行转换
     */
    public static boolean isPrivacyTransData() {
        String thirdId = RequestContext.get().getApi3rdAppId();
        // The literal text "null" counts as a missing id, so requests without a third-party app
        // never convert.
        if (StringUtil.isEmpty(thirdId) || "null".equalsIgnoreCase(thirdId)) {
            return false;
        }
        ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
        String countryNumber = appAclModel.getCountry();
        // An app without a country skips conversion here, whereas privacyDataConvert fails for
        // such an app.
        if (StringUtil.isEmpty(countryNumber)) {
            return false;
        }
        // 有国家区域且不同于本地，则需要转换
        return !countryNumber.equals(CosmicCorossTransferHelper.getSysLocation());
    }


    /**
     * 是否有返回参数配置了数据分类编码
     */
    public static boolean isConfigTransDataTag(List<ApiResponseModel> responseModels) {
        // A null or empty list counts as not configured.
        if (CollectionUtils.isEmpty(responseModels)) {
            return false;
        }
        for (ApiResponseModel responseModel : responseModels) {
            String dataClassCode = responseModel.getDataClassCode();
            if (StringUtil.isNotEmpty(dataClassCode)) {
                return true;
            }
        }
        return false;
    }

    private static String getTargetPointFrom3rdApp() {
        // Reads the app id and its cached ACL again instead of receiving them from the caller.
        String thirdId = RequestContext.get().getApi3rdAppId();
        ThirdAppAclModel appAclModel = ApilAclManager.getThirdAppAclInfoModelFromCache(thirdId);
        String countryNumber = appAclModel.getCountry();
        if (StringUtil.isEmpty(countryNumber)) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String.format(
                    ResManager.loadKDString("获取接收方失败，“%1$s”该第三方应用没有配置国家地区。", "CosmicCorossUtil_1",
                            BOS_OPEN_ACTION), appAclModel.getThirdAppCode()));
        }
        return countryNumber;
    }

}
