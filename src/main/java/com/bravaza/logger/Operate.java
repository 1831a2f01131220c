/*
 * Runtime method annotation that marks calls for operation logging; OperateLogAspect intercepts
 * them and OperateLogService reads value, type, operateType and refIdField to build the record. A
 * non-blank operateType takes priority over the label derived from type.
 */
package com.bravaza.logger;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 操作日志注解
 * 在需要进行日志记录的方法上添加@Operate即可，注解属性有如下几个：
 * value ： 操作内容，如"用户#{唯一编号}删除了用户"或"用户#{唯一编号.用户姓名}删除了用户"
 * operateType：操作业务类型 如：“查询”，“updateUser”,“删除用户”“关键业务”...
 * type：批量操作类型，内置7个组 empty|search|insert|update|delete|changeStatue|customer
 * refIdField:  关联业务编号的取值表达式，如“#{唯一编号}”或“#{唯一编号.id}”
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Operate {
    /**
     * 操作内容表达式 操作内容能够使用#{}获取被监控方法的参数值，使用xxx.xxx格式获取参数的javabean的属性值，不能获取list或map集合内容，
     * 如 xxxx用户#{唯一编号}删除了用户
     * 如 xxxx用户#{唯一编号.用户姓名}删除了用户
     */
    String value();

    /**
     * 操作类型
     */
    OperateType type() default OperateType.empty;

    /**
     * 自定义操作业务类型
     */
    String operateType() default "";

    // Uses the same placeholder syntax as value, but holds a single reference; the resolved text
    // is stored as OperateLog.refId.
    String refIdField() default "";
}
