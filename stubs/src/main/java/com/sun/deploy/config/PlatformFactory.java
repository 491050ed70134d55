// Stand-in for Java Web Start's platform factory (deploy.jar).
package com.sun.deploy.config;

public class PlatformFactory {

    public static Platform newInstance() {
        return new WinPlatform();
    }
}
