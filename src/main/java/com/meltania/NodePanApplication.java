/*
 * Starts the Spring Boot application; component scanning from this package picks up the
 * configuration that builds and connects the quotation WebSocket client.
 */
package com.meltania;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class NodePanApplication {

    public static void main(String[] args) {
        SpringApplication.run(NodePanApplication.class, args);
    }
}
