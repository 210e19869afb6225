/*
 * Pay directions IN and OUT, each coded by a string equal to its constant name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向
 */
public enum PayDirectionEnum {
    IN("IN"),
    OUT("OUT");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
