package com.landicorp.pbocengine.model;

/**
 * Only the names carry meaning. Reordering or inserting constants changes their ordinal values.
 */
public enum LogLevel {
    BLACK, //黑色
    RED, //红色
    GREEN, //绿色
    BLUE, //蓝色
    DKGRAY, //深灰色
    YELLOW, //黄色
    MAGENTA, //品红色
    CYAN; //青色
}
