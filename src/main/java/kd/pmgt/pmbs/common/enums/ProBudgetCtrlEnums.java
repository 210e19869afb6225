/*
 * The single budget control mode; its code "SUMYEARBUDGET" lacks the constant name's CTRL_ prefix.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 项目预算控制方式
 */
public enum ProBudgetCtrlEnums {
    CTRL_SUMYEARBUDGET("SUMYEARBUDGET");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
