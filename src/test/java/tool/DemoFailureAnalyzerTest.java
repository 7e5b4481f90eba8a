/*
 * Starts the application without a web server, using a config name that matches no file. It then
 * checks that startup throws and that the captured console output holds Spring Boot's failure
 * report with the demo description and action text.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class DemoFailureAnalyzerTest {

    @Test
    void failedStartIsReportedByDemoFailureAnalyzer(CapturedOutput output) {
        SpringApplication application = new SpringApplication(ToolApplication.class);
        // NONE means no port is opened, so only context startup is exercised.
        application.setWebApplicationType(WebApplicationType.NONE);
        // no settings file: the keys the service needs are missing
        assertThrows(Exception.class, () -> application.run("--spring.config.name=no-such-settings"));
        assertTrue(output.toString().contains("APPLICATION FAILED TO START"), output.toString());
        // Both report sections must match this exact text, including the blank lines, so any
        // change to the wording breaks the test.
        assertTrue(output.toString().contains("Description:\n\nthis is demo.\n\nAction:\n\nthis is demo"), output.toString());
    }
}
