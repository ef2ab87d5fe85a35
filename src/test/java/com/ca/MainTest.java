/*
 * Starts two real client processes on one temporary root. Through their logs, it checks that the
 * second hands its address to the first and exits while the first keeps running.
 */
package com.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Starts the client with the README's start command, as a user does. */
class MainTest {

    private static Process start(Path root, Path log, String... args) throws Exception {
        // The command runs java from the running JDK with the build's classes and the target/lib
        // jars on the class path, then the main class and the arguments.
        String[] command = new String[4 + args.length];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = "target/classes" + File.pathSeparator + "target/lib/*";
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile());
        // CLIENT_ROOT points the client at the temporary root, as ProcessLauncher does for the
        // clients it starts.
        builder.environment().put("CLIENT_ROOT", root.toString());
        return builder.start();
    }

    private static void waitForLog(Path log, String text) throws Exception {
        // Polls every 100 ms for up to 300 rounds, about 30 seconds, then asserts with the whole
        // log as the failure message.
        for (int i = 0; i < 300 && !Files.readString(log).contains(text); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(log).contains(text), Files.readString(log));
    }

    @Test
    void firstStartShowsTheLauncherAndSecondHandsOverItsAddress() throws Exception {
        Path root = Files.createTempDirectory("client");
        Files.writeString(root.resolve("version"), "3.4.0");
        Path firstLog = root.resolveSibling(root.getFileName() + "-first.log");
        Path secondLog = root.resolveSibling(root.getFileName() + "-second.log");
        // The first log must exist before polling starts, because readString throws on a missing
        // file.
        Files.createFile(firstLog);
        Process first = start(root, firstLog);
        try {
            waitForLog(firstLog, "Application started with parameters []");
            waitForLog(firstLog, "Launcher shown");
            Process second = start(root, secondLog, "--address=https://localhost:1");
            // Exit code 0 within a minute shows that the second process ended after handing over
            // its arguments.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            assertTrue(Files.readString(secondLog).contains("Starting second instance"));
            waitForLog(firstLog, "Launcher shown with address https://localhost:1");
            assertTrue(first.isAlive());
        } finally {
            first.destroy();
        }
    }
}
