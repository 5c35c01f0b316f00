/*
 * Runs each command of the tool end to end through ToolRun.run in a fresh folder, then checks what
 * it prints or writes. The tests use two accounts, as their assertions show: single_user with
 * EVCS-0001, and dual_user with EVCS-0002 and OVCS-0003. Formats makes the unsigned inputs and
 * checks the signed outputs. Signing commands also get the TOTP secret of the credential from
 * totpSecret.
 */
package com.selladex.code.signing.tool;

import static com.selladex.code.signing.tool.ToolRun.run;
import static com.selladex.code.signing.tool.ToolRun.totpSecret;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.code.signing.tool.ToolRun.Result;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test for each of the ten commands, run as its users run it against the stand-in service.
 */
class CommandsTest {
    /**
     * JUnit gives each test its own empty folder, so files such as 0.cer or signatures.sig written
     * by one test are not seen by another.
     */
    @TempDir
    Path dir;

    @Test
    void getCredentialIdsListsEvcsThenOvcs() throws Exception {
        Result result = run(dir, "get_credential_ids", "-username", "dual_user", "-password", "dual-password");
        // The exact text fixes both the order, EVCS before OVCS, and the layout: a heading ending
        // in a space, a line break, then one "- " line per id.
        assertTrue(result.output().contains("EVCS Credential ID(s): \n- EVCS-0002\nOVCS Credential ID(s): \n- OVCS-0003\n"),
                result.output());
    }

    @Test
    void credentialInfoPrintsSubjectExpiryAndIssuer() throws Exception {
        Result result = run(dir, "credential_info", "-username", "single_user", "-password", "single-password",
                "-credential_id", "EVCS-0001");
        // (?s) lets .* cross line breaks, so the three lines may sit anywhere in the output. The
        // expiry part matches the form of Date.toString: three-letter day and month, a two-digit
        // day, and the year last.
        assertTrue(result.output().matches("(?s).*- Subject DN: O=Signing Service Stand-in, CN=single_user EVCS-0001\n"
                + "- Certificate Expiry: \\w{3} \\w{3} \\d{2} .* \\d{4}\n"
                + "- Issuer DN: O=Signing Service Stand-in, CN=Stand-in Code Signing CA\n.*"), result.output());
    }

    @Test
    void getCertsWritesTheChainInOrder() throws Exception {
        run(dir, "get_certs", "-username", "single_user", "-password", "single-password",
                "-credential_id", "EVCS-0001", "-output_dir_path", dir.toString());
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // 0.cer must be the signing certificate and 1.cer its issuer. The name comparison and
        // verify, which throws unless the issuer's key signed the certificate, together prove that
        // the chain was written in that order.
        X509Certificate signing = (X509Certificate) factory.generateCertificate(Files.newInputStream(dir.resolve("0.cer")));
        X509Certificate issuer = (X509Certificate) factory.generateCertificate(Files.newInputStream(dir.resolve("1.cer")));
        assertEquals(issuer.getSubjectX500Principal(), signing.getIssuerX500Principal());
        signing.verify(issuer.getPublicKey());
    }

    @Test
    void getScanSettingsTellsWhetherScanningIsOn() throws Exception {
        Result result = run(dir, "get_scan_settings", "-username", "dual_user", "-password", "dual-password",
                "-credential_id", "OVCS-0003");
        assertTrue(result.output().contains("malware scan settings enabled: true"), result.output());
    }

    @Test
    void scanCodeReportsABlockedFileAndPassesAnother() throws Exception {
        // The same credential scans twice, once a file whose hash is blocked and once a plain
        // script, so both verdicts are seen.
        Result blocked = run(dir, "scan_code", "-username", "single_user", "-password", "single-password",
                "-credential_id", "EVCS-0001", "-input_file_path", Formats.eicar(dir.resolve("in")).toString());
        assertTrue(blocked.output().contains("code object is a malware"), blocked.output());
        Result clean = run(dir, "scan_code", "-username", "single_user", "-password", "single-password",
                "-credential_id", "EVCS-0001", "-input_file_path", Formats.unsigned(dir.resolve("in"), "hello.js").toString());
        assertTrue(clean.output().contains("code object is not a malware"), clean.output());
    }

    @Test
    void signSignsAnExecutableIntoTheOutputFolder() throws Exception {
        Path input = Formats.unsigned(dir.resolve("in"), "hello.exe");
        byte[] unsigned = Files.readAllBytes(input);
        Files.createDirectories(dir.resolve("out"));
        // No -credential_id is passed to sign; the run only gets the TOTP secret that belongs to
        // EVCS-0001.
        Result result = run(dir, "sign", "-username", "single_user", "-password", "single-password",
                "-input_file_path", input.toString(), "-output_dir_path", dir.resolve("out").toString(),
                "-totp_secret", totpSecret("EVCS-0001"));
        assertTrue(result.output().contains("Code signed successfully"), result.output());
        Formats.assertSigned(dir.resolve("out/hello.exe"));
        // The input must stay byte for byte unchanged; only the copy in the output folder is
        // signed.
        assertArrayEquals(unsigned, Files.readAllBytes(input));
    }

    @Test
    void hashThenBatchSignHashSignsCopies() throws Exception {
        Path input = dir.resolve("in");
        Formats.unsigned(input, "hello.ps1");
        Formats.unsigned(input, "hello.jar");
        // hash and batch_sign_hash take this token in place of a username and password, and both
        // runs share it.
        String accessToken = ToolRun.accessToken("single_user", "single-password");
        Result hashed = run(dir, "hash", "-input_dir_path", input.toString(), "-credential_id", "EVCS-0001",
                "-access_token", accessToken, "-program_name", "Hello");
        // hash must leave a file named by adding .hash to each input's name beside it;
        // batch_sign_hash is then given the same folder.
        assertTrue(Files.exists(input.resolve("hello.ps1.hash")) && Files.exists(input.resolve("hello.jar.hash")), hashed.output());

        Files.createDirectories(dir.resolve("out"));
        Result signed = run(dir, "batch_sign_hash", "-input_dir_path", input.toString(),
                "-output_dir_path", dir.resolve("out").toString(), "-access_token", accessToken,
                "-credential_id", "EVCS-0001", "-totp_secret", totpSecret("EVCS-0001"));
        assertTrue(signed.output().contains("Batch sign hash command executed successfully"), signed.output());
        // One run covers both a script and a jar, and each signed copy lands in the output folder
        // under its input name.
        Formats.assertSigned(dir.resolve("out/hello.ps1"));
        Formats.assertSigned(dir.resolve("out/hello.jar"));
    }

    @Test
    void batchSignSignsAFolderOfSeveralFormats() throws Exception {
        Path input = dir.resolve("in");
        // An MSI fixture, a zipped package, a script and an OVA archive share one folder, and
        // assertSigned checks each one with the reader for its format.
        for (String name : new String[]{"hello.msi", "hello.nupkg", "hello.vbs", "vm.ova"}) {
            Formats.unsigned(input, name);
        }
        Files.createDirectories(dir.resolve("out"));
        Result result = run(dir, "batch_sign", "-username", "single_user", "-password", "single-password",
                "-input_dir_path", input.toString(), "-output_dir_path", dir.resolve("out").toString(),
                "-totp_secret", totpSecret("EVCS-0001"));
        assertTrue(result.output().contains("Batch sign command executed successfully"), result.output());
        for (String name : new String[]{"hello.msi", "hello.nupkg", "hello.vbs", "vm.ova"}) {
            Formats.assertSigned(dir.resolve("out").resolve(name));
        }
    }

    @Test
    void signHashWritesSignaturesOverTheGivenHashes() throws Exception {
        // Two inputs make the check cover the order of the comma-joined -hash value against the
        // comma-split signatures in the output.
        byte[][] data = {"first".getBytes(StandardCharsets.UTF_8), "second".getBytes(StandardCharsets.UTF_8)};
        String hashes = Base64.getEncoder().encodeToString(Formats.sha256(data[0])) + ","
                + Base64.getEncoder().encodeToString(Formats.sha256(data[1]));
        Result result = run(dir, "sign_hash", "-username", "dual_user", "-password", "dual-password",
                "-credential_id", "OVCS-0003", "-hash", hashes, "-totp_secret", totpSecret("OVCS-0003"),
                "-output_dir_path", dir.toString());
        // Only the exit code is checked here; the signatures themselves are checked below against
        // the credential's certificate.
        assertEquals(0, result.exitCode(), result.output());

        run(dir, "get_certs", "-username", "dual_user", "-password", "dual-password",
                "-credential_id", "OVCS-0003", "-output_dir_path", dir.toString());
        // get_certs wrote the chain with the signing certificate of OVCS-0003 first, as 0.cer.
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("0.cer"))));
        String[] signatures = Files.readString(dir.resolve("signatures.sig")).split(",");
        assertEquals(2, signatures.length);
        for (int i = 0; i < 2; i++) {
            // SHA256withRSA hashes data[i] itself, so signature i verifies only if the service
            // signed the i-th SHA-256 hash as an RSA signature over that digest.
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate);
            signature.update(data[i]);
            assertTrue(signature.verify(Base64.getDecoder().decode(signatures[i])));
        }
    }
}
