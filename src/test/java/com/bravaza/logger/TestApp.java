/*
 * Test host application with one controller whose three endpoints give the logging tests a
 * success, a failure and an exception. It scans com.bravaza and enables async, as an application
 * using the library would.
 */
package com.bravaza.logger;

import com.bravaza.core.model.R;

import lombok.Data;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用宿主应用：像使用方一样扫描com.bravaza并开启异步
 */
@SpringBootApplication(scanBasePackages = "com.bravaza")
@EnableAsync
public class TestApp {

    @RestController
    static class TestController {
        /**
         * The template combines a plain parameter, a bound property, a nested path through the
         * null boss, and an unbound name.
         */
        @PostMapping("/describe")
        @Operate(value = "用户#{id}改名为#{user.name}#{user.boss.name}#{missing}", type = OperateType.delete, refIdField = "#{user.id}")
        public R describe(String id, User user) {
            return new R(1000, "成功");
        }

        /**
         * The return code 2001 is not 1000, so the call is expected to be logged as failed.
         */
        @PostMapping("/fail")
        @Operate(value = "失败", type = OperateType.delete, operateType = "关键业务")
        public R fail() {
            return new R(2001, "名称为空");
        }

        /**
         * Sets only value; throwing makes the call be logged as an error.
         */
        @PostMapping("/error")
        @Operate(value = "异常")
        public R error(String msg) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Lombok generates the accessors that binding and the template paths rely on; boss stays null
     * unless its fields are bound.
     */
    @Data
    public static class User {
        private String id;
        private String name;
        private User boss;
    }
}
