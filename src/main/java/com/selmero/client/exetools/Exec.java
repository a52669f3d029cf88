package com.selmero.client.exetools;

import java.util.List;

/**
 * What to run: the program and its fixed arguments.
 */
@FunctionalInterface
public interface Exec {
    List<String> getCommand();
}
