/*
 * Reports Spring Boot startup failures whose cause chain holds an Exception, giving a fixed
 * description and action text and keeping that cause.
 */
package tool.configure;

import org.springframework.boot.diagnostics.AbstractFailureAnalyzer;
import org.springframework.boot.diagnostics.FailureAnalysis;

public class DemoFailureAnalyzer extends AbstractFailureAnalyzer<Exception> {
    @Override
    protected FailureAnalysis analyze(Throwable rootFailure, Exception cause) {
        return new FailureAnalysis("this is demo.", "this is demo", cause);
    }
}
