package com.landicorp.pbocengine.model;

import com.landicorp.pbocengine.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The constructor sets fields by reflection, and every setter returns this, so calls chain: new
 * SwipedCardData().setValueA(a).setValueB(b).
 */
public final class SwipedCardData extends BaseBean {

    private String valueA;
    private String valueB;

    /**
     * getDeclaredFields does not depend on where a field is written, so valueC to valueF below
     * also start as "" instead of null. Types are matched by simple name, ignoring case. A type
     * not listed here keeps its Java default.
     */
    public SwipedCardData() {
        // 将所有非final、非static字段初始化为各自类型的默认值
        for (Field field : getClass().getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers())
                    && !Modifier.isStatic(field.getModifiers())) {
                String type = field.getType().getSimpleName();
                if (type.equalsIgnoreCase("String")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, ""); //$NON-NLS-1$
                } else if (type.equalsIgnoreCase("boolean")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, false);
                } else if (type.equalsIgnoreCase("int") //$NON-NLS-1$
                        || type.equalsIgnoreCase("Integer")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, 0);
                } else if (type.equalsIgnoreCase("float")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, 0f);
                } else if (type.equalsIgnoreCase("long")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, 0l);
                } else if (type.equalsIgnoreCase("double")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, 0d);
                } else if (type.equalsIgnoreCase("char") //$NON-NLS-1$
                        || type.equalsIgnoreCase("Character")) { //$NON-NLS-1$
                    ReflectionUtil.setFieldValue(field, this, ' ');
                }
            }
        }
    }

    public final SwipedCardData setValueA(String valueA) {
        this.valueA = valueA;
        return this;
    }

    /**
     * @return the valueA
     */
    public final String getValueA() {
        return valueA;
    }

    public final SwipedCardData setValueB(String valueB) {
        this.valueB = valueB;
        return this;
    }

    /**
     * @return the valueB
     */
    public final String getValueB() {
        return valueB;
    }

    public final SwipedCardData setValueC(String valueC) {
        this.valueC = valueC;
        return this;
    }

    /**
     * @return the valueC
     */
    public final String getValueC() {
        return valueC;
    }

    public final SwipedCardData setValueD(String valueD) {
        this.valueD = valueD;
        return this;
    }

    /**
     * @return the valueD
     */
    public final String getValueD() {
        return valueD;
    }

    public final SwipedCardData setValueE(String valueE) {
        this.valueE = valueE;
        return this;
    }

    /**
     * @return the valueE
     */
    public final String getValueE() {
        return valueE;
    }

    public final SwipedCardData setValueF(String valueF) {
        this.valueF = valueF;
        return this;
    }

    /**
     * @return the valueF
     */
    public final String getValueF() {
        return valueF;
    }

    /**
     * Declared after the methods but still reset by the constructor loop. Moving them does not
     * change behaviour.
     */
    private String valueC;
    private String valueD;
    private String valueE;
    private String valueF;

}
