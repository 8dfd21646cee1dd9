// A plain stand-in for the array's operating system (see stubs/native): makes this JVM pass for the array's
// OS, so that the native-library wrappers (e.g. LibZFS) load the stand-in libraries. Declared in
// stand-in/host.xml, which the contexts import only where stubs/ is on the classpath.
package stubs.host;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

public class StandInHost implements BeanFactoryPostProcessor {

	static {
		try {
			// both fix their OS choice when they load: load them first, with the machine's real name
			Class.forName("java.lang.ProcessImpl");
			Class.forName("com.sun.jna.Native");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("os.name", "SunOS");
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
	}
}
