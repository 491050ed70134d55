/*
 * Serves as the delegation target that the agent in Main sets for JnlpxArgs.getArgumentList. It
 * runs the original method, then edits the returned list so that a relaunched JVM loads the jar
 * holding Main as a java agent and runs with -noverify.
 */
package com.melnofen.collaborate.jwsloader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

public class RelaunchInterceptor {
    // Adds this agent to the arguments of the relaunched JVM
    public static List getArgumentList(@SuperCall Callable<List> zuper) throws InvocationTargetException {

        List<String> args = null;
        File agentLocation;
        File byteBuddyLocation;
        try {
            // The original list is edited in place and returned; any failure of the original call
            // is wrapped so the caller sees it as an invocation failure.
            args = zuper.call();
            agentLocation = null;
            byteBuddyLocation = null;
        }
        catch (Throwable e) {
            throw new InvocationTargetException(e, "Exception while intercepting JnlpxArgs.getArgumentList()");
        }

        try {
            URL url = Utils.getJarLocationByClass(Main.class);
            if (url != null) {
                agentLocation = Utils.urlToFile(url);
            }
            url = Utils.getJarLocationByClass(ByteBuddy.class);
            if (url != null) {
                byteBuddyLocation = Utils.urlToFile(url);
            }
        }
        catch(URISyntaxException e) {}

        // The ByteBuddy jar location is only checked for presence; it is not added to the
        // arguments.
        if (agentLocation == null || byteBuddyLocation == null) {
            throw new IllegalStateException("Unexpected state: cannot locate jwsloader.jar.");
        }

        args.remove("-Xverify:remote");
        // Each add at index 0 goes in front, so the final order is the optional debug option, then
        // -javaagent, then -noverify, then the original arguments.
        args.add(0, "-noverify");
        args.add(0, "-javaagent:" + agentLocation.getAbsolutePath());

        if (System.getenv("BB_JNLPX_DEBUG") != null) {
            args.add(0, System.getenv("BB_JNLPX_DEBUG"));
        }
        return args;
    }


}
