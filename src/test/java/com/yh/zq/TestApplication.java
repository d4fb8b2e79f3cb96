package com.yh.zq;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 测试用应用，如使用方应用一样扫描 com.yh.zq
 */
@SpringBootApplication
public class TestApplication {
}
