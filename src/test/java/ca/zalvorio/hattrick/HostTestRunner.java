package ca.zalvorio.hattrick;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Robolectric as the host, doing one more part of Android's: the manifest's content providers
 * (Picasso's, WorkManager's and lifecycle start-up, the FileProvider) are installed before the
 * application is created, as on a device. As each test is a new process there, the FileProvider
 * starts without the roots it cached for the previous test's folders.
 */
public class HostTestRunner extends RobolectricTestRunner {

    public HostTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        Field roots = sandbox.getRobolectricClassLoader().loadClass("androidx.core.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
