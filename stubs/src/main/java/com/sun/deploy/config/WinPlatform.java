// Stand-in for Java Web Start's Windows platform (deploy.jar): the folders it names are built
// from this JVM's own properties.
package com.sun.deploy.config;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class WinPlatform extends Platform {

    private static final String DEPLOYMENT = "Sun" + File.separator + "Java" + File.separator + "Deployment";

    @Override
    public String getUserHome() {
        return System.getProperty("user.home") + File.separator + DEPLOYMENT;
    }

    @Override
    public String getSystemHome() {
        return new File(System.getProperty("java.io.tmpdir"), DEPLOYMENT).getPath();
    }

    @Override
    public void cacheCurrentConfig(Properties properties) {
        System.out.println("WinPlatform: caching " + properties.size() + " properties");
    }

    @Override
    public Vector getInstalledJREList() {
        Vector<String> jres = new Vector<>();
        jres.add(System.getProperty("java.home"));
        return jres;
    }
}
