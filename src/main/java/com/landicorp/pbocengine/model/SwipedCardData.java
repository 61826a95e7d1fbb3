package com.landicorp.pbocengine.model;

import com.landicorp.pbocengine.util.ReflectionUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The constructor sets fields by reflection, and every setter returns this, so calls chain: new
 * SwipedCardData().setPan(a).setTrack1(b).
 */
public final class SwipedCardData extends BaseBean {

    private String pan;
    private String track1;

    /**
     * getDeclaredFields does not depend on where a field is written, so track2 to expiredDate below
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

    public final SwipedCardData setPan(String pan) {
        this.pan = pan;
        return this;
    }

    /**
     * @return the pan
     */
    public final String getPan() {
        return pan;
    }

    public final SwipedCardData setTrack1(String track1) {
        this.track1 = track1;
        return this;
    }

    /**
     * @return the track1
     */
    public final String getTrack1() {
        return track1;
    }

    public final SwipedCardData setTrack2(String track2) {
        this.track2 = track2;
        return this;
    }

    /**
     * @return the track2
     */
    public final String getTrack2() {
        return track2;
    }

    public final SwipedCardData setTrack3(String track3) {
        this.track3 = track3;
        return this;
    }

    /**
     * @return the track3
     */
    public final String getTrack3() {
        return track3;
    }

    public final SwipedCardData setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
        return this;
    }

    /**
     * @return the serviceCode
     */
    public final String getServiceCode() {
        return serviceCode;
    }

    public final SwipedCardData setExpiredDate(String expiredDate) {
        this.expiredDate = expiredDate;
        return this;
    }

    /**
     * @return the expiredDate
     */
    public final String getExpiredDate() {
        return expiredDate;
    }

    /**
     * Declared after the methods but still reset by the constructor loop. Moving them does not
     * change behaviour.
     */
    private String track2;
    private String track3;
    private String serviceCode;
    private String expiredDate;

}
