/*
 * Batch-signs a directory of unsigned code files whose digests were pre-computed into companion
 * ".hash" files, using a remote CSC signing service, and writes signed copies to an output
 * directory. run reads the service endpoint and timestamp URL from a properties file, checks both
 * directories, and calls validateInputDirectory to pair each unsigned file with its hash file. It
 * then resolves a single credential and gets one authorization value for all hashes using an OTP.
 * It requests every signature in one call and passes each signature with its file to sign, which
 * picks the embedding routine from the format that getCodeFormatType chooses. Signatures are
 * matched to files purely by position, relying on the ordered map built during validation.
 */
package com.selladex.code.signing.tool.commands;

import com.selladex.code.signing.tool.code.CatSignature;
import com.selladex.code.signing.tool.code.CodeSignature;
import com.selladex.code.signing.tool.code.JarSignature;
import com.selladex.code.signing.tool.code.OvaSignature;
import com.selladex.code.signing.tool.csc.CredentialInfo;
import com.selladex.code.signing.tool.csc.CscApi;
import com.selladex.code.signing.tool.exception.CscApiException;
import com.selladex.code.signing.tool.file.OvfFile;
import com.selladex.code.signing.tool.util.Paths;

import de.taimos.totp.TOTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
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

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

/**
 * Picocli fills the option fields below from the command line before calling run; the mixin adds
 * the standard help and version options.
 */
@Command(name = "batch_sign_hash", description = "Batch sign of pre-computed hash(es)", version = "v1.3.0", mixinStandardHelpOptions = true)
public class BatchSignHashCommand implements Runnable {

    private static final Logger logger = LogManager.getLogger(BatchSignHashCommand.class);

    /**
     * Given to CscApi together with the configured endpoint and used for every service call made
     * by this command.
     */
    @Option(names = "-access_token", description = "Access token", required = true)
    private String accessToken;

    /**
     * The directory may hold only unsigned files, their ".hash" partners and an optional
     * program_name.txt, with no subdirectories, as enforced by validateInputDirectory.
     */
    @Option(names = "-input_dir_path", description = "Input directory path where to pick unsigned files and corresponding"
            + "hash files for signing", required = true)
    private String inputDirPath;

    /**
     * Signed files are written here under the same names as the unsigned inputs, and
     * FileUtils.copyFile overwrites any existing file of that name.
     */
    @Option(names = "-output_dir_path", description = "Output directory to place signed files", required = true)
    private String outputDirPath;

    /**
     * Exactly one of this and totpSecret must be set, but that is checked only once a single
     * credential has been resolved.
     */
    @Option(names = "-otp", description = "OTP value", required = false)
    private String otp;

    /**
     * An empty string counts as absent; run overwrites this field with the resolved ID when the
     * service returns exactly one.
     */
    @Option(names = "-credential_id", description = "Credential ID", required = false)
    private String credentialId;

    /**
     * Expected to be Base64; when present it replaces any OTP with a freshly generated time-based
     * code.
     */
    @Option(names = "-totp_secret", description = "TOTP secret", required = false)
    private String totpSecret;
    
    @Override
    public void run() {
        try {
            logger.info("Command: Batch sign hash");

            Properties props = new Properties();
            // The stream is closed by try-with-resources; a missing config file throws into the
            // generic catch, which prints the stack trace.
            try (FileInputStream configFile = new FileInputStream(Paths.getConfigFilePath())) {
                props.load(configFile);
            }

            // getProperty returns null for an absent key, and that null is passed on to CscApi
            // unchanged.
            String cscEndpoint = props.getProperty("CSC_API_ENDPOINT");
            logger.info("CSC Endpoint: " + cscEndpoint);

            String tsaUrl = props.getProperty("TSA_URL");
            logger.info("TSA URL: " + tsaUrl);

            File inputDirFile = new File(inputDirPath);
            if (!inputDirFile.isDirectory()) {
                logger.info("Not a valid input directory: " + inputDirPath);
                System.out.print("Error: Not a valid input directory - " + inputDirPath);
                return;
            }

            File outputDirFile = new File(outputDirPath);
            if (!outputDirFile.isDirectory()) {
                logger.info("Not a valid output directory: " + outputDirPath);
                System.out.print("Error: Not a valid output directory - " + outputDirPath);
                return;
            }

            // A null map means validation has already printed and logged the reason.
            HashMap<String, String> filesInfo = validateInputDirectory(inputDirFile);
            if (filesInfo == null) {
                return;
            }

            CscApi cscApi = new CscApi(accessToken, cscEndpoint);
            // The EVCS and OVCS arrays stay null when a credential ID is supplied; in that case
            // credentialIds has one element, so the multi-credential branch that reads them cannot
            // run.
            String[] evcsCredentialIds = null, ovcsCredentialIds = null, credentialIds = null;
            if (credentialId != null && !credentialId.equals("")) {
                logger.info("Credential ID in input parameter: " + credentialId);
                credentialIds = new String[] {credentialId};
            } else {
                logger.info("No credential ID provided in input parameter");
                evcsCredentialIds = cscApi.getCredentialIDs("EVCS");
                ovcsCredentialIds = cscApi.getCredentialIDs("OVCS");
                credentialIds = Stream.concat(Arrays.stream(evcsCredentialIds), Arrays.stream(ovcsCredentialIds))
                        .toArray(String[]::new);
            }

            if (credentialIds.length == 0) {
                logger.info("No credential ID found for this user");
                System.out.print("Error: No credential ID found for this user");
                return;
            } else if (credentialIds.length == 1) {
                // Stored back into the field so the authorize and sign calls below use the same ID
                // whether it came from the option or the service.
                credentialId = credentialIds[0];
                logger.info("Credential ID retrieved from signatures service: " + credentialId);

                CredentialInfo credentialInfo = cscApi.getCredentialInfo(credentialIds[0]);
                List<X509Certificate> certs = credentialInfo.getCerts();
                // Only the first certificate in the returned list is logged.
                logger.info("Subject DN: " + certs.get(0).getSubjectDN());
                logger.info("Issuer DN: " + certs.get(0).getIssuerDN());
                logger.info("Certificate expiry: " + certs.get(0).getNotAfter());

                // Hash files are read in the map's key order, and each whole file becomes the hash
                // string, decoded with the platform default charset and including any trailing
                // newline.
                List<String> hashesList = new ArrayList<>();
                for (String hashFileName : filesInfo.keySet()) {
                    File file = new File(inputDirPath + File.separator + hashFileName);
                    
                    byte[] hash = Files.readAllBytes(file.toPath());
                    hashesList.add(new String(hash));
                }

                String[] hashes = new String[hashesList.size()];
                hashesList.toArray(hashes);

                // These checks run after the hashes are read but before any authorization request,
                // so a bad OTP combination never reaches the service.
                if (otp != null && totpSecret != null) {
                    System.out.print("Error: Only one value from OTP or TOTP secret needs to be provided");
                    return;
                }

                if (otp == null && totpSecret == null) {
                    System.out.print("Error: Either OTP or TOTP secret value must be provided");
                    return;
                }

                if (totpSecret != null && !totpSecret.equals("")) {
                    // The Base64 seed is converted to a hex string for the TOTP library, which
                    // returns the code for the current time window in place of otp.
                    byte[] totpSeed = Base64.getDecoder().decode(totpSecret);
                    String hexKey = Hex.encodeHexString(totpSeed);
                    otp = TOTP.getOTP(hexKey);
                }

                // A single authorization value covers the whole batch; the count passed is the
                // number of hashes being signed.
                String sad = cscApi.getCredentialsAuthorize(credentialId, hashes.length, hashes, otp);

                // The returned array is used positionally against hashes, signed with the
                // algorithm reported in the credential info.
                String[] signatures = cscApi.signHash(credentialId, sad, hashes, credentialInfo.getSignatureAlgorithm(), false);

                // The keySet is iterated in the same order as when hashes was built, because the
                // LinkedHashMap is not changed in between; with keys [a.exe.hash, b.js.hash],
                // signatures[0] goes to a.exe and signatures[1] to b.js.
                int i = 0;
                for (String hashFileName : filesInfo.keySet()) {
                    String unsignedFileName = filesInfo.get(hashFileName);
                    
                    File srcFile = new File(inputDirPath + File.separator + unsignedFileName);
                    File targetFile = new File(outputDirPath + File.separator + unsignedFileName);
                    // The input file is left as it is; every signing routine below modifies or
                    // writes beside the copy in the output directory.
                    FileUtils.copyFile(srcFile, targetFile);

                    String ext = FilenameUtils.getExtension(unsignedFileName);
                    String codeFormatType = getCodeFormatType(ext);

                    // program_name.txt is re-read for every file; when it is absent, programName
                    // stays null for the signature builders.
                    File progNameFile = new File(inputDirPath + File.separator + "program_name.txt");
                    String programName = null;
                    if (progNameFile.exists()) {
                        programName = new String(Files.readAllBytes(progNameFile.toPath()));
                    }

                    // The source path is passed alongside the copy because the OVA and OVF
                    // routines read from the original input location.
                    sign(targetFile, codeFormatType, signatures[i], certs, tsaUrl, programName,
                            srcFile.getPath(), credentialInfo.getSignatureAlgorithm());
                    i++;
                }
                System.out.println("Batch sign hash command executed successfully. Output directory for signed files: " + outputDirPath);
            } else {
                // When more than one credential is found, nothing is signed; the IDs are printed
                // so the user can rerun with -credential_id.
                System.out.println("Multiple valid credential IDs are available for this user. Please use the '-credential_id' "
                        + "option to designate which certificate to use for signing. Please use the 'credential_info' "
                        + "command to obtain more details about each credential ID");
                // Both arrays are non-null here, since this branch is reachable only after both
                // service lookups ran.
                if (evcsCredentialIds.length != 0) {
                    System.out.println("EVCS Credential ID(s): ");
                    for (String credId : evcsCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }
                }
                if (ovcsCredentialIds.length != 0) {
                    System.out.println("OVCS Credential ID(s): ");
                    for (String credId: ovcsCredentialIds) {
                        logger.info("Credential ID: " + credId);
                        System.out.println("- " + credId);
                    }
                }
            }

        } catch (CscApiException ex) {
            // Service errors are shown to the user by message, while any other exception only
            // prints a stack trace, without an "Error:" line.
            logger.error("", ex);
            System.out.println("Error: " + ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("", ex);
        }
    }

    /**
     * Returns a map from each hash file name to its unsigned file name, in listing order, or null
     * after printing the first rule broken. The rules are: no subdirectories, at most 201 entries,
     * only allowed extensions, every unsigned file paired with its hash file, and no extra files.
     */
    private HashMap<String, String> validateInputDirectory(File inputDir) throws Exception {
        boolean programFilePresent = false;
        // A LinkedHashMap keeps the listFiles order, which later fixes both the order of hashes
        // sent for signing and the order signatures are applied.
        HashMap<String, String> filesInfo = new LinkedHashMap<>();

        File[] listFiles = inputDir.listFiles(OvfFile.ignoreFiles());
        // 100 unsigned files plus their hash files and the optional program name file
        if (listFiles.length > 201) {
            logger.info("Error: only 100 files can be signed in a single batch");
            System.out.print("Error: only 100 files can be signed in a single batch");
            return null;
        }
        // First pass: reject any directory and register every ".hash" file, so the second pass can
        // look up partners regardless of listing order.
        for (File file : listFiles) {
            if (file.isDirectory()) {
                logger.info("Error: Directory must not be present: " + file.getName());
                System.out.print("Error: Directory must not be present: " + file.getName());
                return null;
            } else if (file.isFile()) {
                String fileExtension = FilenameUtils.getExtension(file.getName());
                if (fileExtension.equals("hash")) {
                    // "CODE" is only a placeholder; a hash file that still holds it after the
                    // second pass has no unsigned partner, and the count check below catches that.
                    filesInfo.put(file.getName(), "CODE");
                }
            }
        }

        // Second pass: each non-hash file other than program_name.txt must have an allowed
        // extension and a registered hash partner.
        for (File file : listFiles) {
            if (file.getName().equals("program_name.txt")) {
                programFilePresent = true;
                continue;
            }
            
            // Extensions are compared case-sensitively, so "APP.EXE" is rejected; a name without a
            // dot yields an empty extension and is rejected too.
            String fileExtension = FilenameUtils.getExtension(file.getName());
            if (!fileExtension.equals("hash")) {
                // This list must stay in step with getCodeFormatType, because sign calls equals on
                // the returned format and would throw on a null.
                if (fileExtension.equals("acm")
                        || fileExtension.equals("ax")
                        || fileExtension.equals("cpl")
                        || fileExtension.equals("dll")
                        || fileExtension.equals("drv")
                        || fileExtension.equals("efi")
                        || fileExtension.equals("exe")
                        || fileExtension.equals("mui")
                        || fileExtension.equals("ocx")
                        || fileExtension.equals("scr")
                        || fileExtension.equals("sys")
                        || fileExtension.equals("tsp")
                        || fileExtension.equals("bin")
                        || fileExtension.equals("msi")
                        || fileExtension.equals("ps1")
                        || fileExtension.equals("ps1xml")
                        || fileExtension.equals("js")
                        || fileExtension.equals("vbs")
                        || fileExtension.equals("wsf")
                        || fileExtension.equals("jar")
                        || fileExtension.equals("cat")
                        || fileExtension.equals("cab")
                        || fileExtension.equals("ova")
                        || fileExtension.equals("ovf")) {

                    // The hash file name is the full unsigned name plus ".hash", so app.exe pairs
                    // with app.exe.hash.
                    String unsignedFilename = filesInfo.get(file.getName() + ".hash");
                    if (unsignedFilename == null) {
                        logger.info("Error: No matching hash file found against unsigned file: " + file.getName());
                        System.out.print("Error: No matching hash file found against unsigned file: " + file.getName());
                        return null;
                    }
                    filesInfo.put(file.getName() + ".hash", file.getName());
                } else {
                    logger.info("Error: File extension not allowed: " + file.getName());
                    System.out.print("Error: File extension not allowed: " + file.getName());
                    return null;
                }
            }
        }

        // Three pairs give 6 entries, or 7 with program_name.txt. An orphan hash, as in a.exe,
        // a.exe.hash and b.exe.hash, gives a map size of 2, and 2*2=4 is not 3, so it is rejected.
        if (filesInfo.size() * 2 != listFiles.length || programFilePresent) {
            if (!programFilePresent) {
                logger.info("Error: remove extra files from input directory: " + inputDir.getAbsolutePath());
                System.out.print("Error: remove extra files from the input directory: " + inputDir.getAbsolutePath());
                return null;
            } else {
                if ((filesInfo.size() * 2 + 1) != listFiles.length) {
                    logger.info("Error: remove extra files from input directory: " + inputDir.getAbsolutePath());
                    System.out.print("Error: remove extra files from input directory: " + inputDir.getAbsolutePath());
                    return null;
                }
            }
        }

        return filesInfo;
    }

    /**
     * Embeds the remote signature into codeFilePath in place according to the format key; a key
     * matching no branch leaves the file unchanged, and a null key throws on the first equals.
     */
    private void sign(File codeFilePath, String codeFormatType, String signature, List<X509Certificate> certsList,
            String tsaUrl, String programName, String inputFilePath, String sigAlgo) throws Exception {
        if (codeFormatType.equals("pe")) {
            PEFile file = new PEFile(codeFilePath);
            // Only the PE branch pads the file to an 8-byte boundary before the indirect data is
            // computed from it.
            file.pad(8);

            // The indirect data is always built with SHA-256, whatever sigAlgo is. CodeSignature
            // then combines it with the remote signature, the certificate chain, the timestamp URL
            // and the program name, and save rewrites the file.
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("msi")) {
            MSIFile file = new MSIFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("ps1")) {
            PowerShellScript file = new PowerShellScript(codeFilePath);

            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("ps1xml")) {
            PowerShellXMLScript file = new PowerShellXMLScript(codeFilePath);

            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("js")) {
            JScript file = new JScript(codeFilePath);

            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("vbs")) {
            VBScript file = new VBScript(codeFilePath);

            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("wsf")) {
            WindowsScript file = new WindowsScript(codeFilePath);

            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("cab")) {
            MSCabinetFile file = new MSCabinetFile(codeFilePath);
            file.setSignature(CodeSignature.generateSignedData(file.createIndirectData(DigestAlgorithm.SHA256),
                        signature, certsList, tsaUrl, programName, sigAlgo));
            file.save();
        } else if (codeFormatType.equals("jar")) {
            // The array is sized to the list so that toArray fills it rather than allocating a new
            // one.
            X509Certificate[] certs = new X509Certificate[certsList.size()];

            JarSignature jarSignature = new JarSignature();
            // JarSignature returns the complete signed archive, which then replaces the copied jar
            // byte for byte.
            byte[] signedJar = jarSignature.sign(signature, codeFilePath.getPath(), tsaUrl, certsList.toArray(certs), sigAlgo);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedJar);
            fout.close();
        } else if (codeFormatType.equals("cat")) {
            // Like the jar case, the catalog is rebuilt entirely in memory and overwrites the
            // copy.
            CatSignature catSignature = new CatSignature();
            byte[] signedCat = catSignature.sign(signature, codeFilePath, tsaUrl, certsList, programName, sigAlgo);
            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedCat);
            fout.close();
        } else if (codeFormatType.equals("ova")) {
            // The OVA signature is built from the original input file, not the copy; its output
            // then replaces the copied archive.
            OvaSignature ovaSignature = new OvaSignature(inputFilePath, codeFormatType);
            byte[] signedOva = ovaSignature.sign(signature, certsList);

            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        } else if (codeFormatType.equals("ovf")) {
            // The OVF signature is built on the output copy after copyFiles brings companion files
            // over from the input location. The result goes to a sibling ".cert" file, so
            // out/app.ovf yields out/app.cert and the .ovf itself is not rewritten.
            OvaSignature ovaSignature = new OvaSignature(codeFilePath.getPath(), codeFormatType);
            ovaSignature.copyFiles(inputFilePath);
            codeFilePath = new File(FilenameUtils.removeExtension(codeFilePath.getPath()) + ".cert");

            byte[] signedOva = ovaSignature.sign(signature, certsList);

            FileOutputStream fout = new FileOutputStream(codeFilePath);
            fout.write(signedOva);
            fout.close();
        }
    }

    /**
     * Maps an allowed extension to the format key sign dispatches on. The listed executable types
     * all become "pe", other extensions map to themselves, and anything else gives null.
     */
    private String getCodeFormatType(String fileExtension) {
        if (fileExtension.equals("acm")
                    || fileExtension.equals("ax")
                    || fileExtension.equals("cpl")
                    || fileExtension.equals("dll")
                    || fileExtension.equals("drv")
                    || fileExtension.equals("efi")
                    || fileExtension.equals("exe")
                    || fileExtension.equals("mui")
                    || fileExtension.equals("ocx")
                    || fileExtension.equals("scr")
                    || fileExtension.equals("sys")
                    || fileExtension.equals("tsp")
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
        } else {
            return null;
        }
    }
    
}
