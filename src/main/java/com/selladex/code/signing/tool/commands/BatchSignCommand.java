/*
 * Batch-signs the files of an input directory through a remote CSC signing service and writes
 * signed copies to an output directory. run reads endpoint settings from the config file,
 * validates the directory with checkValidInputDir, obtains an OAuth access token and settles on
 * exactly one credential. It then computes one to-be-signed hash per file through
 * getCodeFormatType and getCodeHash. All hashes are authorized with one OTP and signed in a single
 * signHash call, and sign matches the returned signatures to files by position and embeds them in
 * the copies. The file listing and the signing time are computed once and reused by both passes,
 * which keeps each signature aligned with the data it was computed over.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.code.CatSignature;
import com.selladex.code.signing.tool.code.CodeSignature;
import com.selladex.code.signing.tool.code.JarSignature;
import com.selladex.code.signing.tool.code.NugetSignature;
import com.selladex.code.signing.tool.code.OvaSignature;
import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.AccessTokenException;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.file.OvfFile;
import com.selladex.code.signing.tool.util.AccessToken;
import com.selladex.code.signing.tool.util.Paths;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.stream.Stream;

import net.jsign.DigestAlgorithm;
import net.jsign.mscab.MSCabinetFile;
import net.jsign.msi.MSIFile;
import net.jsign.pe.PEFile;
import net.jsign.script.JScript;
import net.jsign.script.PowerShellScript;
import net.jsign.script.PowerShellXMLScript;
import net.jsign.script.VBScript;
import net.jsign.script.WindowsScript;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Object;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * batch_sign
 */
@Command(
    name = "batch_sign",
    description = "Batch sign",
    version = "v1.3.0",
    mixinStandardHelpOptions = true)
public class BatchSignCommand implements Runnable {
    private static final Logger logger = LogManager.getLogger(BatchSignHashCommand.class);

    /**
     * Sent with the password and the configured client ID to the OAuth2 endpoint to obtain the
     * access token that the CSC client uses.
     */
    @Option(
        names = "-username",
        description = "RA username",
        required = true)
    private String username;

    @Option(
        names = "-password",
        description = "RA password",
        required = true)
    private String password;

    /**
     * Optional. When it is null or empty, run collects the user's EVCS and OVCS credentials
     * instead, and if exactly one exists run overwrites this field with it.
     */
    @Option(
        names = "-credential_id",
        description = "Credential ID",
        required = false)
    private String credentialId;

    /**
     * Read twice in run: once as the directory to validate and list, and again to build each
     * source path in the signing loop.
     */
    @Option(
        names = "-input_dir_path",
        description = "Input directory path where to pick unsigned files",
        required = true)
    private String inputDirPath;

    @Option(
        names = "-output_dir_path",
        description = "Directory where signed code objects will be written",
        required = true)
    private String outputDirPath;

    /**
     * Base64-encoded seed. It is consulted only when the credential's OTP type is not online, and
     * in that case it replaces the interactive OTP prompt.
     */
    @Option(
        names = "-totp_secret",
        description = "TOTP secret",
        required = false)
    private String totpSecret;

    /**
     * Passed to both the hash step and the signing step for Authenticode formats and catalogs, so
     * the same value is present in both passes.
     */
    @Option(
        names = "-program_name",
        description = "Program name",
        required = false)
    private String programName;

    @Override
    public void run() {
        try {
            logger.info("Command: Batch sign command");

            Properties props = new Properties();
            // Endpoints come from the config file rather than from options. The try-with-resources
            // closes the stream even if load fails, and a missing key yields null for that
            // setting.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }

            String clientId = props.getProperty("CLIENT_ID");
            logger.info("Client ID: " + clientId);

            String oauth2Endpoint = props.getProperty("OAUTH2_ENDPOINT");
            logger.info("OAuth2 URL: " + oauth2Endpoint);

            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);

            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);

            String tsaLegacyUrl = props.getProperty("TSA_LEGACY_URL");
            logger.info("TSA Legacy URL: " + tsaLegacyUrl);

            File inputDir = new File(inputDirPath);
            // A path that does not exist or that names a plain file is rejected here, before
            // validation or any network work.
            if (!inputDir.isDirectory()) {
                logger.info("Not a valid input directory: " + inputDir);
                System.out.print("Error: Not a valid input directory - " + inputDir);
                return;
            }

            // This runs before authentication, so no OAuth or CSC calls are made for a rejected
            // directory.
            if (!checkValidInputDir(inputDir)) {
                return;
            }

            /*
             * Authenticate
             */
            AccessToken accessTokenObj = new AccessToken(clientId, username, password, oauth2Endpoint);
            String accessToken = accessTokenObj.getAccessToken();

            /*
             * Initialize CSC API client
             */
            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            // The EVCS and OVCS arrays stay null when the option supplies the ID. Only the
            // multiple-ID branch reads them, and a single supplied ID never reaches that branch.
            String[] credentialIds = null;
            String[] evcsCredentialIds = null;
            String[] ovcsCredentialIds = null;

            /*
             * Get/check Credential ID
             */
            if (credentialId != null && !credentialId.equals("")) {
                logger.info("Credential ID in input parameter: " + credentialId);
                credentialIds = new String[] { credentialId };
            } else {
                logger.info("No credential ID provided in input parameter");
                evcsCredentialIds = cscApi.getCredentialIDs("EVCS");
                ovcsCredentialIds = cscApi.getCredentialIDs("OVCS");
                // Example: one EVCS ID and two OVCS IDs give an array of three, with the EVCS ID
                // first, which falls into the multiple-ID branch below.
                credentialIds = Stream.concat(Arrays.stream(evcsCredentialIds), Arrays.stream(ovcsCredentialIds)).toArray(String[]::new);
            }

            // Exactly one candidate is needed to continue. Zero candidates ends the command, and
            // so do several, after the IDs are printed by type so the user can rerun with
            // -credential_id.
            if (credentialIds.length == 0) {
                logger.info("No credential ID found for this user");
                System.out.print("Error: No credential ID found for this user");
                return;
            } else if (credentialIds.length == 1) {
                // Later calls read the field credentialId, not the array, so this assignment is
                // what carries a looked-up ID into the OTP, authorize and sign requests.
                credentialId = credentialIds[0];
                logger.info("Credential ID retrieved from signatures service: " + credentialId);
            } else {
                System.out.println(
                    "Multiple valid credential IDs are available for this user. Please use the '-credential_id' option to designate which certificate to use for signing. Please use the 'credential_info' command to obtain more details about each credential ID");

                if (evcsCredentialIds.length != 0) {
                    System.out.println("EVCS Credential ID(s): ");
                    for (String credId : evcsCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }
                }

                if (ovcsCredentialIds.length != 0) {
                    System.out.println("OVCS Credential ID(s): ");
                    for (String credId : ovcsCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }
                }

                return;
            }

            /*
             * Get Credential info, logger.info signing certificate details
             */
            CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialIds[0]);

            // certs.get(0) is logged as the signing certificate, and the whole list is passed on
            // to the NuGet hash step and to every signing branch.
            List<X509Certificate> certs = credentialInfo.getCerts();

            logger.info("Subject DN: " + certs.get(0).getSubjectDN());
            logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
            logger.info("Certificate expiry: " + certs.get(0).getNotAfter());

            /*
             * Set signing time to 1-01-2070
             */
            String pattern = "MM-dd-yyyy";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            // A fixed parsed time is used instead of the current clock. The same Date goes to
            // getCodeHash and to sign, so the NuGet structures built in the two passes carry an
            // identical time.
            Date signingTime = simpleDateFormat.parse("1-01-2070");

            /*
             * Get input document hashes
             */
            List<String> hashesList = new ArrayList<>();

            logger.info("Input directory path: " + inputDirPath);
            File inputPath = new File(inputDirPath);
            // This uses the same filter as checkValidInputDir, so only the validated file set is
            // hashed. Each entry adds one Base64 hash to hashesList, in array order.
            File[] listFiles = inputPath.listFiles(OvfFile.ignoreFiles());

            for (File file : listFiles) {
                String fileExtension = FilenameUtils.getExtension(file.getName());
                logger.info("File extension: " + fileExtension);

                // Every file here passed checkValidInputDir, and each allowed extension has a
                // mapping, so the format is never null in this loop.
                String codeFormatType = this.getCodeFormatType(fileExtension);
                logger.info("Code format type: " + codeFormatType);

                /*
                 * Get hash for this code file
                 */
                byte[] hash = this.getCodeHash(
                    file.getAbsolutePath(),
                    codeFormatType,
                    programName,
                    credentialInfo.getSignatureAlgorithm(),
                    certs,
                    signingTime);
                // Hashes are sent to the service as Base64 text, so the raw digest bytes are
                // encoded here. hashesList index i corresponds to listFiles[i].
                hashesList.add(Base64.getEncoder().encodeToString(hash));
            }

            /*
             * Get hashes in array format
             */
            String[] hashes = new String[hashesList.size()];
            hashesList.toArray(hashes);

            String otp = null;

            /*
             * Check OTP type
             */
            boolean isOtpTypeOnline = cscApi.isOtpTypeOnline(credentialId);

            /*
             * Send OTP to customer phone if 'otp' param is 'online'
             */
            if (isOtpTypeOnline) {
                cscApi.sendOtp(credentialId);

                System.out.println("OTP sent on your registered mobile number");
                System.out.print("Enter the OTP - Press enter to continue: ");
                Scanner otpInput = new Scanner(System.in);
                // A blank line ends the command before any authorization. If standard input is
                // closed, nextLine throws, and the general handler below catches it.
                otp = otpInput.nextLine();

                if (otp == null || otp.equals("")) {
                    System.out.print("Error: OTP not provided");
                    return;
                }
            } else if ((totpSecret != null) && !totpSecret.equals("")) {
                /*
                 * Decode the totp key
                 */
                byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
                // TOTP.getOTP takes a hex-encoded key, so the Base64 seed is decoded to raw bytes
                // and then re-encoded as hex.
                String hexKey = Hex.encodeHexString(totpSeed);

                /*
                 * Generate the OTP
                 */
                otp = TOTP.getOTP(hexKey);
            } else {
                System.out.print("Enter the OTP - Press enter to continue: ");
                Scanner otpInput = new Scanner(System.in);
                otp = otpInput.nextLine();

                if (otp == null || otp.equals("")) {
                    System.out.print("Error: OTP not provided");
                    return;
                }
            }

            /*
             * Get Signature Access Token
             */
            String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);

            /*
             * Get Signature(s) on hash
             */
            String[] signatures = cscApi.signHash(credentialId, sad, hashes, credentialInfo.getSignatureAlgorithm(), false);

            /*
             *  Sign code and write signed code to 'outputDirPath'
             */
            int i = 0;
            // This reuses the listFiles array from the hashing loop, so signatures[i] belongs to
            // the file whose hash sat at index i. The single authorization above covered
            // hashes.length hashes, which is the whole batch.
            for (File file : listFiles) {
                // The target has the same name under outputDirPath, so copyFile replaces any
                // existing file of that name there.
                File srcFile = new File(inputDirPath + File.separator + file.getName());
                File targetFile = new File(outputDirPath + File.separator + file.getName());

                // Signing modifies only the copy, and the input file stays unchanged. The ova and
                // ovf branches of sign also receive the original path through srcFile.
                FileUtils.copyFile(srcFile, targetFile);

                String ext = FilenameUtils.getExtension(file.getName());
                String codeFormatType = this.getCodeFormatType(ext);

                /*
                 * Sign code
                 */
                this.sign(
                    targetFile,
                    codeFormatType,
                    signatures[i],
                    certs,
                    tsaUrl,
                    tsaLegacyUrl,
                    programName,
                    srcFile.getPath(),
                    credentialInfo.getSignatureAlgorithm(),
                    signingTime);
                i++;
            }

            // Reached only after every file is signed. An exception on one file stops the loop, so
            // earlier outputs stay signed, a copied file whose signing failed stays unsigned, and
            // later files are not written.
            System.out.println("Batch sign command executed successfully. Output directory for signed files: " + outputDirPath);
        } catch (AccessTokenException ex) {
            // Token and service errors show only their message to the user, while other exceptions
            // also print a stack trace. In every case run returns normally.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (CscApiException ex) {
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }

    /**
     * Check the input directory contents: no subdirectories, only allowed file
     * extensions and at most 100 files
     */
    private boolean checkValidInputDir(File inputDirPath) throws Exception {
        // Uses the same OvfFile.ignoreFiles filter as run, so names excluded by it are neither
        // validated nor counted toward the limit.
        File[] listFiles = inputDirPath.listFiles(OvfFile.ignoreFiles());

        for (File file : listFiles) {
            // The first offending entry, either a subdirectory or a disallowed extension, stops
            // the scan and returns false, so only one error is reported per invocation.
            if (file.isDirectory()) {
                logger.info("Directory must not be present: " + file.getName());
                System.out.print("Error: Directory must not be present: " + file.getName());
                return false;
            } else if (file.isFile()) {
                // Extensions are compared case-sensitively, so app.EXE is rejected while app.exe
                // passes. A name without a dot yields an empty extension, which is also rejected.
                String fileExtension = FilenameUtils.getExtension(file.getName());

                if (!(fileExtension.equals("acm") || fileExtension.equals("ax") || fileExtension.equals("cpl")
                    || fileExtension.equals("dll") || fileExtension.equals("drv") || fileExtension.equals("efi")
                    || fileExtension.equals("exe") || fileExtension.equals("mui") || fileExtension.equals("ocx")
                    || fileExtension.equals("scr") || fileExtension.equals("sys") || fileExtension.equals("tsp")
                    || fileExtension.equals("bin") || fileExtension.equals("msi") || fileExtension.equals("ps1")
                    || fileExtension.equals("ps1xml") || fileExtension.equals("js") || fileExtension.equals("vbs")
                    || fileExtension.equals("wsf") || fileExtension.equals("jar") || fileExtension.equals("cat")
                    || fileExtension.equals("cab") || fileExtension.equals("ova") || fileExtension.equals("nupkg"))) {
                    logger.info("Error: File extension not allowed: " + file.getName());
                    System.out.print("Error: File extension not allowed: " + file.getName());
                    return false;
                }
            }
        }

        // The count check runs after the per-file scan. A directory with 101 valid files fails
        // here, exactly 100 passes, and an empty directory also passes.
        if (listFiles.length > 100) {
            logger.info("max 100 files are allowed. Current file count is: " + listFiles.length);
            System.out.print("max 100 files are allowed. Current file count is: " + listFiles.length);
            return false;
        }

        return true;
    }

    /**
     * Get code hash for different code formats
     */
    private byte[] getCodeHash(
        String inputFilePath,
        String codeFormatType,
        String programName,
        String sigAlgo,
        List<X509Certificate> certs,
        Date signingTime) throws Exception {
        
        // Formats with their own signature classes (jar, cat, ova, ovf, nupkg) return that class's
        // hash directly. The remaining formats continue to the jsign path below.
        if (codeFormatType.equals("jar")) {
            JarSignature jarSignature = new JarSignature();
            return jarSignature.getHash(inputFilePath);
        } else if (codeFormatType.equals("cat")) {
            CatSignature catSignature = new CatSignature();
            return catSignature.getHash(inputFilePath, programName);
        } else if (codeFormatType.equals("ova")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        } else if (codeFormatType.equals("ovf")) {
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            return ovaSignature.getHash();
        } else if (codeFormatType.equals("nupkg")) {
            // try-with-resources closes this NugetSignature once the hash is read. The signing
            // pass opens a new one on the copied file with the same certs and signing time.
            try (NugetSignature nugetSignature = new NugetSignature(new File(inputFilePath), certs, signingTime)) {
                return nugetSignature.getHash();
            }
        }

        ASN1Object contentDigestASN1 = null;
        File srcFile = new File(inputFilePath);
        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(srcFile);
            // Padding to 8 bytes changes the PE content being digested. sign pads the copy the
            // same way, so the indirect data it rebuilds matches the digest hashed here.
            file.pad(8);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("msi")) {
            MSIFile file = new MSIFile(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("ps1")) {
            PowerShellScript file = new PowerShellScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("ps1xml")) {
            PowerShellXMLScript file = new PowerShellXMLScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("js")) {
            JScript file = new JScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("vbs")) {
            VBScript file = new VBScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("wsf")) {
            WindowsScript file = new WindowsScript(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        } else if (codeFormatType.equals("cab")) {
            MSCabinetFile file = new MSCabinetFile(srcFile);
            contentDigestASN1 = file.createIndirectData(DigestAlgorithm.SHA256);
        }

        // The SHA-256 Authenticode indirect data is combined by CodeSignature.getHash with
        // programName and the credential's algorithm into the bytes the service signs.
        byte[] toBeSignedHash = CodeSignature.getHash(contentDigestASN1, programName, sigAlgo);
        return toBeSignedHash;
    }

    /**
     * Get code format from code file extension
     */
    private String getCodeFormatType(String fileExtension) {
        // All PE-style extensions collapse to pe. Every other supported extension maps to itself,
        // and an unknown extension returns null.
        if (fileExtension.equals("acm") || fileExtension.equals("ax") || fileExtension.equals("cpl")
            || fileExtension.equals("dll") || fileExtension.equals("drv") || fileExtension.equals("efi")
            || fileExtension.equals("exe") || fileExtension.equals("mui") || fileExtension.equals("ocx")
            || fileExtension.equals("scr") || fileExtension.equals("sys") || fileExtension.equals("tsp")
            || fileExtension.equals("bin")) {
            return "pe";
        } else if (fileExtension.equals("msi")) {
            return "msi";
        } else if (fileExtension.equals("ps1")) {
            return "ps1";
        } else if (fileExtension.equals("ps1xml")) {
            return "ps1xml";
        } else if (fileExtension.equals("js")) {
            return "js";
        } else if (fileExtension.equals("vbs")) {
            return "vbs";
        } else if (fileExtension.equals("wsf")) {
            return "wsf";
        } else if (fileExtension.equals("jar")) {
            return "jar";
        } else if (fileExtension.equals("cat")) {
            return "cat";
        } else if (fileExtension.equals("cab")) {
            return "cab";
        } else if (fileExtension.equals("ova")) {
            return "ova";
        } else if (fileExtension.equals("ovf")) {
            return "ovf";
        } else if (fileExtension.equals("nupkg")) {
            return "nupkg";
        }

        return null;
    }

    /**
     * Sign code depending on the code format type
     */
    private void sign(
        File codeFilePath,
        String codeFormatType,
        String signature,
        List<X509Certificate> certsList,
        String tsaUrl,
        String tsaLegacyUrl,
        String programName,
        String inputFilePath,
        String sigAlgo,
        Date signingTime) throws Exception {

        // Each jsign branch reopens the copied file and recomputes its indirect data. It then
        // wraps that data with the remote signature and the certificates into signed data
        // timestamped through tsaUrl, and saves the file in place. The recomputed data must match
        // what getCodeHash hashed.
        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(codeFilePath);
            file.pad(8);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("msi")) {
            MSIFile file = new MSIFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("ps1")) {
            PowerShellScript file = new PowerShellScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("ps1xml")) {
            PowerShellXMLScript file = new PowerShellXMLScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("js")) {
            JScript file = new JScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("vbs")) {
            VBScript file = new VBScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("wsf")) {
            WindowsScript file = new WindowsScript(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("cab")) {
            MSCabinetFile file = new MSCabinetFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256), signature, certsList, tsaUrl, programName, sigAlgo));

            file.save();
        } else if (codeFormatType.equals("jar")) {
            // The array is sized to the list so that toArray fills it instead of allocating a new
            // one.
            X509Certificate[] certs = new X509Certificate[certsList.size()];

            JarSignature jarSignature = new JarSignature();
            byte[] signedJar = jarSignature.sign(signature, codeFilePath.getPath(), tsaUrl, certsList.toArray(certs), sigAlgo);

            // The signed JAR bytes replace the entire contents of the copied file.
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedJar);
            fout.close();
        } else if (codeFormatType.equals("cat")) {
            CatSignature catSignature = new CatSignature();
            byte[] signedCat = catSignature.sign(signature, codeFilePath, tsaUrl, certsList, programName, sigAlgo);

            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedCat);
            fout.close();
        } else if (codeFormatType.equals("ova")) {
            // The OVA signer is built from the original input path, not from the copy, and its
            // output then overwrites the copy.
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            byte[] signedOva = ovaSignature.sign(signature, certsList);

            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        } else if (codeFormatType.equals("ovf")) {
            // For OVF the signer is built on the copy, and copyFiles receives the original input
            // path. The signature then goes to a separate file and the copied .ovf stays as
            // copied.
            OvaSignature ovaSignature = new OvaSignature(codeFilePath.getPath(), codeFormatType);
            ovaSignature.copyFiles(inputFilePath);

            // Only the extension is swapped, e.g. out/app.ovf gives out/app.cert next to the copy.
            codeFilePath = new File(FilenameUtils.removeExtension(codeFilePath.getPath()) + ".cert");

            byte[] signedOva = ovaSignature.sign(signature, certsList);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        } else if (codeFormatType.equals("nupkg")) {
            byte[] signedNupkg;
            // tsaLegacyUrl is used only in this branch. The signed bytes are written to the copy
            // only after the NugetSignature has been closed.
            try (NugetSignature nugetSignature = new NugetSignature(codeFilePath, certsList, signingTime)) {
                signedNupkg = nugetSignature.sign(signature, tsaLegacyUrl, sigAlgo);
            }

            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedNupkg);
            fout.close();
        }
    }
}
