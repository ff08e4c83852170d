package com.cydalix.wmutils.logging.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Utility class for finding files.
 */
public class FileUtil {

    /**
     * Gets the WM_HOME directory.
     *
     * @param create True if you want the directory to be created if it doesn't
     *               exist, false to just return null.
     *
     * @return the WM_HOME directory as a File object, or null.
     */
    public static File getHome(boolean create) {
        String ret = null;

        // The lookup order is the wm.home system property, then the WM_HOME environment variable,
        // then /opt/wm.
        if ((ret = System.getProperty("wm.home")) == null) {
            if ((ret = System.getenv("WM_HOME")) == null) {
                ret = "/opt/wm"; // fall back to /opt/wm
            }
        }

        File file = new File(ret);
        if (!file.exists()) {
            if (!create) {
                return null;
            }
            // mkdir creates only the last path element, and a failure is only reported, so the
            // returned File may not exist.
            if (!file.mkdir()) {
                System.err.println("Failed to create wm home directory " + file.getPath());
            }
        }
        return file;
    }

    /**
     * Gets the log directory
     *
     * @param create True if you want the directory to be created if it doesn't
     *               exist, false to just return null.
     *
     * @return the log directory as a File object, or null.
     */
    public static File getLogHome(boolean create) {
        // With create false, this returns null if either the home or the log directory is missing.
        // With create true, it always returns a File.
        File home = getHome(create);
        if (home == null) {
            return null;
        }
        File file = new File(home, "log");
        if (!file.exists()) {
            if (!create) {
                return null;
            }
            if (!file.mkdir()) {
                System.err.println("Failed to create log directory " + file.getPath());
            }
        }
        return file;
    }

    /**
     * Gets the local etc directory.
     *
     * @param create True if you want the directory to be created if it doesn't
     *               exist, false to just return null.
     *
     * @return local etc directory as a File object, or null.
     */
    public static File getEtcHome(boolean create) {
        File home = getHome(create);
        if (home == null) {
            return null;
        }
        File file = new File(home, "etc");
        if (!file.exists()) {
            if (!create) {
                return null;
            }
            if (!file.mkdir()) {
                System.err.println("Failed to create configuration directory " + file.getPath());
            }
        }

        return file;
    }

    /**
     * Loads the configuration properties identified by the given file path.  If loaded as a system resource,
     * etc/fileName will be tried first, then fileName.  If loaded as a local file, etc/fileName will be used.
     *
     * @param fileName Identifier of the configuration file to use.
     * @return the configuration properties.
     */
    public static Properties loadProperties(String fileName) {
        // Classpath resources win: etc/fileName is tried first, then fileName. The local etc
        // directory is read only when neither resource exists, and it is never created here.
        Properties properties = new Properties();
        InputStream is = null;
        File file;
        // First, look for a file packaged as a system resource
        is = FileUtil.class.getClassLoader().getResourceAsStream("etc/" + fileName);
        if (is == null) {
            is = FileUtil.class.getClassLoader().getResourceAsStream(fileName);
        }
        if (is != null) {
            try (InputStream resource = is) {
                // Load failures are only reported. The caller gets an empty Properties when
                // nothing is found or loaded, never null.
                properties.load(resource);
            } catch (IOException e) {
                System.err.println("Failure trying to load system resource " + fileName);
            }
        } else {
            // See if there is a file packaged locally on the box
            file = getEtcHome(false);
            if (file != null) {
                file = new File(file, fileName);
                if (file.exists()) {
                    try (InputStream local = new FileInputStream(file)) {
                        properties.load(local);
                    } catch (IOException e) {
                        System.err.println("Could not load property file: " + file);
                    }
                }
            }
        }

        return properties;
    }

}
