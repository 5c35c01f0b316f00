package com.selladex.code.signing.tool.util;

/**
 * Locations of the tool's own files, relative to the working directory.
 */
public class Paths {
    public static String getConfigFilePath() {
        return "conf/code_sign_tool.properties";
    }
}
