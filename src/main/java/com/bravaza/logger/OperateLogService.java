/*
 * Builds and persists operation-log records for methods annotated with Operate. build runs before
 * the advised method: it reads the Authorization header, client IP and request parameters, and
 * maps the type to a label. It also fills #{...} placeholders in the annotation text from the
 * method's argument names and values, reading nested values through getters. save runs afterwards
 * on the logTaskExecutor pool and resolves the user from the token with the verifier created in
 * setUp. It then looks up IP region text, clears the token and passes the entity to ht.save.
 */
package com.bravaza.logger;

import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.bravaza.core.ht.HT;
import com.bravaza.core.model.IpInfo;
import com.bravaza.core.utils.ip.IpUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Transactional;

import lombok.Data;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * 操作日志业务类
 */
@Service
public class OperateLogService {
    private static final Logger log = LoggerFactory.getLogger(OperateLogService.class);
    @Autowired
    private HT ht;

    //构建操作日志实体对象，并进行赋值
    public OperateLog build(ProceedingJoinPoint point, Operate operate, HttpServletRequest request) {
        //获取登录令牌
        String token = request.getHeader("Authorization");

        //获取切入点所在的方法
        MethodSignature methodSignature = (MethodSignature) point.getSignature();
        String[] parameterNames = methodSignature.getParameterNames();
        Object[] parameterValues = point.getArgs();
        //生成操作日志实体
        OperateLog operateLog = new OperateLog();
        // The operate time is the moment build runs, before the advised method proceeds, not when
        // it finishes.
        operateLog.setOperateTime(Calendar.getInstance().getTime());
        operateLog.setIp(IpUtil.getIp(request));

        //如果没有自定义，则获取操作类型枚举含义
        if (StrUtil.isBlank(operate.operateType())) {
            // Only five constants get a label; empty and customer leave operateType null, since
            // there is no default branch.
            switch (operate.type()) {
                case search:
                    operateLog.setOperateType("查询");
                    break;
                case insert:
                    operateLog.setOperateType("新增");
                    break;
                case update:
                    operateLog.setOperateType("更新");
                    break;
                case changeStatue:
                    operateLog.setOperateType("更改状态");
                    break;
                case delete:
                    operateLog.setOperateType("删除");
                    break;
            }
        } else {
            operateLog.setOperateType(operate.operateType());
        }

        operateLog.setToken(token);
        //把请求参数组装成json字符串
        operateLog.setRequestParam(buildRequestParamJson(request));
        // Any exception while resolving placeholders or refId is logged, and the partly filled log
        // is still returned, so a bad template never blocks the advised call.
        try {

            //自定义语句
            String content = operate.value();
            // Example: value "user #{user.name} removed #{id}" with parameters (user, id) yields
            // the sorted set {"#{id}", "#{user.name}"}. Each entry is stripped to id or user.name
            // and replaced wherever it occurs.
            TreeSet<String> matches = findMatches(content);
            for (String s : matches) {
                String paramName = s.substring(2, s.length() - 1);
                // The braces are escaped so they match literally; a placeholder whose name matches
                // no parameter is left in the text unchanged.
                String regx = "#\\{" + paramName + "\\}";
                if (paramName.contains(".")) {
                    String rootParamName = paramName.substring(0, paramName.indexOf("."));
                    String childParamName = paramName.substring(paramName.indexOf(".") + 1);
                    for (int i = 0; i < parameterNames.length; i++) {
                        if (rootParamName.equals(parameterNames[i])) {
                            // Only the first dot splits the path: for user.dept.name the root is
                            // user, and dept.name is resolved recursively by getChildParamValue.
                            String v = getChildParamValue(parameterValues[i], childParamName);
                            // quoteReplacement keeps dollar signs and backslashes in argument
                            // values literal, so replaceAll does not read them as group
                            // references.
                            content = content.replaceAll(regx, Matcher.quoteReplacement(v));
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < parameterNames.length; i++) {
                        if (paramName.equals(parameterNames[i])) {
                            // A null argument becomes the text "null" through String.valueOf.
                            content = content.replaceAll(regx, Matcher.quoteReplacement(String.valueOf(parameterValues[i])));
                            break;
                        }
                    }
                }
            }
            operateLog.setOperateContent(content);

            if (StrUtil.isNotBlank(operate.refIdField())) {
                // Every "#{" and "}" is removed, so "#{order.id}" becomes order.id.
                String paramName = operate.refIdField().replace("#{", "").replace("}", "");
                String value = null;
                if (paramName.contains(".")) {
                    String rootParamName = paramName.substring(0, paramName.indexOf("."));
                    String childParamName = paramName.substring(paramName.indexOf(".") + 1);
                    for (int i = 0; i < parameterNames.length; i++) {
                        if (rootParamName.equals(parameterNames[i])) {
                            value = getChildParamValue(parameterValues[i], childParamName);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < parameterNames.length; i++) {
                        if (paramName.equals(parameterNames[i])) {
                            value = String.valueOf(parameterValues[i]);
                            break;
                        }
                    }
                }
                operateLog.setRefId(value);
                // value stays null only when no parameter name matches; a null root argument gives
                // an empty string and logs no warning.
                if (null == value) {
                    log.warn("未获取到关联业务表编号，请检查代码，占位字段{}", paramName);
                }
            }
        } catch (Exception e) {
            log.error("构建操作日志异常{}", e);
        }
        return operateLog;


    }

    /**
     * Follows a dotted getter path recursively, e.g. dept.name calls getDept() and then getName().
     * A getter that is missing or cannot be called, or a null parameter or intermediate value,
     * yields an empty string.
     */
    private String getChildParamValue(Object target, String paramName) {
        if (null == target) {
            return "";
        }
        try {   //如果是属性内部的属性有对象属性
            if (paramName.contains(".")) {
                String rootParamName = paramName.substring(0, paramName.indexOf("."));
                String childParamName = paramName.substring(paramName.indexOf(".") + 1);
                return getChildParamValue(getFieldValue(target, rootParamName), childParamName);
            } else {
                // A null leaf value becomes the text "null", whereas a null intermediate value
                // ends in the empty string.
                return String.valueOf(getFieldValue(target, paramName));
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    private Object getFieldValue(Object target, String field) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Example: field name gives getName. Only public no-argument getters are found, so an
        // isActive-style boolean getter raises NoSuchMethodException.
        String methodName = "get" + field.substring(0, 1).toUpperCase() + field.substring(1);
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * The reluctant .*? stops at the first closing brace, so "#{a}-#{b}" yields two matches rather
     * than one spanning both.
     */
    private static final Pattern pattern = Pattern.compile("#\\{.*?\\}");

    private static TreeSet<String> findMatches(String target) {
        // The TreeSet drops duplicate placeholders, which is enough because each replaceAll
        // replaces every occurrence.
        TreeSet<String> res = new TreeSet<>();
        Matcher matcher = pattern.matcher(target);
        while (matcher.find()) {
            res.add(matcher.group());
        }
        return res;
    }

    //把请求字符串的参数组装成jsonString(非对象封装的请求参数)
    public String buildRequestParamJson(HttpServletRequest request) {
        StringBuilder sb = new StringBuilder("{");
        // Example: a=1 and b=x&b=y give {"a":"1","b":"[x, y]"}; multi-valued parameters become one
        // quoted string, not a JSON array.
        request.getParameterMap().forEach((s, strings) -> {
            if (strings != null && strings.length == 1) {
                sb.append(JSON.toJSONString(s) + ":").append(JSON.toJSONString(strings[0])).append(",");
            } else {
                sb.append(JSON.toJSONString(s) + ":").append(JSON.toJSONString(Arrays.toString(strings))).append(",");
            }
        });
        String r = sb.toString();
        // Every entry appends a trailing comma, so cutting at the last comma removes it; with no
        // parameters the result is {}.
        if (r.length() > 0 && r.contains(",")) {
            r = r.substring(0, r.lastIndexOf(","));
        }
        r = r + "}";
        return r;
    }

    @Value("${xframe.auth.signKey:your-sign-key}")
    private String signKey;//签名密钥

    /**
     * Both are built in setUp from signKey after injection, so unSign depends on setUp having run.
     */
    private Algorithm algorithmHS; //签名算法
    private JWTVerifier verifier; //校验器

    //会话信息解密
    private LoginUserVo unSign(String token) throws JWTVerificationException {
        // verify throws JWTVerificationException when the token fails verification; a subject that
        // does not parse as LoginUserVo JSON makes this method return null instead.
        DecodedJWT jwt = verifier.verify(token);
        try {
            return JSON.parseObject(jwt.getSubject(), LoginUserVo.class);
        } catch (Exception e) {
            //解密异常
            return null;
        }

    }

    /**
     * Blank entries are skipped, and the region strings are joined with no separator.
     */
    private String getIpInfos(String[] ips) {
        StringBuilder sb = new StringBuilder();
        for (String ip : ips) {
            if (StrUtil.isNotBlank(ip)) {
                sb.append(IpUtil.getIpInfo(ip).getIpAddress());
            }
        }
        return sb.toString();
    }

    /**
     * 日志异步保存使用的线程池，避免阻塞后续代码的执行
     */
    @Bean("logTaskExecutor")
    public Executor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setThreadNamePrefix("log-executor");
        // When the pool rejects a task, CallerRunsPolicy runs the save on the calling thread, so
        // the log is not dropped.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return executor;
    }

    /**
     * 保存操作日志
     */
    @Async("logTaskExecutor")
    @Transactional(rollbackOn = Exception.class)
    public void save(OperateLog operateLog) {
        String token = operateLog.getToken();
        // User and IP region are filled only when a token is present; calls without a token keep
        // just the raw IP.
        if (StrUtil.isNotBlank(token)) {
            LoginUserVo loginUserVo = unSign(token);
            if (null != loginUserVo) {
                operateLog.setOperateUserId(loginUserVo.getId());
                operateLog.setOperateUserName(loginUserVo.getUserName());
            }
            try {
                // Comma-separated lists are split first, then space-separated ones after trimming;
                // a single address is looked up directly.
                if (operateLog.getIp().contains(",")) {//获取地区信息
                    String[] temp = operateLog.getIp().split(",");
                    operateLog.setIpInfo(getIpInfos(temp));
                } else if (operateLog.getIp().trim().contains(" ")) {//获取地区信息
                    String[] temp = operateLog.getIp().trim().split(" ");
                    operateLog.setIpInfo(getIpInfos(temp));
                } else {
                    IpInfo ipInfo = IpUtil.getIpInfo(operateLog.getIp());
                    operateLog.setIpInfo(ipInfo.getIpAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The token is cleared before the entity reaches ht.save, so it is not stored with the
        // row.
        operateLog.setToken(null);
        ht.save(operateLog);
    }

    /**
     * bean初始化时根据配置的签名密钥设置算法及校验器
     */
    @PostConstruct
    public void setUp() {
        // HMAC256 is keyed with signKey, so the verifier accepts only tokens signed with that same
        // key.
        algorithmHS = Algorithm.HMAC256(signKey); //使用对称加密算法
        verifier = JWT.require(algorithmHS).build();
    }

    @Data
    static class LoginUserVo {//仅获取有用的信息
        private String id;
        private String userName;
        private String phone;
    }
}
