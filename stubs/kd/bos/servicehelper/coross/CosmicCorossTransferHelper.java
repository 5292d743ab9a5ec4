// Stand-in for the platform's cross-border transfer helper. The system location is the setting "sys.location"
// (default CN). A registered strategy whose source and target differ masks the value's text but for its first
// and last character; "public" data class codes pass unchanged.
package kd.bos.servicehelper.coross;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.facade.coross.ControlStrategy;

public class CosmicCorossTransferHelper {
    private static final Set<ControlStrategy> REGISTERED = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    public static void register(List<ControlStrategy> strategies) {
        REGISTERED.addAll(strategies);
    }

    public static String getSysLocation() {
        return System.getProperty("sys.location", "CN");
    }

    public static Object execute(ControlStrategy strategy, Object value) {
        if (!REGISTERED.remove(strategy)) {
            throw new IllegalStateException("strategy not registered");
        }
        if (value == null || strategy.getSourcePoint().equals(strategy.getTargetPoint())
                || "public".equals(strategy.getDataClassCode())) {
            return value;
        }
        String text = value.toString();
        if (text.length() <= 2) {
            return "*".repeat(text.length());
        }
        return text.charAt(0) + "*".repeat(text.length() - 2) + text.charAt(text.length() - 1);
    }
}
