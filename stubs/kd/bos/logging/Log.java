// Stand-in for the platform's logger, on java.util.logging; "{}" marks are filled with the args.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg, Object... args) {
        write(Level.INFO, msg, args);
    }

    public void warn(Throwable e) {
        logger.log(Level.WARNING, String.valueOf(e.getMessage()), e);
    }

    public void error(String msg, Object... args) {
        write(Level.SEVERE, msg, args);
    }

    private void write(Level level, String msg, Object[] args) {
        Throwable thrown = null;
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                thrown = (Throwable) arg;
            } else {
                msg = msg.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
        }
        logger.log(level, msg, thrown);
    }
}
