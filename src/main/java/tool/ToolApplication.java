/*
 * Starts the Spring Boot application, which scans the tool package and its subpackages and
 * auto-configures the service.
 */
package tool;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ToolApplication {

    public static void main(String[] args) {
        SpringApplication.run(ToolApplication.class, args);
    }
}
