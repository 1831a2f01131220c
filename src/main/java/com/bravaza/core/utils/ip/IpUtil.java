/*
 * Static helpers that read the caller's ip from a request and turn an ip into region text through
 * one lazily loaded, shared ip2region searcher.
 */
package com.bravaza.core.utils.ip;

import com.bravaza.core.model.IpInfo;

import javax.servlet.http.HttpServletRequest;

import net.dreamlu.mica.ip2region.config.Ip2regionProperties;
import net.dreamlu.mica.ip2region.core.Ip2regionSearcher;
import net.dreamlu.mica.ip2region.impl.Ip2regionSearcherImpl;

import org.springframework.core.io.DefaultResourceLoader;

/**
 * ip地址工具类
 */
public class IpUtil {
    //ip2region查询器，首次使用时加载其自带的数据文件
    private static volatile Ip2regionSearcher searcher;

    private IpUtil() {
    }

    //请求方ip，经过代理时为X-Forwarded-For原样内容（可能含多个地址）
    public static String getIp(HttpServletRequest request) {
        String ip = request.getHeader("X-Forwarded-For");
        // An empty header is treated like a missing one and falls back to the socket address.
        return ip != null && !ip.isEmpty() ? ip : request.getRemoteAddr();
    }

    //查询单个ip的地区信息
    public static IpInfo getIpInfo(String ip) {
        // The ip is trimmed before lookup; a null ip throws NullPointerException here.
        return new IpInfo(searcher().getAddress(ip.trim()));
    }

    private static Ip2regionSearcher searcher() {
        // Double-checked locking: the volatile field lets later calls skip the lock once a
        // searcher is published.
        if (searcher == null) {
            synchronized (IpUtil.class) {
                if (searcher == null) {
                    Ip2regionSearcherImpl impl = new Ip2regionSearcherImpl(new DefaultResourceLoader(), new Ip2regionProperties());
                    try {
                        impl.afterPropertiesSet();
                    } catch (Exception e) {
                        // On failure the field stays null, so the next call tries the load again.
                        throw new IllegalStateException("加载ip2region数据失败", e);
                    }
                    // Assigned only after loading succeeds, so other threads never see a
                    // half-loaded searcher.
                    searcher = impl;
                }
            }
        }
        return searcher;
    }
}
