/*
 * Runs the whole service as main() does, against a QuotationGateway on a free local port and the
 * Redis that the Spring context connects to. Five ordered tests share that one gateway and
 * context: the handshake and pushed prices reaching the Redis hash, the heartbeat, the silence
 * timeout and reconnect, the doubling reconnect delay, and shutdown. Each test builds on the state
 * the one before it left behind, such as the live session and the counts in receivedTypes, so they
 * can't be run alone or in another order.
 */
package com.meltania;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.meltania.client.MetalWebSocketClient;
import com.meltania.stub.QuotationGateway;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Starts the service as main() does, against the gateway stand-in and the real Redis; the tests run
 * in order on that one service, the last one stopping it.
 */
@ExtendWith(OutputCaptureExtension.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayIntegrationTest {

    /**
     * These are the first five message types the client must send, in this order; awaitHandshake
     * compares the first five recorded types to this list.
     */
    private static final List<Integer> HANDSHAKE = List.of(32, 66, 64, 18, 28);
    /**
     * This Redis hash has one field per stored price code; start deletes it so that the first
     * test's size check counts only this run's entries.
     */
    private static final String HASH = "test230628";

    private static int port;
    private static QuotationGateway gateway;
    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 gets a free port, and the socket is closed at once so that the gateway
        // can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startGateway();
        // The gateway is already listening here; the only change from a normal startup is the
        // gateway URL, which points the client at it.
        context = SpringApplication.run(NodePanApplication.class, "--gateway.url=ws://127.0.0.1:" + port + "/gateway");
        context.getBean(StringRedisTemplate.class).delete(HASH);
    }

    @AfterAll
    static void stop() throws Exception {
        context.close();
        gateway.stop();
    }

    private static void startGateway() {
        gateway = new QuotationGateway(port);
        gateway.start();
    }

    private static void awaitHandshake() {
        // Types from all sessions go into one list, but startGateway creates a new gateway with an
        // empty list, so after a restart this again checks the first handshake.
        await().atMost(Duration.ofSeconds(60)).until(() -> gateway.receivedTypes().size() >= HANDSHAKE.size());
        assertEquals(HANDSHAKE, gateway.receivedTypes().subList(0, HANDSHAKE.size()));
    }

    private static List<Integer> reconnectDelays(CapturedOutput output, int from) {
        List<Integer> delays = new ArrayList<>();
        // Only output written after offset from is searched, so delays logged by earlier tests are
        // not counted; each match gives one reconnect delay in seconds.
        Matcher m = Pattern.compile("准备在 (\\d+) 秒后重连").matcher(output.getOut().substring(from));
        while (m.find()) {
            delays.add(Integer.parseInt(m.group(1)));
        }
        return delays;
    }

    @Test
    @Order(1)
    void handshakeThenQuotationsReachRedis() throws Exception {
        awaitHandshake();
        // The stored quoteTime is epoch seconds, and it must fall within 5 s of this value.
        long now = System.currentTimeMillis() / 1000;
        // Fields are CODE LAST ASK BID HIGH LOW; this code is stored as JZJ_au, with askprice
        // taken from LAST (612.5) and no bidprice.
        gateway.push("JZJ_au_PS 612.5 613 612 615.8 608.2");
        gateway.push("Au(T+D) 610.1 610.3 610.0 612 605");

        StringRedisTemplate redis = context.getBean(StringRedisTemplate.class);
        // Exactly two fields are expected, because start emptied the hash.
        await().atMost(Duration.ofSeconds(10)).until(() -> redis.opsForHash().size(HASH) == 2);
        ObjectMapper mapper = new ObjectMapper();
        JsonNode au = mapper.readTree((String) redis.opsForHash().get(HASH, "JZJ_au"));
        assertEquals("612.5", au.get("askprice").asText());
        assertTrue(au.get("bidprice").isNull());
        assertEquals("615.8", au.get("high").asText());
        assertEquals("608.2", au.get("low").asText());
        assertTrue(Math.abs(au.get("quoteTime").asLong() - now) <= 5);
        // Au(T+D) is stored as SG5106, with askprice and bidprice from the depth (610.3, 610.0),
        // not from LAST.
        JsonNode market = mapper.readTree((String) redis.opsForHash().get(HASH, "SG5106"));
        assertEquals("610.3", market.get("askprice").asText());
        assertEquals("610.0", market.get("bidprice").asText());
        // Prices travel as doubles, so the pushed 612 comes back as 612.0.
        assertEquals("612.0", market.get("high").asText());
        assertEquals("605.0", market.get("low").asText());
    }

    @Test
    @Order(2)
    void heartbeatFollowsTheHandshake() {
        await().atMost(Duration.ofSeconds(45)).until(() -> gateway.receivedTypes().contains(16));
        // The heartbeat type must appear only after the five handshake entries.
        assertTrue(gateway.receivedTypes().indexOf(16) >= HANDSHAKE.size());
    }

    @Test
    @Order(3)
    void silenceClosesTheSocketAtOnceThenReconnects(CapturedOutput output) {
        int from = output.getOut().length();
        // As if nothing had come for 61 s; the check run every 10 s then closes the socket.
        ReflectionTestUtils.setField(context.getBean(MetalWebSocketClient.class), "lastHeartbeatTime",
            System.currentTimeMillis() - 61000);
        // The timeout message must come within one 10 s check period, with margin.
        await().atMost(Duration.ofSeconds(15)).until(() -> output.getOut().indexOf("心跳超时", from) >= 0);
        await().atMost(Duration.ofSeconds(2)).until(() -> output.getOut().indexOf("连接已断开", from) >= 0);
        // A second start-push (28) on the same gateway shows that a new session has finished its
        // handshake.
        await().atMost(Duration.ofSeconds(15)).until(() -> Collections.frequency(gateway.receivedTypes(), 28) == 2);
    }

    @Test
    @Order(4)
    void reconnectDelayDoublesThenStartsOverAfterSuccess(CapturedOutput output) throws Exception {
        int from = output.getOut().length();
        gateway.stop();
        // With the gateway stopped, every attempt fails, giving delays of 5, 10 and 20 s.
        await().atMost(Duration.ofSeconds(30)).until(() -> reconnectDelays(output, from).size() >= 3);
        startGateway();
        awaitHandshake();
        gateway.stop();
        // After the successful handshake at 334, the next delay starts again at 5 s.
        await().atMost(Duration.ofSeconds(10)).until(() -> reconnectDelays(output, from).size() >= 4);
        assertEquals(List.of(5, 10, 20, 5), reconnectDelays(output, from));
        // The gateway is left running with a live session, as the last test needs it.
        startGateway();
        awaitHandshake();
    }

    @Test
    @Order(5)
    void stoppingTheServiceEndsReconnection(CapturedOutput output) throws Exception {
        MetalWebSocketClient client = context.getBean(MetalWebSocketClient.class);
        // Closing the context stops the client bean that was fetched first.
        context.close();
        await().atMost(Duration.ofSeconds(10)).until(client::isClosed);
        // Longer than the 5 s a first reconnect would wait.
        Thread.sleep(7000);
        assertTrue(client.isClosed());
        // This gateway was created in the previous test and saw one handshake; any reconnect would
        // add a second 32.
        assertEquals(1, Collections.frequency(gateway.receivedTypes(), 32));
        assertTrue(output.getOut().contains("主动关闭连接，不进行重连"));
    }
}
