/*
 * Contract statuses INDRAFT, INAUDIT and APPROVED; getValue gives each code, which equals the
 * constant's name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 合同状态编码
 */
public enum ContractStatusEnum {
    INDRAFT("INDRAFT"),
    INAUDIT("INAUDIT"),
    APPROVED("APPROVED");

    private final String value;

    ContractStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
