// Host stand-in internals: settings from application.properties; a System property of the same name wins.
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class Settings {
    private static Properties props;

    public static String get(String key) {
        String v = System.getProperty(key);
        return v != null ? v : load().getProperty(key);
    }

    public static String get(String key, String dflt) {
        String v = get(key);
        return v == null ? dflt : v;
    }

    private static synchronized Properties load() {
        if (props == null) {
            props = new Properties();
            String text = resource("application.properties");
            try {
                if (text != null) {
                    props.load(new StringReader(text));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    /** A resource of the main code as UTF-8 text: from the classpath, else from src/main/resources; null if absent. */
    public static String resource(String path) {
        try (InputStream in = Settings.class.getClassLoader().getResourceAsStream(path)) {
            if (in != null) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
            File f = new File("src/main/resources/" + path);
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
