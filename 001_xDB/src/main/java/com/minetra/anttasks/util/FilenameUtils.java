package com.minetra.anttasks.util;

import java.util.LinkedList;

/**
 * File name and path helpers for library paths, which always use '/' as separator.
 */
public final class FilenameUtils {
    private FilenameUtils() {
    }

    /**
     * Joins a base path and a path to add, and normalizes the result ("." and ".." steps, double
     * slashes). An absolute path to add replaces the base. Returns null when ".." climbs above the
     * start of the path.
     */
    public static String concat(String basePath, String pathToAdd) {
        if (pathToAdd.startsWith("/") || basePath == null || basePath.isEmpty())
            return normalize(pathToAdd);
        return normalize(basePath + "/" + pathToAdd);
    }

    /**
     * Returns the extension of the file name, without the dot, or "" when there is none.
     */
    public static String getExtension(String filename) {
        String name = getName(filename);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Returns the last step of the path.
     */
    public static String getName(String filename) {
        return filename.substring(filename.lastIndexOf('/') + 1);
    }

    /**
     * Returns the path without its last step, without a leading or trailing '/': "/a/b/c.xml"
     * gives "a/b", "c.xml" gives "".
     */
    public static String getPathNoEndSeparator(String filename) {
        int end = filename.lastIndexOf('/');
        int start = 0;
        while (start < end && filename.charAt(start) == '/')
            start++;
        return end < 0 ? "" : filename.substring(start, end);
    }

    private static String normalize(String path) {
        boolean absolute = path.startsWith("/");
        StringBuilder sb = new StringBuilder();
        LinkedList<String> steps = new LinkedList<String>();
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals("."))
                continue;
            if (step.equals("..")) {
                if (steps.isEmpty())
                    return null;
                steps.removeLast();
            } else {
                steps.add(step);
            }
        }
        for (String step : steps) {
            if (absolute || sb.length() > 0)
                sb.append('/');
            sb.append(step);
        }
        return absolute && sb.length() == 0 ? "/" : sb.toString();
    }
}
