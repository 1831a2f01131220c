/*
 * JPA entity mapped to table t_operate_log, holding one record per call of an Operate-annotated
 * method. OperateLogService.build fills time, IP, type, token, request parameters, content and
 * refId. OperateLogAspect sets result, message and errInfo from the call's outcome. save then adds
 * the user and IP region text and clears the token before handing the entity over.
 */
package com.bravaza.logger;

import com.bravaza.core.entity.BaseEntity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Table;

@Entity
@Table(name = "t_operate_log")
public class OperateLog extends BaseEntity {
    //操作类型
    private String operateType;
    //操作人ID
    private String operateUserId;
    //操作人员姓名
    private String operateUserName;
    //用户登录令牌
    @Lob
    private String token;
    //操作时间
    private Date operateTime;
    //操作内容描述
    @Lob
    private String operateContent;
    //操作请求参数
    @Lob
    private String requestParam;
    //请求方ip地址
    private String ip;
    //ip的地区信息
    private String ipInfo;
    //客户端信息
    private String clientInfo;
    //操作结果
    private OperateResult operateResult;
    //结果描述
    private String message;
    /**
     * Holds at most the first 255 characters of the exception message, and is set only when the
     * advised method throws.
     */
    private String errInfo;
    /**
     * Resolved from Operate.refIdField: null when no parameter name matches, and empty when the
     * root argument or an intermediate getter value is null.
     */
    private String refId;

    /**
     * Null for type empty or customer when the operateType text is blank, since build maps only
     * five constants to labels.
     */
    public String getOperateType() {
        return operateType;
    }

    public String getOperateUserId() {
        return operateUserId;
    }

    public String getOperateUserName() {
        return operateUserName;
    }

    public String getToken() {
        return token;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public String getOperateContent() {
        return operateContent;
    }

    public String getRequestParam() {
        return requestParam;
    }

    public String getIp() {
        return ip;
    }

    public String getIpInfo() {
        return ipInfo;
    }

    public String getClientInfo() {
        return clientInfo;
    }

    public OperateResult getOperateResult() {
        return operateResult;
    }

    public String getMessage() {
        return message;
    }

    public String getErrInfo() {
        return errInfo;
    }

    public String getRefId() {
        return refId;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public void setOperateUserId(String operateUserId) {
        this.operateUserId = operateUserId;
    }

    public void setOperateUserName(String operateUserName) {
        this.operateUserName = operateUserName;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public void setOperateContent(String operateContent) {
        this.operateContent = operateContent;
    }

    public void setRequestParam(String requestParam) {
        this.requestParam = requestParam;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpInfo(String ipInfo) {
        this.ipInfo = ipInfo;
    }

    public void setClientInfo(String clientInfo) {
        this.clientInfo = clientInfo;
    }

    public void setOperateResult(OperateResult operateResult) {
        this.operateResult = operateResult;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }
}
