package cn.m4399.operate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public abstract class PropertiesFiles {

    /**
     * Load properties from the specific file
     *
     * @param propFile provide the file to load properties.
     * @return the instance of {@link Properties}.
     */
    public static Properties loadProperties(File propFile) {
        // If reading fails, whatever was loaded so far is returned, possibly an empty set.
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propFile);
            prop.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed even when loading failed. A failure to close is only printed.
            if (null != fis)
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        return prop;
    }

    /**
     * Save properties into the specific file.
     *
     * @param propFile provides the file to save properties.
     * @param prop provides the properties to save.
     */
    public static void saveProperties(File propFile, Properties prop) {
        FileOutputStream fos = null;
        try {
            // Only writes when the file already exists. A missing file is neither created nor
            // saved to.
            if (propFile.exists()) {
                fos = new FileOutputStream(propFile);
                // The comment header is left empty.
                prop.store(fos, "");
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != fos)
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }
}
