/*
 * Runs the sign_hash command, which signs one or more precomputed hashes through the remote CSC
 * API and writes the signatures to a file. Client ID and endpoints come from a properties file, an
 * OAuth2 access token is fetched from the username and password, and that token backs every CscApi
 * call that follows. The order of steps is fixed: check the output directory, pick the credential,
 * read its signature algorithm, obtain an OTP, authorize the hashes to get a SAD, then sign with
 * that SAD. Each exit path returns one of the exit codes declared below.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import picocli.CommandLine;

@CommandLine.Command(name = "sign_hash", description = "Sign the hash(es)",
        version = "v1.3.0", mixinStandardHelpOptions = true)
public class SignHashCommand implements Callable<Integer> {
    private static final Logger logger = LogManager.getLogger(SignHashCommand.class);

    /**
     * Values returned by call(), one per outcome; CSC_API_ERROR is also returned when no
     * -credential_id is given and zero or several credentials are found.
     */
    public static final int SIGN_HASH_COMMAND_EXIT_SUCCESS = 0;
    public static final int SIGN_HASH_COMMAND_EXIT_INVALID_OUTPUT_DIR = 1;
    public static final int SIGN_HASH_COMMAND_EXIT_OTP_NOT_PROVIDED = 2;
    public static final int SIGN_HASH_COMMAND_EXIT_CSC_API_ERROR = 3;
    public static final int SIGN_HASH_COMMAND_EXIT_UNEXPECTED_ERROR = 4;

    @CommandLine.Option(names = "-username", description = "RA username", required = true)
    private String username;

    @CommandLine.Option(names = "-password", description = "RA password", required = true)
    private String password;

    /**
     * When this is null or empty, call() overwrites it with the single credential found by lookup.
     */
    @CommandLine.Option(names = "-credential_id", description = "Credential ID", required = false)
    private String credentialId;

    /**
     * Split on commas in call(); each piece is passed on as is, without decoding here, to both
     * authorize and sign, and the number of pieces becomes numSignatures.
     */
    @CommandLine.Option(names = "-hash", description = "Comma separated base64 encoded hash(es) to sign", required = true)
    private String hash;

    /**
     * Base64 text; when present the OTP is computed locally and the console prompt is skipped.
     */
    @CommandLine.Option(names = "-totp_secret", description = "TOTP secret", required = false)
    private String totpSecret;

    /**
     * Must already exist as a directory; signatures.sig is written inside it.
     */
    @CommandLine.Option(names = "-output_dir_path", description = "Directory where comma separated signature values will be written", required = true)
    private String outputDirPath;

    @Override
    public Integer call() {
        try {
            logger.info("Command: sign hash");
            Properties props = new Properties();
            // Config is loaded before anything else; a missing or unreadable file falls to the
            // generic catch and returns exit code 4.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }

            // getProperty yields null for a missing key, and that null is passed on unchanged.
            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);

            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);

            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);

            // Checked before any network call, so a bad path fails without requesting a token.
            File outputDir = new File(outputDirPath);
            if (!outputDir.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return SIGN_HASH_COMMAND_EXIT_INVALID_OUTPUT_DIR;
            }
            logger.info("Output directory path: " + outputDir);

            // One token is fetched here and shared by every request CscApi makes below.
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();

            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            if (credentialId == null || credentialId.equals("")) {
                // EVCS and OVCS lists are concatenated; getCredentialIDs returns an empty array
                // when no certificate is configured for a type, so a user holding only one type
                // still ends up with exactly one ID.
                String[] credentialIds = Stream.concat(Arrays.stream(cscApi.getCredentialIDs("EVCS")),
                        Arrays.stream(cscApi.getCredentialIDs("OVCS"))).toArray(String[]::new);
                // As in sign, -credential_id may be left out only when the user holds one credential.
                if (credentialIds.length != 1) {
                    System.out.print("Error: " + (credentialIds.length == 0 ? "No credential ID found for this user"
                            : "Multiple valid credential IDs are available for this user. Please use the '-credential_id' option"));
                    return SIGN_HASH_COMMAND_EXIT_CSC_API_ERROR;
                }
                credentialId = credentialIds[0];
            }
            logger.info("Credential ID retrieved from signatures service: " + credentialId);

            // Fetched before the OTP step so a bad credential ID fails before the user is
            // prompted; its algorithm is needed later for signHash.
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialId);

            String otp = null;
            if (totpSecret != null && !totpSecret.equals("")) {
                // Invalid base64 throws IllegalArgumentException, giving exit code 4; the decoded
                // bytes are turned into hex text, e.g. bytes 0x0A 0xFF become "0aff", which is the
                // key form passed to TOTP.getOTP.
                byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
                String hexKey = Hex.encodeHexString(totpSeed);
                otp = TOTP.getOTP(hexKey);
            } else {
                System.out.print("Enter the OTP - Press enter to continue: ");
                Scanner otpInput = new Scanner(System.in);
                // If standard input is already closed, nextLine throws and the generic catch
                // returns 4; an empty line gives exit code 2.
                otp = otpInput.nextLine();
                if (otp == null || otp.equals("")) {
                    System.out.print("Error: OTP not provided");
                    return SIGN_HASH_COMMAND_EXIT_OTP_NOT_PROVIDED;
                }
            }

            // "a,b" gives two hashes; trailing empty pieces are dropped by split, so "a,b," also
            // gives two, while an empty string gives one empty hash.
            String[] hashes = hash.split(",");
            // The SAD returned here is what authorizes the signHash call that follows.
            String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);

            // Passing false leaves out the malware-scan clientData field.
            String[] signatures = cscApi.signHash(credentialId, sad, hashes,
                    credentialInfo.getSignatureAlgorithm(), false);

            // Joins with commas and no trailing separator, e.g. ["s1","s2"] becomes "s1,s2"; an
            // empty array gives an empty file.
            StringBuilder sigs = new StringBuilder();
            for (int i = 0; i < signatures.length; i++) {
                sigs.append(signatures[i]);
                if (i != (signatures.length - 1)) {
                    sigs.append(",");
                }
            }

            // The file name is fixed, so an existing signatures.sig in the directory is
            // overwritten.
            FileOutputStream out = new FileOutputStream(outputDirPath + File.separator + "signatures.sig");
            out.write(sigs.toString().getBytes());
            out.close();

            System.out.println("Sign hash(es) command executed successfully. Signatures file is created at: " + outputDirPath + File.separator + "signatures.sig");
            return SIGN_HASH_COMMAND_EXIT_SUCCESS;
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
            return SIGN_HASH_COMMAND_EXIT_CSC_API_ERROR;
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
            return SIGN_HASH_COMMAND_EXIT_UNEXPECTED_ERROR;
        }
    }
}
