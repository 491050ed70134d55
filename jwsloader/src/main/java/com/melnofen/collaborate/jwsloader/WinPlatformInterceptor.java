/*
 * Replaces the Windows deployment platform with a generated Platform subclass whose public methods
 * are delegated to an interceptor instance. The interceptor answers the home folders, config
 * caching and JRE list itself, and hands any other call through delegate to a real WinPlatform.
 * StaticMethods.newInstance takes the place of PlatformFactory.newInstance, and init must run
 * before it so the subclass is loaded with the strategy the agent chose for bootstrap or system
 * injection.
 */
package com.melnofen.collaborate.jwsloader;

import com.sun.deploy.config.Platform;
import com.sun.deploy.config.WinPlatform;

import java.io.File;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.implementation.bind.annotation.Pipe;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;
import net.bytebuddy.matcher.ElementMatchers;

public class WinPlatformInterceptor { // delegation target of the generated com.sun.deploy.config.Platform subclass

    public interface Forwarder<T,S> {
        T to(S target);
    }
    Platform impl;

    private String _userHomeLocal = null;
    private String _systemHome = null;

    public static final String SUN_JAVA_DEPLOYMENT = "Sun" + File.separator + "Java" + File.separator + "Deployment";
    public static final String THIS_COMPANY = "Blackboard";
    public static final String THIS_PRODUCT = "Blackboard Collaborate Launcher";
    public static final String DIR_DEPLOYMENT = "Deployment";
    public static String BB_DEPLOYMENT = THIS_COMPANY + File.separator + THIS_PRODUCT + File.separator + DIR_DEPLOYMENT;

    WinPlatformInterceptor(Platform impl) {
        this.impl = impl;
    }

    /**
     * Fallback for any intercepted method that has no handler of its own here: the call is
     * replayed on the wrapped WinPlatform and its result returned.
     */
    @RuntimeType
    public Object delegate(@Pipe WinPlatformInterceptor.Forwarder<Object, Platform> forwarder) {
        return forwarder.to(impl);
    }

    /**
     * Resolved once and cached under the object's lock; when BBWL_SUPPORTPATH is unset the result
     * is null, and the variable is read again on the next call.
     */
    public synchronized String getLocalStorageDir() {
        if (_userHomeLocal == null) {
            _userHomeLocal = System.getenv("BBWL_SUPPORTPATH");
            if (_userHomeLocal != null) {
                _userHomeLocal = Utils.concatPath(_userHomeLocal, DIR_DEPLOYMENT);
            }
        }
        return _userHomeLocal;
    }

    //
    // Overrides of com.sun.deploy.config.Platform
    //

    // Return user's home directory
    public String getUserHome() {
        return getLocalStorageDir();

    }

    /**
     * Computed lazily from the wrapped platform and cached; the lock keeps the check and the store
     * together.
     */
    public synchronized String getSystemHome() {
        if (_systemHome == null) {
            String systemHome = impl.getSystemHome();
            // Replaces the Sun/Java/Deployment suffix with the product's own folder; the -1 drops
            // the separator before it, e.g. C:\Data\Sun\Java\Deployment becomes
            // C:\Data\Blackboard\Blackboard Collaborate Launcher\Deployment. Without the suffix the
            // system home stays as it is.
            if (systemHome.indexOf(SUN_JAVA_DEPLOYMENT) > 0) {
                _systemHome = Utils.concatPath(systemHome.substring(0, systemHome.indexOf(SUN_JAVA_DEPLOYMENT) - 1), BB_DEPLOYMENT);
            } else {
                _systemHome = systemHome;
            }
        }
        return _systemHome;
    }

    // Intentionally does not save the configuration
    public void cacheCurrentConfig(Properties properties) { }

    //
    // END of  Overrides of com.sun.deploy.config.Platform
    //

    //
    // Overrides of com.sun.deploy.config.WinPlatform
    //
    public Vector getInstalledJREList() {
        // An empty list means no installed JREs are reported to the deployment code.
        return new Vector<>();
    }

    //
    // END of  Overrides of com.sun.deploy.config.WinPlatform
    //

    public static class StaticMethods {
        /**
         * Set by the agent before PlatformFactory is used; it stays null if init was never called.
         */
        private static ClassLoadingStrategy _strategy;

        public static void init(ClassLoadingStrategy strategy) {
            _strategy = strategy;
        }


        public static Platform newInstance(@SuperCall Callable<Platform> zuper) {
            // Each call builds a new subclass and a new interceptor around a fresh WinPlatform.
            WinPlatformInterceptor interceptor = new WinPlatformInterceptor(new WinPlatform());
            Platform proxied = null;
            try {
                proxied = (Platform) new ByteBuddy()
                        .subclass(Platform.class)
                        .method(ElementMatchers.isPublic())
                        .intercept(MethodDelegation.withDefaultConfiguration()
                                .withBinders(Pipe.Binder.install(WinPlatformInterceptor.Forwarder.class))
                                .to(interceptor)
                        )
                        .make()
                        .load(WinPlatform.class.getClassLoader(), _strategy)
                        .getLoaded()
                        .newInstance();
            } catch (Exception e) {
                System.err.println("jwsLoader: Cannot create the platform proxy, the platform folders are not redirected: " + e);
            }
            // If the proxy cannot be built, the original factory method runs; if that also fails
            // or returns null, a plain WinPlatform is returned, so the result is never null.
            if(proxied == null) {
                try {
                    proxied = zuper.call();
                } catch (Exception e) {
                }
            }
            if(proxied == null) {
                proxied = new WinPlatform();
            }
            return proxied;
        }
    }
}
