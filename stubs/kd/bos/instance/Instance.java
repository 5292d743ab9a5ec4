// Stand-in for the platform's instance identity: the JVM's name.
package kd.bos.instance;

import java.lang.management.ManagementFactory;

public class Instance {
    public static String getInstanceId() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
