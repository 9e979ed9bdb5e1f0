/*
 * JUnit 4 suite that runs the basic, circuit builder and launcher test classes in one run.
 */
package norvito;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@RunWith(Suite.class)
@Suite.SuiteClasses({ BasicTests.class, CircuitBuilderTests.class, LauncherTests.class })
public class AllTestsRunner {
}
