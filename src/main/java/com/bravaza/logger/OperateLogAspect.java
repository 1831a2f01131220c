/*
 * Wraps every method annotated with Operate. Before the call it builds the log from the current
 * request; it then records the call's outcome or exception, and in finally it always hands the log
 * to OperateLogService.save. The advised method's result or exception passes through unchanged,
 * and a failure to save is only logged.
 */
package com.bravaza.logger;

import com.bravaza.core.model.R;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 系统日志，切面处理类
 */
@Aspect
@Component
public class OperateLogAspect {
    private static final Logger log = LoggerFactory.getLogger(OperateLogAspect.class);
    @Autowired
    private OperateLogService operateLogService;

    //定义切点 @Pointcut
    //在注解的位置切入代码
    @Pointcut("@annotation(com.bravaza.logger.Operate)")
    public void pointCut() {
    }

    @Around("pointCut() && @annotation(operate)")
    public Object doAround(ProceedingJoinPoint point, Operate operate) throws Throwable {
        // Assumes the advised call runs on a thread bound to a servlet request; build reads
        // headers and parameters from it.
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = attributes.getRequest();
        OperateLog operateLog = operateLogService.build(point, operate, request);
        try {
            Object result = point.proceed();
            if (result instanceof R) {
                R r = (R) result;
                // For R results, a code of exactly 1000 is recorded as success and any other code
                // as fail, and the R message is kept; non-R results, including null, count as
                // success.
                operateLog.setOperateResult(1000 == r.getCode() ? OperateResult.success : OperateResult.fail);
                operateLog.setMessage(r.getMessage());
            } else {
                operateLog.setOperateResult(OperateResult.success);
            }
            return result;
        } catch (Throwable throwable) {
            String msg = throwable.getMessage();
            if (null == msg) {
                msg = "";
            }
            operateLog.setOperateResult(OperateResult.error);
            operateLog.setMessage("操作异常");
            // The message is capped at 255 characters: a 300-character message keeps its first
            // 255, and a null message is stored as empty.
            operateLog.setErrInfo(msg.length() > 255 ? msg.substring(0, 255) : msg);
            throw throwable;
        } finally {
            try {
                // Save errors are caught here so that they never replace the method's return value
                // or its rethrown exception.
                operateLogService.save(operateLog);
            } catch (Exception e) {
                log.error("保存操作日志异常{}", e);
            }
        }
    }
}
