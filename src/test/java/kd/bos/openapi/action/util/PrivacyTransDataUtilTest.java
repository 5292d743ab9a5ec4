/*
 * Tests PrivacyTransDataUtil against the current RequestContext. It checks whether the calling
 * third-party app needs cross-border conversion and whether any response parameter carries a data
 * class code. It also checks how privacyDataConvert masks a value or refuses to.
 */
package kd.bos.openapi.action.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;

/** Third-party privacy checks and cross-border conversion (system location CN; seed apps 3001 CN, 3002 US, 3003 none). */
class PrivacyTransDataUtilTest {

    /**
     * Replaces the current request context with one for user 1001 whose third-party app id is id;
     * the util calls that follow read the app from it.
     */
    private static void thirdApp(String id) {
        RequestContext.set(new RequestContext("demo_account", "demo_tenant", 1001, id, "127.0.0.1"));
    }

    private static boolean transData(String id) {
        thirdApp(id);
        return PrivacyTransDataUtil.isPrivacyTransData();
    }

    @Test
    void onlyAnAppFromAnotherCountryNeedsConversion() {
        // Both a missing id and the text null count as no third-party app.
        assertFalse(transData(null));
        assertFalse(transData("null"));
        // 3003 has no country and 3001 shares the system's country, so neither needs conversion;
        // only 3002 does.
        assertFalse(transData("3003"));
        assertFalse(transData("3001"));
        assertTrue(transData("3002"));
    }

    @Test
    void transDataTagNeedsAResponseRowWithADataClassCode() {
        ApiResponseModel plain = new ApiResponseModel(new DynamicObject(Map.of("respparamname", "number")), ApiServiceType.OPERATION);
        ApiResponseModel tagged = new ApiResponseModel(new DynamicObject(Map.of("respparamname", "title", "respdataclasscode", "personal")),
                ApiServiceType.OPERATION);
        // A null list, or rows without respdataclasscode, give false; one tagged row among plain
        // ones is enough for true.
        assertFalse(PrivacyTransDataUtil.isConfigTransDataTag(null));
        assertFalse(PrivacyTransDataUtil.isConfigTransDataTag(List.of(plain)));
        assertTrue(PrivacyTransDataUtil.isConfigTransDataTag(List.of(plain, tagged)));
    }

    @Test
    void conversionMasksForTheAppsCountryAndRefusesAnAppWithoutOne() {
        thirdApp("3002");
        // Alice Smith has 11 characters: the first and last stay, and the 9 between them, the
        // space included, become asterisks.
        assertEquals("A*********h", PrivacyTransDataUtil.privacyDataConvert(1L, "name", "personal", "Alice Smith"));
        thirdApp("3003");
        OpenApiException refused = assertThrows(OpenApiException.class,
                () -> PrivacyTransDataUtil.privacyDataConvert(1L, "name", "personal", "Alice Smith"));
        // With no country for the receiving app, conversion fails as a bad request whose message
        // names the app, partner_nocountry.
        assertEquals(ApiErrorCode.HTTP_BAD_REQUEST, refused.getApiErrorCode());
        assertEquals("跨境数据转换错误，获取接收方失败，“partner_nocountry”该第三方应用没有配置国家地区。", refused.getMessage());
    }
}
