/*
 * Checks three rules of the agent inside the test JVM. ClassNameFilter must pass the wrapped
 * transformer's result through only for JnlpxArgs, whichever name form it was built with.
 * WinPlatformInterceptor must keep the wrapped platform's system home and give no user home. A
 * platform from StaticMethods, once init has set the loading strategy, must forward calls it does
 * not override to a real WinPlatform.
 */
package com.melnofen.collaborate.jwsloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import com.sun.deploy.config.Platform;
import com.sun.deploy.config.WinPlatform;

import org.junit.jupiter.api.Test;

import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;

/** The rules the agent's jobs rest on. The build runs these with BBWL_SUPPORTPATH unset. */
class InterceptorTest {

    @Test
    void classNameFilterHandsOnOnlyItsClass() throws Exception {
        // A one-byte array unlike the empty input, so the equality check proves the wrapped
        // transformer's result came back.
        byte[] rewritten = {1};
        for (String name : new String[] {"com.sun.javaws.JnlpxArgs", "com/sun/javaws/JnlpxArgs"}) {
            Main.ClassNameFilter filter = new Main.ClassNameFilter(name, new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader l, String c, Class<?> r, ProtectionDomain p, byte[] b) {
                    return rewritten;
                }
            });
            assertArrayEquals(rewritten, filter.transform(null, "com/sun/javaws/JnlpxArgs", null, null, new byte[0]));
            assertNull(filter.transform(null, "com/sun/javaws/Main", null, null, new byte[0]));
        }
    }

    @Test
    void foldersThatCannotBeRedirected() {
        WinPlatformInterceptor interceptor = new WinPlatformInterceptor(new WinPlatform() {
            @Override
            public String getSystemHome() {
                return "/opt/deployment";
            }
        });
        assertEquals("/opt/deployment", interceptor.getSystemHome());
        assertNull(interceptor.getUserHome());
    }

    @Test
    void otherCallsReachTheRealPlatform() {
        WinPlatformInterceptor.StaticMethods.init(ClassLoadingStrategy.Default.INJECTION);
        Platform platform = WinPlatformInterceptor.StaticMethods.newInstance(() -> null);
        // A toString of the form WinPlatform@hash shows the call reached a real WinPlatform.
        assertTrue(platform.toString().startsWith(WinPlatform.class.getName() + "@"), platform.toString());
    }
}
