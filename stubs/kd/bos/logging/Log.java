// Stand-in for the host platform's logger: writes to stderr ("{}" placeholders filled in order).
package kd.bos.logging;

/**
 * Writes every message to stderr, and isInfoEnabled here always returns true, whereas the platform
 * logger's answer follows the configured log level.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void info(String pattern, Object... args) {
        write("INFO", fill(pattern, args), null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void error(String pattern, Object... args) {
        write("ERROR", fill(pattern, args), null);
    }

    private static String fill(String pattern, Object... args) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        int i = 0;
        for (int at; args != null && i < args.length && (at = pattern.indexOf("{}", from)) >= 0; i++, from = at + 2) {
            b.append(pattern, from, at).append(args[i]);
        }
        return b.append(pattern.substring(from)).toString();
    }

    private void write(String level, String msg, Throwable t) {
        System.err.println(level + " " + name + " - " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }
}
