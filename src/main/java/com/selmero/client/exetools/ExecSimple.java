package com.selmero.client.exetools;

import java.util.Arrays;
import java.util.List;

/**
 * A command line given as one string, split at blanks.
 */
public class ExecSimple implements Exec {
    private final String command;

    public ExecSimple(String command) {
        this.command = command;
    }

    @Override
    public List<String> getCommand() {
        return Arrays.asList(command.trim().split("\\s+"));
    }

    @Override
    public String toString() {
        return command;
    }
}
