// Stand-in for the host platform's attachment file service: files in the folder named by the setting attachment.dir.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.host.Settings;

public class FileService {
    public static File file(String path) {
        return new File(Settings.get("attachment.dir"), path);
    }

    public InputStream getInputStream(String path) {
        try {
            return new FileInputStream(file(path));
        } catch (IOException e) {
            throw new IllegalStateException("no attachment " + path, e);
        }
    }

    public void delete(String path) {
        file(path).delete();
    }
}
