/*
 * One project status, APPROVAL_FAIL, whose code "APPROVALFAIL" drops the underscore of the
 * constant name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目状态编码
 */
public enum ProjectStatusEnum {
    APPROVAL_FAIL("APPROVALFAIL");

    private final String value;

    ProjectStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
