/*
 * Tests FileUtil's search order for properties files and PropertiesUtil.merge.
 */
package com.cydalix.wmutils.logging.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void tearDown() {
        System.clearProperty("wm.home");
    }

    @Test
    public void loadPropertiesTriesClasspathEtcThenClasspathThenHomeEtc() throws IOException {
        System.setProperty("wm.home", home.getRoot().getPath());
        File etc = home.newFolder("etc");
        // The same three files exist under wm.home/etc, so the returned value shows which location
        // won.
        for (String name : new String[] { "first", "second", "third" }) {
            Files.write(new File(etc, name + ".properties").toPath(),
                    Collections.singletonList("source=home etc"));
        }

        // first.properties is found under etc on the classpath first, second.properties at the
        // classpath root before wm.home/etc, and third only in wm.home/etc.
        assertEquals("classpath etc", FileUtil.loadProperties("first.properties").getProperty("source"));
        assertEquals("classpath", FileUtil.loadProperties("second.properties").getProperty("source"));
        assertEquals("home etc", FileUtil.loadProperties("third.properties").getProperty("source"));
        // A name found nowhere gives empty Properties, not null or an exception.
        assertTrue(FileUtil.loadProperties("fourth.properties").isEmpty());
    }

    @Test
    public void mergeAddsMissingKeysAndKeepsTheTargetsValues() {
        Properties source = new Properties();
        source.setProperty("kept", "source");
        source.setProperty("added", "source");
        Properties target = new Properties();
        target.setProperty("kept", "target");

        // merge copies only keys the target lacks; a key already in the target keeps the target's
        // value.
        PropertiesUtil.merge(source, target);

        assertEquals("target", target.getProperty("kept"));
        assertEquals("source", target.getProperty("added"));
    }

}
