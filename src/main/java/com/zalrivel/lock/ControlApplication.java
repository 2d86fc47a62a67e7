package com.zalrivel.lock;

import org.springframework.boot.SpringApplication;

/**
 * 启动
 */
public class ControlApplication {

    public static void main(String[] args) {
        SpringApplication.run(ControlApplication.class, args);
    }

}
