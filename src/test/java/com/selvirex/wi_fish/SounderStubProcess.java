/*
 * Runs the sounder stub script as a child process through the current JDK's java launcher, on
 * randomly chosen control and multicast ports with the caller's arguments after them, and sets the
 * property that makes the app look for it on loopback; close stops the process and waits for it.
 */
package com.selvirex.wi_fish;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Starts the sounder stand-in from stubs/ as its own process, on loopback, and points the app at it. */
public final class SounderStubProcess implements AutoCloseable {

    private final Process process;

    public SounderStubProcess(String... args) throws IOException {
        // A JVM-wide setting made before the launch; close never clears it.
        System.setProperty("wifish.interface.octet", "127");
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/sounder/SounderStub.java", "--seconds", "120",
                // Ports of its own, so that runs side by side do not clash on this machine
                "--control-port", String.valueOf(20000 + (int) (Math.random() * 10000)),
                "--data", "224.0.0." + (2 + (int) (Math.random() * 200)) + ":" + (30000 + (int) (Math.random() * 10000))));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
