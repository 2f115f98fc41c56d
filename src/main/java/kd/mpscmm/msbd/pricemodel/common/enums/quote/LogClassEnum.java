package kd.mpscmm.msbd.pricemodel.common.enums.quote;

/**
 * 价格日志类别
 */
public enum LogClassEnum {
    // 取价方案
    QUOTESCHEME
}
