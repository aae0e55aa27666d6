/*
 * Runs the database config generator in a separate JVM inside a temporary directory laid out with
 * res/raw and java/entities, with the entity sources copied in. It checks that the config file
 * written there holds the five entity tables and matches the file in the app's resources.
 * Comparing table blocks as a set leaves out the dated header and the order of the tables.
 */
package com.talrevia.apps.chatsim;

import com.talrevia.apps.chatsim.db.DatabaseHelperConfigGenerator;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

public class ConfigGeneratorTest {

    /** The config's table blocks, without the dated header. */
    private static Set<String> tables(Path config) throws Exception {
        String text = new String(Files.readAllBytes(config), "UTF-8");
        // Drops everything before the first table marker and splits on separator lines of ten or
        // more hash signs, so each element is one table block.
        return new HashSet<String>(Arrays.asList(text.substring(text.indexOf("# --table-start--")).split("#{10,}\n")));
    }

    @Test
    public void generatorWritesTheFiveTablesTheAppReads() throws Exception {
        Path dir = Files.createTempDirectory("generator");
        Path entities = Paths.get("src/main/java/com/talrevia/apps/chatsim/entities");
        Files.createDirectories(dir.resolve("res/raw"));
        Files.createDirectories(dir.resolve("java/entities"));
        for (File source : entities.toFile().listFiles()) {
            Files.copy(source.toPath(), dir.resolve("java/entities/" + source.getName()));
        }
        // Uses the same java binary and class path as the test run, with the temp dir as working
        // directory, so the generator's relative paths resolve there.
        Process java = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DatabaseHelperConfigGenerator.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waiting keeps the child from blocking on a full pipe. The
        // output becomes the failure message if the exit code is not 0.
        String out = new String(java.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(java.waitFor(60, TimeUnit.SECONDS));
        assertEquals(out, 0, java.exitValue());

        Set<String> written = tables(dir.resolve("res/raw/ormlite.txt"));
        assertEquals(5, written.size());
        for (String entity : new String[] {"Contact", "Group", "Message", "Conversation", "ContactGroup"}) {
            assertTrue(written.toString(), written.toString().contains("dataClass=com.talrevia.apps.chatsim.entities." + entity + "\n"));
        }
        // Fails when an entity changes without the checked-in config being regenerated.
        assertEquals(written, tables(Paths.get("src/main/res/raw/ormlite.txt")));
    }
}
