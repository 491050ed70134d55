// Stand-in for Java Web Start's relaunch arguments (javaws.jar): the arguments of this JVM.
package com.sun.javaws;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

public class JnlpxArgs {

    public static List getArgumentList() {
        return new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
