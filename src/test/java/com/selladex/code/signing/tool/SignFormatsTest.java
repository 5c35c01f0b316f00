package com.selladex.code.signing.tool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.code.signing.tool.ToolRun.Result;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Every format that sign accepts, beside the executable of CommandsTest, given by its bare name in
 * the working folder, signed into an output folder and read back by that format's own reader. The
 * OVA is named apart from the descriptor that it holds.
 */
class SignFormatsTest {
    @TempDir
    Path dir;

    @ParameterizedTest
    @ValueSource(strings = {"hello.msi", "hello.cab", "hello.ps1", "hello.ps1xml", "hello.js", "hello.vbs",
            "hello.wsf", "hello.jar", "hello.cat", "hello.nupkg", "renamed.ova", "vm.ovf"})
    void signedFileVerifies(String name) throws Exception {
        Formats.unsigned(dir, name);
        Files.createDirectories(dir.resolve("out"));
        Result result = ToolRun.run(dir, "sign", "-username", "single_user", "-password", "single-password",
                "-input_file_path", name, "-output_dir_path", dir.resolve("out").toString(),
                "-totp_secret", ToolRun.totpSecret("EVCS-0001"), "-program_name", "Hello");
        assertTrue(result.output().contains("Code signed successfully"), result.output());
        Formats.assertSigned(dir.resolve("out").resolve(name));
    }
}
