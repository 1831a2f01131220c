/*
 * Starts the example host application, scanning components and JPA entities under com.bravaza so
 * beans and entities defined outside this package load, with asynchronous execution enabled.
 */
package com.bravaza.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * 示例宿主应用：扫描com.bravaza的组件与实体，并开启异步保存日志
 */
@SpringBootApplication(scanBasePackages = "com.bravaza")
@EntityScan("com.bravaza")
@EnableAsync
public class ExampleApplication {
    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
