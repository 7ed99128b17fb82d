/*
 * Creates the quotation WebSocket client as a Spring bean with the Redis template attached, and
 * opens its connection only after the application has fully started, so Redis and the other beans
 * are ready before the first frame arrives. After that, the client handles reconnection itself.
 */
package com.meltania.config;

import com.meltania.client.MetalWebSocketClient;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * WebSocket配置类
 *
 * <p>该类负责管理WebSocket客户端的生命周期，包括实例化和自动启动。</p>
 *
 * <p>配置内容包括：</p>
 * <ul>
 *   <li>WebSocket客户端实例化并注入Redis模板</li>
 *   <li>应用启动时自动建立WebSocket连接</li>
 * </ul>
 *
 */
@Configuration
public class WebSocketConfig {

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * 创建WebSocket客户端Bean
     *
     * @param redisTemplate Redis模板，用于数据存储
     * @param gatewayUrl 行情网关地址（gateway.url）
     * @return WebSocket客户端实例
     * @throws Exception URI格式错误时抛出
     */
    // shutdown, not the inferred close(), so stopping the application turns reconnection off.
    @Bean(destroyMethod = "shutdown")
    public MetalWebSocketClient webSocketClient(StringRedisTemplate redisTemplate,
            @Value("${gateway.url}") String gatewayUrl) throws Exception {
        // 创建WebSocket客户端
        MetalWebSocketClient client = new MetalWebSocketClient(new URI(gatewayUrl));
        // Must be set before connect(); frames that arrive without a template are decoded but not
        // stored.
        client.setRedisTemplate(redisTemplate);
        return client;
    }

    /**
     * 在应用启动完成后启动WebSocket连接
     * 
     * 这个方法会在Spring Boot应用完全启动后自动执行
     */
    @EventListener(ApplicationReadyEvent.class)
    public void startWebSocket() {
        // Fetches the singleton bean created above through the context.
        MetalWebSocketClient webSocketClient = applicationContext.getBean(MetalWebSocketClient.class);
        // The isOpen check stops a repeated ready event from connecting a client that is already
        // open.
        if (webSocketClient != null && !webSocketClient.isOpen()) {
            System.out.println("正在启动WebSocket连接...");
            // connect() returns without waiting for the handshake; onOpen then drives the
            // protocol.
            webSocketClient.connect();
        }
    }
}
