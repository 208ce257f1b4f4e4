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
        System.setProperty("wifish.interface.octet", "127");
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/sounder/SounderStub.java", "--seconds", "120"));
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
