/*
 * Pairs the permission item code new with its Chinese display name. getName returns that name as
 * stored, without localization.
 */
package kd.imc.bdm.common.constant;

// Permission items checked on application entities.
public enum ImcPermItemEnum {
    ITEM_NEW("new", "新增");

    private final String code;
    private final String name;

    ImcPermItemEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
