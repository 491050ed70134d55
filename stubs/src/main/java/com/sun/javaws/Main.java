// Stand-in for the Java Web Start host (javaws.jar): only the part that meets the jwsloader agent,
// the platform folders and the relaunch arguments.
package com.sun.javaws;

import com.sun.deploy.config.Platform;
import com.sun.deploy.config.PlatformFactory;

public class Main {

    public static void main(String[] args) {
        Platform platform = PlatformFactory.newInstance();
        System.out.println("platform: " + platform.getClass().getName());
        System.out.println("user home: " + platform.getUserHome());
        System.out.println("system home: " + platform.getSystemHome());
        System.out.println("installed JREs: " + platform.getInstalledJREList());
        platform.cacheCurrentConfig(System.getProperties());
        System.out.println("relaunch arguments: " + JnlpxArgs.getArgumentList());
    }
}
