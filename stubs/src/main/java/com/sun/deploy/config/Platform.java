// Stand-in for Java Web Start's platform class (deploy.jar), which no registry serves. It declares
// only what the jwsloader agent overrides.
package com.sun.deploy.config;

import java.util.Properties;
import java.util.Vector;

public abstract class Platform {

    public abstract String getUserHome();

    public abstract String getSystemHome();

    public abstract void cacheCurrentConfig(Properties properties);

    public abstract Vector getInstalledJREList();
}
