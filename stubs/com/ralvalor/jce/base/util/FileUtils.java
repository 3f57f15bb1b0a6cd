/*
 * Stand-in for the file utilities of the outside com.ralvalor.jce library, which can't be had.
 */
package com.ralvalor.jce.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileUtils {

    /**
     * Opens a file path, else a class-path resource of that name.
     */
    public static InputStream getResourceAsStream(String path) throws FileNotFoundException {
        if (new File(path).isFile()) {
            return new FileInputStream(path);
        }
        InputStream in = FileUtils.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            throw new FileNotFoundException(path + " is neither a file nor a class-path resource");
        }
        return in;
    }
}
