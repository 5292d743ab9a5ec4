/*
 * Holds a third-party application's code and country as an immutable, serializable pair.
 */
package kd.bos.openapi.base.model;

import java.io.Serializable;

/**
 * 第三方应用：编码与国家地区
 */
public class ThirdAppAclModel implements Serializable {
    /**
     * A fixed serial version keeps serialized forms compatible as long as the fields stay the
     * same.
     */
    private static final long serialVersionUID = 1L;

    private final String thirdAppCode;
    private final String country;

    public ThirdAppAclModel(String thirdAppCode, String country) {
        this.thirdAppCode = thirdAppCode;
        this.country = country;
    }

    public String getThirdAppCode() {
        return thirdAppCode;
    }

    public String getCountry() {
        return country;
    }
}
