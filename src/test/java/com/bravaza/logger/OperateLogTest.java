/*
 * End-to-end tests that post to the TestApp endpoints through MockMvc and then poll the
 * t_operate_log table, because rows are written asynchronously. Each test clears the table first,
 * and again between steps, so awaitRow returns the row for the latest request only. The tests
 * check the rendered content, the type label, the ref id, the request parameters serialized as
 * JSON, the ip, the outcome, the error text, and the user and region taken from a JWT signed with
 * the configured key.
 */
package com.bravaza.logger;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

// 关闭H2的查询缓存：轮询若恰在插入与提交之间执行，会一直复用空结果
@SpringBootTest(properties = {"xframe.auth.signKey=test-key", "spring.datasource.url=jdbc:h2:mem:test;QUERY_CACHE_SIZE=0"})
@AutoConfigureMockMvc
class OperateLogTest {
    // JWT subject as JSON, whose id and userName are expected to land in operate_user_id and
    // operate_user_name.
    private static final String SUBJECT = "{\"id\":\"u1\",\"userName\":\"alice\"}";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;

    @BeforeEach
    void clear() {
        // Runs before each test because rows from earlier requests remain in the shared in-memory
        // database.
        jdbc.update("delete from t_operate_log");
    }

    @Test
    void describesTheOperation() throws Exception {
        mvc.perform(post("/describe").param("id", "7").param("name", "bob").param("q", "a\"b\\c")
                .header("X-Forwarded-For", "8.8.8.8"));
        Map<String, Object> row = awaitRow();
        // 未绑定的user.boss替换为空串
        assertEquals("用户7改名为bob#{missing}", row.get("operate_content"));
        assertEquals("删除", row.get("operate_type"));
        // Ref id is 7 because the id parameter also binds to user.id.
        assertEquals("7", row.get("ref_id"));
        // Quote and backslash in a parameter are expected to be escaped in the stored JSON.
        assertEquals("{\"id\":\"7\",\"name\":\"bob\",\"q\":\"a\\\"b\\\\c\"}", row.get("request_param"));
        assertEquals("8.8.8.8", row.get("ip"));

        clear();
        mvc.perform(post("/fail"));
        // The operateType attribute overrides the label that would come from type.
        assertEquals("关键业务", awaitRow().get("operate_type"));
    }

    @Test
    void setsTheOutcome() throws Exception {
        mvc.perform(post("/describe"));
        Map<String, Object> row = awaitRow();
        assertEquals(OperateResult.success.ordinal(), row.get("operate_result"));
        assertEquals("成功", row.get("message"));

        clear();
        mvc.perform(post("/fail"));
        row = awaitRow();
        assertEquals(OperateResult.fail.ordinal(), row.get("operate_result"));
        assertEquals("名称为空", row.get("message"));

        clear();
        String msg = "x".repeat(300);
        // The thrown exception propagates out of MockMvc wrapped, yet a row is still expected.
        Exception e = assertThrows(Exception.class, () -> mvc.perform(post("/error").param("msg", msg)));
        assertEquals(msg, e.getCause().getMessage());
        row = awaitRow();
        assertEquals(OperateResult.error.ordinal(), row.get("operate_result"));
        assertEquals("操作异常", row.get("message"));
        // The 300-character message is expected to be cut to its first 255 characters.
        assertEquals(msg.substring(0, 255), row.get("err_info"));
    }

    @Test
    void resolvesUserAndRegionFromAValidToken() throws Exception {
        mvc.perform(withToken("test-key").header("X-Forwarded-For", "8.8.8.8"));
        Map<String, Object> row = awaitRow();
        assertEquals("u1", row.get("operate_user_id"));
        assertEquals("alice", row.get("operate_user_name"));
        String single = (String) row.get("ip_info");
        // Region text for a single public address.
        assertTrue(single.contains("美国"), single);
        // The raw token is expected not to be stored.
        assertNull(row.get("token"));

        clear();
        mvc.perform(withToken("test-key").header("X-Forwarded-For", "8.8.8.8, 114.114.114.114"));
        String both = (String) awaitRow().get("ip_info");
        // With two forwarded addresses the region text is expected to begin with the first
        // address's region and then add more.
        assertTrue(both.startsWith(single) && both.length() > single.length(), both);
    }

    @Test
    void storesNoRowForAForeignTokenAndNoUserWithoutOne() throws Exception {
        // The request still succeeds with a token signed by a different key.
        mvc.perform(withToken("other-key")).andExpect(content().json("{\"code\":1000,\"message\":\"成功\"}"));
        // Waits a fixed time because no row is expected to appear that polling could wait for.
        Thread.sleep(1000);
        assertEquals(0, jdbc.queryForList("select * from t_operate_log").size());

        mvc.perform(post("/describe").header("X-Forwarded-For", "8.8.8.8"));
        Map<String, Object> row = awaitRow();
        assertNull(row.get("operate_user_id"));
        // Without a token, ip_info is expected to be null even though a forwarded ip is present.
        assertNull(row.get("ip_info"));
    }

    private MockHttpServletRequestBuilder withToken(String key) {
        // Only a token signed with test-key matches the signKey set in the test properties.
        return post("/describe").header("Authorization", JWT.create().withSubject(SUBJECT).sign(Algorithm.HMAC256(key)));
    }

    // 日志异步保存，有限等待其落库
    private Map<String, Object> awaitRow() throws InterruptedException {
        // At most 100 polls 50 ms apart, about 5 seconds, and the first row found is returned.
        for (int i = 0; i < 100; i++) {
            List<Map<String, Object>> rows = jdbc.queryForList("select * from t_operate_log");
            if (!rows.isEmpty()) {
                return rows.get(0);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no operate log stored");
    }
}
