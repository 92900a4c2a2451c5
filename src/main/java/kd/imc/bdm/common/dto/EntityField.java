package kd.imc.bdm.common.dto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Names the entity field a VO property maps to in DynamicObjectUtil.bean2DynamicObject; "" = not mapped.
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EntityField {
    String value();
}
