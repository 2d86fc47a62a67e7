/*
 * Starts the lock-controller server on the configured lock.port while the Spring context is being
 * built. It also exposes /websocket, which reads each JSON text message as Params, runs it through
 * the one LockTemplate and writes the LockResult back as JSON on the same session. The WebSocket
 * container's text buffer is raised to 1 MB so that upgrade files carried as base64 fit in a
 * single message.
 */
package com.zalrivel.lock.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrivel.lock.core.LockTemplate;
import com.zalrivel.lock.pojo.LockResult;
import com.zalrivel.lock.pojo.Params;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * 启动配置：门锁服务器（lock.port）与 WebSocket 指令入口（/websocket）
 */
@Configuration
@EnableWebSocket
public class LockConfig implements WebSocketConfigurer {

	/** 升级文件以 base64 放在消息中，文本消息最大 1 MB */
	private static final int MAX_TEXT_MESSAGE_SIZE = 1024 * 1024;

	/** 门锁控制器连接的端口 */
	@Value("${lock.port}")
	private int port;

	private final ObjectMapper objectMapper;

	public LockConfig(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * 门锁操作模板，创建时启动门锁服务器
	 *
	 * @return LockTemplate
	 */
	@Bean
	public LockTemplate lockTemplate() {
		LockTemplate lockTemplate = new LockTemplate();
		// init reports failure with false, for example when the port is already bound; throwing
		// here aborts context startup instead of leaving a template with no listening server.
		if (!lockTemplate.init(port)) {
			throw new IllegalStateException("门锁服务器启动失败，端口 " + port);
		}
		return lockTemplate;
	}

	/**
	 * WebSocket 容器：放宽文本消息大小
	 *
	 * @return ServletServerContainerFactoryBean
	 */
	@Bean
	public ServletServerContainerFactoryBean createWebSocketContainer() {
		ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
		// A 6200-byte upgrade file becomes 8268 base64 characters, which is above the container's
		// 8 KB default for text messages.
		container.setMaxTextMessageBufferSize(MAX_TEXT_MESSAGE_SIZE);
		return container;
	}

	/**
	 * 注册 /websocket：每条文本消息按 Params 读取，交给 LockTemplate.getWebsocket，结果以 JSON 返回
	 */
	@Override
	public void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
		registry.addHandler(new TextWebSocketHandler() {
			@Override
			protected void handleTextMessage(WebSocketSession session, TextMessage message) throws Exception {
				// Malformed JSON throws here, so the handler sends no reply for that message.
				Params params = objectMapper.readValue(message.getPayload(), Params.class);
				// The class is a proxied @Configuration, so this call returns the container's
				// single LockTemplate rather than building and starting a second server.
				LockResult result = lockTemplate().getWebsocket(params);
				// Each incoming message gets exactly one reply on the same session; the test
				// client relies on this one-to-one order to match replies to requests.
				session.sendMessage(new TextMessage(objectMapper.writeValueAsString(result)));
			}
		}, "/websocket");
	}
}
