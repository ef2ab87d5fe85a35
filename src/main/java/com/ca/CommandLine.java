package com.ca;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A client's command line: the executable first, then its arguments, the address as {@code --address=URL}. */
public class CommandLine implements Serializable {

    private static final String ADDRESS = "--address=";

    private final List<String> args;

    public CommandLine(String[] commandLine) {
        args = new ArrayList<>(Arrays.asList(commandLine));
    }

    public String getExecutable() {
        return args.get(0);
    }

    /** The address to connect to, or null. */
    public String getAddress() {
        for (String arg : args) {
            if (arg.startsWith(ADDRESS)) {
                return arg.substring(ADDRESS.length());
            }
        }
        return null;
    }

    /** Replaces the address; null removes it. */
    public void setAddress(String address) {
        args.removeIf(arg -> arg.startsWith(ADDRESS));
        if (address != null) {
            args.add(ADDRESS + address);
        }
    }

    public String[] toArray() {
        return args.toArray(new String[0]);
    }
}
