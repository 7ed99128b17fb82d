/*
 * Keeps a binary WebSocket session to a quotation gateway, runs a three-step handshake driven by
 * incoming frames, decodes every binary frame into quotations and writes each resulting price as
 * JSON into a Redis hash. The three handshake flags are shared by onOpen, onMessage and the
 * heartbeat task, and are cleared on every open and close so each new connection repeats the
 * handshake. A scheduler pool sends heartbeats and watches for silence; a timeout closes the
 * socket, and onClose then schedules a reconnect with a doubling delay unless shutdown has turned
 * reconnection off. The Redis template must be set before frames arrive, otherwise prices are
 * decoded but not stored.
 */
package com.meltania.client;

import com.meltania.decoder.ProtocolBufferDecoder;
import com.meltania.model.PriceData;
import com.meltania.model.Quotation;
import com.meltania.model.ResponseData;
import com.meltania.service.PriceService;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 贵金属WebSocket客户端
 *
 * <p>该类负责与行情数据服务器建立WebSocket连接，处理握手协议、心跳维护、
 * 数据解码和结果存储。它是整个贵金属数据采集系统的核心组件，实现了从
 * WebSocket连接到数据处理的完整流程。</p>
 *
 * <p>主要功能：</p>
 * <ul>
 *   <li>WebSocket连接管理（连接、断开、重连）</li>
 *   <li>握手协议（认证、产品列表、开始推送）</li>
 *   <li>心跳维护机制（保持连接活跃）</li>
 *   <li>二进制数据解码和实时报价处理</li>
 *   <li>数据持久化到Redis</li>
 * </ul>
 *
 * <p>握手流程：</p>
 * <ol>
 *   <li>发送认证消息（T=32）</li>
 *   <li>发送产品列表订阅请求（T=18）</li>
 *   <li>发送开始推送命令（T=28）</li>
 * </ol>
 *
 */

public class MetalWebSocketClient extends WebSocketClient {

    private static final Logger log = LoggerFactory.getLogger(MetalWebSocketClient.class);
    /**
     * Separate named logger, used only for a one-line record of each price that is written to
     * Redis.
     */
    private static final Logger quotationLog = LoggerFactory.getLogger("QUOTATION");

    /**
     * Supplied after construction through the setter; while it is null, setRedis stores nothing.
     */
    private StringRedisTemplate redisTemplate;

    /** 握手状态标志：初始化请求是否已发送 */
    private boolean issend1 = false;

    /** 握手状态标志：产品列表请求是否已发送 */
    private boolean issend2 = false;

    /** 握手状态标志：开始推送命令是否已发送 */
    private boolean issend3 = false;

    /** 心跳调度器 */
    private ScheduledExecutorService heartbeatScheduler =
        Executors.newScheduledThreadPool(2); // 心跳发送和心跳超时检测

    /** 最后收到消息的时间戳（用于心跳超时检测） */
    private volatile long lastHeartbeatTime = System.currentTimeMillis();

    /** 心跳超时阈值：60秒 */
    private static final long HEARTBEAT_TIMEOUT = 60000;
    
    /** 重连调度器 */
    private ScheduledExecutorService reconnectScheduler = 
        Executors.newScheduledThreadPool(1);
    
    /** 重连开关 */
    private volatile boolean shouldReconnect = true;
    
    /** 当前重连延迟（秒） */
    private int reconnectDelay = 5;

    /**
     * Only the target URI (the gateway.url setting) is fixed here; the socket is not opened until
     * connect() is called, which WebSocketConfig does once the application is ready.
     */
    public MetalWebSocketClient(URI serverUri) {
        super(serverUri);
    }


    /**
     * Runs on every successful open, reconnects included. It clears the flags so the handshake
     * starts over, always sends the authentication frame, sends the init frame, then restarts the
     * heartbeat with a fresh timestamp so the timeout check does not act on a time left from the
     * previous session or on the zero set by onClose.
     */
    @Override
    public void onOpen(ServerHandshake handshakeData) {
        log.info("WebSocket连接成功");

        // 每次连接成功都重置标志位
        resetHandshakeFlags();

        // 握手：认证消息  Opcode = 32
        byte[] authMsg = {8, 32, 16, 0, 34, 41, 42, 39, 10, 3, 114, 116, 106, 18, 32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        send(authMsg);

        // 握手：初始化请求  Opcode = 66
        if (!issend1) {
            // The flags were cleared just above, so this branch always runs when reached from
            // onOpen.
            byte[] initMsg = {8, 66, 16, 2, 66, 2, 123, 125};
            send(initMsg);
            this.issend1 = true;
        }

        // 重置心跳时间并开始心跳
        lastHeartbeatTime = System.currentTimeMillis();
        // startHeartbeat replaces the pool, so periodic tasks from an earlier connection do not
        // pile up.
        startHeartbeat();
    }

    @Override
    public void onMessage(String message) {
        log.debug("收到字符串消息: {}", message);
        // 一般不会有字符串消息，可以根据实际情况处理
    }

    /**
     * Every binary frame counts as liveness and advances the handshake. The first frame after open
     * triggers the subscription frames, the second triggers the start-push frame, and later frames
     * are only decoded. Decoding runs before the handshake step, so handshake replies also pass
     * through the decoder and fall into the no-data branch when they carry no quotations.
     */
    @Override
    public void onMessage(ByteBuffer bytes) {
        // 更新最后接收消息时间（用于心跳超时检测）
        lastHeartbeatTime = System.currentTimeMillis();

        // 转换为字节数组
        byte[] byteArray = new byte[bytes.remaining()];
        // Copies from the buffer's position to its limit, leaving the buffer consumed.
        bytes.get(byteArray);

        log.debug("收到二进制消息, 长度: {} bytes, 数据: {}", byteArray.length, Arrays.toString(byteArray));

        // 解码行情数据
        ResponseData response = ProtocolBufferDecoder.decodeFull(byteArray);
        log.debug("解码响应: {}", response);

        // 使用PriceService处理行情数据
        if (response != null && response.getQuotation() != null && response.getQuotation().length > 0) {
           // Each quotation is handled on its own; a null entry or one without a code is skipped
           // and the loop continues.
           for(Quotation content:response.getQuotation()) {
               if (content != null && content.getCode() != null) {
                   log.debug("解析行情: code={}, time={}, high={}, low={}",
                       content.getCode(), content.getQuoteTime(), content.getHigh(), content.getLow());
                   // 生成pricedata
                   PriceData price = PriceService.getPrice(content);
                   // 设置Redis
                   setRedis(price);
               } else {
                   log.debug("响应中无行情数据或代码为空");
               }
           }
        } else {
            log.debug("响应中无行情数据");
        }

        // Step two, sent only on the first frame after open, because onOpen and onClose both clear
        // issend2.
        if (!issend2) {
            // 握手：订阅确认  Opcode = 64
            byte[] subConfirmMsg = {8, 64, 16, 4, 66, 2, 123, 125};
            send(subConfirmMsg);
            this.issend2 = true;

            // 握手：订阅产品列表  Opcode = 18
            byte[] subListMsg = {8, 18, 16, 6, 34, -7, 1, 10, 7, 65, 117, 57, 57, 46, 57, 57, 10, 7,
                65, 117, 40, 84, 43, 68, 41, 10, 9, 74, 90, 74, 95, 97, 117, 95, 80, 83, 10,
                9, 74, 90, 74, 95, 97, 117, 95, 80, 66, 10, 9, 74, 90, 74, 95, 97, 103, 95, 80, 83,
                10, 9, 74, 90, 74, 95, 97, 103, 95, 80, 66, 10, 9, 74, 90, 74, 95, 112, 116, 95, 80, 83,
                10, 9, 74, 90, 74, 95, 112, 116, 95, 80, 66, 10, 9, 74, 90, 74, 95, 112, 100, 95, 80, 83,
                10, 9, 74, 90, 74, 95, 112, 100, 95, 80, 66, 10, 9, 82, 72, 95, 74, 90, 76, 95, 80, 83,
                10, 9, 82, 72, 95, 74, 90, 76, 95, 80, 66, 10, 9, 74, 90, 74, 95, 73, 82, 95, 80, 83,
                10, 9, 74, 90, 74, 95, 73, 82, 95, 80, 66, 10, 9, 74, 90, 74, 95, 82, 85, 95, 80, 83,
                10, 9, 74, 90, 74, 95, 82, 85, 95, 80, 66, 10, 7, 65, 103, 40, 84, 43, 68, 41, 10,
                7, 80, 116, 57, 57, 46, 57, 53, 10, 4, 71, 76, 78, 67, 10, 4, 80, 76,
                78, 67, 10, 4, 80, 65, 78, 67, 10, 4, 83, 76, 78, 67, 10, 2, 82, 72, 10,
                3, 88, 65, 85, 10, 3, 88, 65, 71, 10, 3, 88, 65, 80, 10, 3, 88, 80, 68,
                10, 6, 85, 83, 68, 67, 78, 72, 18, 1, 0};
            // Once this is sent, the start-push branch becomes reachable on the next frame.
            send(subListMsg);
            log.info("已发送订阅请求");
        } else if (!this.issend3) {
            // 握手：开始推送  Opcode = 28
            byte[] finalConfirmMsg = {8, 28, 16, 8, 34, 5, 10, 3, 82, 84, 74};
            // Step three, reached on the second frame; after issend3 is set, the heartbeat task
            // starts sending.
            send(finalConfirmMsg);
            this.issend3 = true;
            log.info("握手完成，开始接收行情数据");
        }
    }

    /**
     * Clears session state, then, unless shutdown() has turned reconnection off, schedules one
     * reconnect attempt on a separate scheduler so the callback thread is not blocked.
     */
    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.warn("连接已断开, code: {}, reason: {}, remote: {}", code, reason, remote);
        // 重置标志位和心跳时间
        resetHandshakeFlags();
        // Zero tells checkHeartbeatTimeout that no session is live, so it stays quiet until onOpen
        // sets a real time.
        lastHeartbeatTime = 0;
        // 停止心跳
        stopHeartbeat();
        
        // 如果连接关闭是由于手动关闭引起的，不进行重连
        if (!shouldReconnect) {
            log.info("主动关闭连接，不进行重连");
            return;
        }
        
        // 异步重连，避免在回调中阻塞
        log.info("准备在 {} 秒后重连...", reconnectDelay);
        // Uses the delay as it stands before the doubling below, so closes in a row wait 5, 10,
        // 20, 40, 60, 60 seconds.
        reconnectScheduler.schedule(() -> {
            try {
                // Rechecked inside the task because shutdown() may have run during the wait.
                if (shouldReconnect) {
                    log.info("正在启动WebSocket连接...");
                    // Blocks this scheduler thread until the reconnect attempt returns. Back to the
                    // 5 s base only once it opened, so the next outage starts its backoff from the
                    // beginning; a failed attempt has already run onClose, which doubled it.
                    if (reconnectBlocking()) {
                        reconnectDelay = 5; // 重置重连延迟
                    }
                }
            } catch (InterruptedException e) {
                log.error("重连被中断: {}", e.getMessage());
            }
        }, reconnectDelay, TimeUnit.SECONDS);
        
        // 指数退避，最大不超过60秒
        reconnectDelay = Math.min(reconnectDelay * 2, 60);
    }

    @Override
    public void onError(Exception ex) {
        log.error("WebSocket错误: {}", ex.getMessage(), ex);
    }

    // 重置握手标志位
    private void resetHandshakeFlags() {
        // With all three cleared, heartbeat() stays silent and onOpen and onMessage send the whole
        // handshake again.
        this.issend1 = false;
        this.issend2 = false;
        this.issend3 = false;
    }

    // 设置redis
    public void setRedis(PriceData data) {
        // Nothing is stored for null data, a price without a code, or a missing template.
        if (data != null && data.getCode() != null && redisTemplate != null) {
            // One hash field per instrument code, overwritten each time, so the hash keeps only
            // the latest price for each code.
            redisTemplate.opsForHash().put("test230628", data.getCode(), data.toJson());
            quotationLog.info("{} {} {} {}", data.getCode(), data.getQuoteTime(), data.getAskprice(), data.getBidprice());
        }
    }

    /**
     * 发送心跳消息
     * Opcode = 16, 标识心跳消息
     */
    private void heartbeat() {
        // 只有在握手完成后才发送心跳
        if (issend3 && issend2 && issend1) {
            // Heartbeats go out only after all three handshake frames are sent; before that, the
            // timeout check depends on frames from the server.
            try {
                byte[] heartbeatData = {8, 16, 16, 12, 34, 0};
                send(heartbeatData);
                log.debug("发送心跳");
            } catch (Exception e) {
                // A send failure is handled like a timeout: the socket is closed and onClose takes
                // over reconnection.
                log.error("发送心跳失败: {}", e.getMessage());
                // 心跳发送失败，触发重连
                handleHeartbeatFailure();
            }
        }
    }

    /**
     * 检查心跳超时
     * 如果超过60秒没收到任何消息，则认为连接已断开
     */
    private void checkHeartbeatTimeout() {
        // Skipping here avoids treating the zero set by onClose as a huge gap and closing a socket
        // that is already closed.
        if (lastHeartbeatTime == 0) {
            return; // 连接已关闭
        }

        long now = System.currentTimeMillis();
        long timeSinceLastHeartbeat = now - lastHeartbeatTime;

        // The check runs every 10 s, so silence is noticed between 60 and 70 s after the last
        // frame, for example a gap of 58 s on one check and 68 s on the next.
        if (timeSinceLastHeartbeat > HEARTBEAT_TIMEOUT) {
            log.error("心跳超时: {}ms，超过阈值 {}ms", timeSinceLastHeartbeat, HEARTBEAT_TIMEOUT);
            // 心跳超时，触发重连
            handleHeartbeatFailure();
        }
    }

    /**
     * 处理心跳失败，触发重连机制
     * 关闭当前连接，触发onClose中的重连逻辑
     */
    private void handleHeartbeatFailure() {
        log.warn("检测到心跳失败，准备重新连接...");
        // Runs on a heartbeat thread, so it only shuts the pool down without waiting for it (that
        // would wait on this very task); the onClose that follows stops it and schedules the
        // reconnect.
        heartbeatScheduler.shutdown();
        // 关闭当前连接，触发onClose中的重连逻辑
        close();
    }

    /**
     * 启动心跳定时任务
     * 心跳间隔: 30秒
     * 超时检测: 每10秒检查一次
     */
    private void startHeartbeat() {
        // Shutting down and recreating the pool drops tasks from any earlier connection, so only
        // one pair of periodic tasks runs at a time.
        stopHeartbeat();  // 先停止之前的所有调度器

        // 心跳发送任务：每30秒执行一次
        heartbeatScheduler.scheduleAtFixedRate(
            () -> heartbeat(),
            30, 30, TimeUnit.SECONDS
        );

        // 心跳超时检测任务：每10秒检查一次
        heartbeatScheduler.scheduleAtFixedRate(
            () -> checkHeartbeatTimeout(),
            10, 10, TimeUnit.SECONDS
        );

        log.info("心跳机制已启动");
    }

    /**
     * 停止心跳定时任务
     * 优雅关闭调度器，等待现有任务完成
     */
    private void stopHeartbeat() {
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdown();
            try {
                // Waits up to 5 s for a running task, then forces termination.
                if (!heartbeatScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    heartbeatScheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag after the forced shutdown so the caller can still
                // see it.
                heartbeatScheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            // 重新创建调度器，为下次心跳启动做准备
            heartbeatScheduler = Executors.newScheduledThreadPool(2);
        }
        log.info("心跳机制已停止");
    }

    public void setRedisTemplate(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public StringRedisTemplate getRedisTemplate() {
        return redisTemplate;
    }
    
    /**
     * 关闭WebSocket客户端，停止所有重连和心跳
     */
    public void shutdown() {
        // Cleared first so that neither the onClose triggered by close() below nor a pending
        // reconnect task reconnects.
        shouldReconnect = false;
        if (reconnectScheduler != null) {
            // shutdown() still lets an already scheduled reconnect task run, which is why that
            // task rechecks shouldReconnect.
            reconnectScheduler.shutdown();
        }
        close();
    }
}
