/*
 * These tests check the tool's rules end to end by running it as a child process through ToolRun
 * against the signing service of stubs/, where single_user owns EVCS-0001 (offline OTP), dual_user
 * owns EVCS-0002 (online OTP) and OVCS-0003, and new_user owns none. Each test builds its inputs
 * in its own temporary folder with Formats. It then judges the tool by its printed output, its
 * exit code and which files exist afterwards. Prompts are answered in order from a list of
 * suppliers.
 */
package com.selladex.code.signing.tool;

import static com.selladex.code.signing.tool.ToolRun.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.code.signing.tool.ToolRun.Result;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the commands rest on: which credential signs, where the OTP comes from, where
 * the signed file goes, the malware block, sign_hash's exit statuses and the input checks.
 */
class SignRulesTest {
    @TempDir
    Path dir;

    /**
     * Makes the output folder first, so a run fails on the rule under test and not on a missing
     * folder.
     */
    private Result sign(String user, List<Supplier<String>> answers, String... options) throws Exception {
        Files.createDirectories(dir.resolve("out"));
        // The password comes from the user name, for example "single_user" to "single-password",
        // which matches the accounts the service starts with.
        List<String> args = new ArrayList<>(List.of("sign", "-username", user, "-password", user.replace("_user", "-password")));
        args.addAll(List.of(options));
        return run(dir, answers, args.toArray(String[]::new));
    }

    @Test
    void credentialChoice() throws Exception {
        String input = Formats.unsigned(dir.resolve("in"), "hello.ps1").toString();
        // dual_user has two credentials and no -credential_id is given, so the tool lists both and
        // must not sign.
        Result several = sign("dual_user", List.of(), "-input_file_path", input, "-output_dir_path", dir.resolve("out").toString());
        assertTrue(several.output().contains("Multiple valid credential IDs are available")
                && several.output().contains("- EVCS-0002") && several.output().contains("- OVCS-0003"), several.output());
        assertFalse(Files.exists(dir.resolve("out/hello.ps1")));

        // new_user has no credential, so the service refuses the list call and the tool prints
        // that.
        Result none = sign("new_user", List.of(), "-input_file_path", input, "-output_dir_path", dir.resolve("out").toString());
        assertTrue(none.output().contains("Error: No credential ID found for this user"), none.output());

        // single_user has exactly one credential, so sign_hash is run without -credential_id and
        // must pick it by itself.
        Result onlyOne = run(dir, "sign_hash", "-username", "single_user", "-password", "single-password",
                "-hash", "LCq2h2m/jm/7k5E5ODSDVCMDNDHut7+p+AnkkUOt480=", "-totp_secret", ToolRun.totpSecret("EVCS-0001"),
                "-output_dir_path", dir.toString());
        assertEquals(0, onlyOne.exitCode(), onlyOne.output());
    }

    @Test
    void wrongPasswordPrintsTheServiceReason() throws Exception {
        // The service answers a wrong password with the description "Invalid user credentials",
        // and the tool passes it on.
        Result result = run(dir, "get_credential_ids", "-username", "single_user", "-password", "wrong");
        assertTrue(result.output().contains("Error: Invalid user credentials"), result.output());
    }

    @Test
    void otpPaths() throws Exception {
        String input = Formats.unsigned(dir.resolve("in"), "hello.ps1").toString();
        // sentOtp records the service's console length now, before the run, so the supplier only
        // matches an OTP printed after this point. It is called only once the tool shows its
        // prompt.
        Result online = sign("dual_user", List.of(ToolRun.sentOtp("EVCS-0002")), "-credential_id", "EVCS-0002",
                "-input_file_path", input, "-output_dir_path", dir.resolve("out").toString());
        assertTrue(online.output().contains("OTP sent on your registered mobile number"), online.output());
        Formats.assertSigned(dir.resolve("out/hello.ps1"));
        // Removed so that the later absence checks in this test mean something.
        Files.delete(dir.resolve("out/hello.ps1"));

        // No -totp_secret is given, so the tool prompts, and an empty answer must end the run with
        // this message as the last output.
        Result empty = sign("single_user", List.of(() -> ""), "-input_file_path", input,
                "-output_dir_path", dir.resolve("out").toString());
        assertTrue(empty.output().endsWith("Error: OTP not provided"), empty.output());

        // The service refuses this OTP in authorize, and no signed file may appear.
        Result wrong = sign("single_user", List.of(() -> "wrong"), "-input_file_path", input,
                "-output_dir_path", dir.resolve("out").toString());
        assertTrue(wrong.output().contains("Error: The OTP is not valid"), wrong.output());
        assertFalse(Files.exists(dir.resolve("out/hello.ps1")));
    }

    @Test
    void withoutOutputFolder() throws Exception {
        Path input = Formats.unsigned(dir.resolve("in"), "hello.ps1");
        byte[] unsigned = Files.readAllBytes(input);
        // Without -output_dir_path the tool asks before going on; answering "n" must leave the
        // input byte for byte as it was.
        Result declined = sign("single_user", List.of(() -> "n"), "-input_file_path", input.toString());
        assertTrue(declined.output().contains("Do you still want to continue [y/n]? "), declined.output());
        assertArrayEquals(unsigned, Files.readAllBytes(input));

        // -override skips that question, so no answer is queued and the input file itself is
        // signed.
        Result overridden = sign("single_user", List.of(), "-input_file_path", input.toString(), "-override",
                "-totp_secret", ToolRun.totpSecret("EVCS-0001"));
        assertTrue(overridden.output().contains("Code signed successfully"), overridden.output());
        Formats.assertSigned(input);
    }

    @Test
    void malwareBlockSignsNothing() throws Exception {
        // The service sets malware scanning off for EVCS-0001, so the block seen here follows from
        // -malware_block and not from the credential's setting.
        Result result = sign("single_user", List.of(), "-input_file_path", Formats.eicar(dir.resolve("in")).toString(),
                "-output_dir_path", dir.resolve("out").toString(), "-malware_block",
                "-totp_secret", ToolRun.totpSecret("EVCS-0001"));
        assertTrue(result.output().contains("code object is a malware"), result.output());
        assertFalse(Files.exists(dir.resolve("out/eicar.js")));
    }

    @Test
    void signHashExitStatuses() throws Exception {
        // The array ends on -output_dir_path without a value, and each case appends its own
        // folder. Index 6 holds the credential ID.
        String[] args = {"sign_hash", "-username", "single_user", "-password", "single-password",
                "-credential_id", "EVCS-0001", "-hash", "LCq2h2m/jm/7k5E5ODSDVCMDNDHut7+p+AnkkUOt480=", "-output_dir_path"};
        String[] badFolder = Arrays.copyOf(args, args.length + 1);
        badFolder[args.length] = dir.resolve("missing").toString();
        // Exit status 1 for an output folder that does not exist.
        assertEquals(1, run(dir, badFolder).exitCode());

        String[] noOtp = Arrays.copyOf(args, args.length + 1);
        noOtp[args.length] = dir.toString();
        // Exit status 2 when the OTP prompt gets an empty answer.
        assertEquals(2, run(dir, List.of(() -> ""), noOtp).exitCode());

        // The clone keeps the existing folder and swaps in dual_user's credential, which the
        // service refuses as not this user's, giving exit status 3.
        String[] otherUsersCredential = noOtp.clone();
        otherUsersCredential[6] = "OVCS-0003";
        Result refused = run(dir, otherUsersCredential);
        assertEquals(3, refused.exitCode(), refused.output());
        assertTrue(refused.output().contains("Error: "), refused.output());
    }

    @Test
    void inputChecks() throws Exception {
        Path input = dir.resolve("in");
        Formats.unsigned(input, "hello.ps1");
        Files.createDirectories(dir.resolve("out"));
        // A path that names no file must be rejected before any signing.
        Result missing = sign("single_user", List.of(), "-input_file_path", input.resolve("missing.exe").toString(),
                "-output_dir_path", dir.resolve("out").toString());
        assertTrue(missing.output().contains("Error: Invalid input file path"), missing.output());

        // The message ends with the rejected extension.
        Result unsupported = sign("single_user", List.of(), "-input_file_path", Formats.unsigned(dir.resolve("text"), "hello.txt").toString(),
                "-output_dir_path", dir.resolve("out").toString());
        assertTrue(unsupported.output().contains("Error: Unsupported file format for signing - txt"), unsupported.output());

        // The folder holds hello.ps1 but no hello.ps1.hash, so the check fails before the token is
        // ever used.
        Result notHashed = run(dir, "batch_sign_hash", "-input_dir_path", input.toString(),
                "-output_dir_path", dir.resolve("out").toString(), "-access_token", "unused");
        assertTrue(notHashed.output().contains("Error: No matching hash file found against unsigned file: hello.ps1"), notHashed.output());

        // A file given where a folder is expected.
        Result fileAsFolder = run(dir, "batch_sign_hash", "-input_dir_path", input.resolve("hello.ps1").toString(),
                "-output_dir_path", dir.resolve("out").toString(), "-access_token", "unused");
        assertTrue(fileAsFolder.output().contains("Error: Not a valid input directory"), fileAsFolder.output());

        // hello.ps1.hash pairs with hello.ps1, but other.ps1.hash has no unsigned file, so the
        // folder must be rejected.
        String[] pairAndExtraHash = {"hello.ps1.hash", "other.ps1.hash", "program_name.txt"};
        for (String name : pairAndExtraHash) {
            Files.writeString(input.resolve(name), "unused");
        }
        Result hashWithoutFile = run(dir, "batch_sign_hash", "-input_dir_path", input.toString(),
                "-output_dir_path", dir.resolve("out").toString(), "-access_token", "unused");
        assertTrue(hashWithoutFile.output().contains("Error: remove extra files from input directory"), hashWithoutFile.output());
        // Removed so that the batch checks below see only hello.ps1.
        for (String name : pairAndExtraHash) {
            Files.delete(input.resolve(name));
        }

        // A missing -output_dir_path must be reported as a missing option.
        Result noOutputFolder = run(dir, "batch_sign", "-username", "single_user", "-password", "single-password",
                "-input_dir_path", input.toString(), "-totp_secret", ToolRun.totpSecret("EVCS-0001"));
        assertTrue(noOutputFolder.output().contains("Missing required option: '-output_dir_path"), noOutputFolder.output());
        // The missing value must not become a folder literally named "null" in the working folder.
        assertFalse(Files.exists(dir.resolve("null")));

        // One disallowed extension anywhere in the folder stops batch_sign.
        Formats.unsigned(input, "hello.txt");
        Result notAllowed = run(dir, "batch_sign", "-username", "single_user", "-password", "single-password",
                "-input_dir_path", input.toString(), "-output_dir_path", dir.resolve("out").toString());
        assertTrue(notAllowed.output().contains("Error: File extension not allowed: hello.txt"), notAllowed.output());

        Result batchFileAsFolder = run(dir, "batch_sign", "-username", "single_user", "-password", "single-password",
                "-input_dir_path", input.resolve("hello.ps1").toString(), "-output_dir_path", dir.resolve("out").toString());
        assertTrue(batchFileAsFolder.output().contains("Error: Not a valid input directory"), batchFileAsFolder.output());

        // hello.txt is removed so that the subfolder is the only fault left for the hash command
        // to find.
        Files.delete(input.resolve("hello.txt"));
        Files.createDirectories(input.resolve("sub"));
        Result subfolder = run(dir, "hash", "-input_dir_path", input.toString(), "-credential_id", "EVCS-0001",
                "-access_token", "unused");
        assertTrue(subfolder.output().contains("Error: Directory must not be present: sub"), subfolder.output());
    }
}
