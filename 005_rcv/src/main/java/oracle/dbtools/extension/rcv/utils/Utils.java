package oracle.dbtools.extension.rcv.utils;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.InventoryXML;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.Oratab;
import oracle.dbtools.extension.rcv.models.database.SrvctlConfigDatabaseEntry;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.ProcessLock;

/**
 * 
 * Utils - Utility functions
 *
 */
public class Utils {

    /**
     * Copy file content to another file
     *
     * @param src  The source absolute file path
     * @param dest The destination absolute file path
     */
    public static void copyFileContent(String src, String dest) throws IOException {
        File srcFile = new File(src);
        File destFile = new File(dest);
        copyFileContent(srcFile, destFile);
    }

    /**
     * Copy file content to another file
     *
     * @param src  The source File
     * @param dest The destination File
     */
    public static void copyFileContent(File src, File dest) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dest);
        copyFileContent(in, out);
    }

    /**
     * Copy file content to another file
     *
     * @param in  The source FileInputStream
     * @param out The destination FileOutputStream
     */
    public static void copyFileContent(FileInputStream in, FileOutputStream out) throws IOException {
        int n;
        try {
            while ((n = in.read()) != -1) {
                out.write(n);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns the user name of the current user
     * 
     * @return Name the "user.name" system property of the current user
     */
    public static String getOSUser() {
        return System.getProperty("user.name");
    }

    /**
     * Returns the result of "id -u" as an Optional
     * @return Optional with the output of "id -u"
     */
    public static Optional<String> getEffectiveUID() {
        SystemCommand.ExecutionResult result = new SystemCommand().run("id", "-u");
        return getEffectiveUID(result);
    }

    /**
     * Helper function for getEffectiveUID()
     * @param result SystemCommand.ExecutionResult from running "id -u"
     * @return Optional with the UID when result is not null
     */
    static Optional<String> getEffectiveUID(SystemCommand.ExecutionResult result) {
        if (result == null || result.getReturnCode() != 0 || result.getOutput() == null) {
            return Optional.empty();
        }
        return Optional.of(result.getOutput().trim());
    }

    /**
     * Method to determine if the user is root and can switch to other processes
     * Uses getEffectiveUID()
     * @return True if user is root
     */
    public static boolean isRootUser() {
        Optional<String> effectiveUID = getEffectiveUID();
        return isRootUser(effectiveUID);
    }

    /**
     * Helper function for isRootUser()
     * @param effectiveUID Optional with the UID
     * @return True if user is root
     */
    static boolean isRootUser(Optional<String> effectiveUID) {
        return effectiveUID.filter(uid -> "0".equals(uid)).isPresent();
    }

    /**
     * Look up the home directory of a user
     * Uses the getent passwd command
     * @param username
     * @return The user's home directory as an Optional
     */
    public static Optional<String> getUserHome(String username) {
        SystemCommand.ExecutionResult result = new SystemCommand().run("getent", "passwd", username);
        if (result.getReturnCode() == 0) {
            String[] output = result.getOutput().split("\n");
            if (output.length > 0) {
                String line = output[0].trim();
                String[] parts = line.split(":");
                return parts.length > 5 ? Optional.of(parts[5]) : Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * Recursively delete a directory
     * 
     * @param path
     * @throws IOException
     */
    public static void deleteDirectory(String path) throws IOException {
        deleteDirectory(Paths.get(path));
    }

    /**
     * Recursively delete a directory
     * 
     * @param path
     * @throws IOException
     */
    public static void deleteDirectory(Path path) throws IOException {
        Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Create an empty file
     *
     * @param filePath The absolute path of the file to be created.
     * @return true if file was created and false otherwise
     * @throws IOException
     */
    public boolean createEmptyFile(String filePath) throws IOException {
        File file = new File(filePath);
        return file.createNewFile();
    }

    /**
     * Check is valid Grid_home
     *
     */
    public static Optional<String> getGridHome() {
        InventoryXML inventoryXML;
        try {
            inventoryXML = InventoryXML.parseInventoryXml();
        } catch (Exception e) {
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to parse inventory.xml", e);
            return Optional.empty();
        }
        Optional<String> gridHome = inventoryXML.getGridHome();
        if (gridHome.isPresent() && Files.exists(Paths.get(gridHome.get()))) {
            return gridHome;

        }
        return Optional.empty();
    }

    /**
     * Gets any oracle home
     *
     *
     * @return oracle home
     */
    public static Optional<String> getAnyOracleHome() {
        if (System.getenv("ORACLE_HOME") != null) {
            return Optional.of(System.getenv("ORACLE_HOME"));
        }

        List<SrvctlConfigDatabaseEntry> srvctlConfigDatabaseEntries = SrvctlConfigDatabaseEntry
                .getSrvctlConfigDatabaseEntries();
        if (srvctlConfigDatabaseEntries.isEmpty()) {
            List<Oratab.OratabEntry> oratabEntries = Oratab.get();
            if (oratabEntries.isEmpty()) {
                try {
                    InventoryXML inventoryXML = InventoryXML.parseInventoryXml();
                    String[] homes = inventoryXML.getOracleHomes();
                    for (String home : homes) {
                        if (Files.exists(Paths.get(home))) {
                            return Optional.of(home);
                        }
                    }
                } catch (Exception e) {
                    RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to parse inventory.xml", e);
                    return Optional.empty();
                }
            } else {
                for (Oratab.OratabEntry oratabEntry : oratabEntries) {
                    String home = oratabEntry.getOracleHome();
                    if (Files.exists(Paths.get(home))) {
                        return Optional.of(home);
                    }
                }
            }
            return Optional.empty();
        } else {
            return Optional.of(srvctlConfigDatabaseEntries.get(0).getDbHome());
        }
    }

    /**
     * @return Oracle Base
     */
    public static Optional<String> getOracleBase() {
        Optional<String> base = getOracleBaseFromCache();
        if (base.isPresent()) {
            return base;
        }
        Optional<String> oh = getAnyOracleHome();
        if (oh.isPresent()) {
            String orabaseCmd = String.join(File.separator, oh.get(), "bin", "orabase");
            SystemCommand command = new SystemCommand().setEnvironmentVariable("ORACLE_HOME", oh.get());
            SystemCommand.ExecutionResult result = command.run(List.of(orabaseCmd));
            if (result.getReturnCode() == 0) {
                String oracleBase = result.getOutput().replaceAll(System.lineSeparator(), "");
                storeOracleBase(oracleBase);
                return Optional.of(oracleBase);
            }
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to run " + orabaseCmd + ": " + result.getOutput());
        }
        return Optional.empty();
    }

    /**
     * Gets oracle base from cache
     *
     *
     * @return oracle base
     */
    public static Optional<String> getOracleBaseFromCache() {
        Path cacheFile = Paths.get(FleetAgentContext.getOracleBaseCacheFile());
        if (!Files.exists(cacheFile)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readString(cacheFile));
        } catch (IOException e) {
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Error reading oracle base from cache", e);
            return Optional.empty();
        }
    }

    /**
     * Stores oracle base in cache
     *
     * @param oracleBase oracle base
     */
    public static void storeOracleBase(String oracleBase) {
        String cacheFile = FleetAgentContext.getOracleBaseCacheFile();
        createParentDirectoryForFile(cacheFile);
        try {
            Files.writeString(Paths.get(cacheFile), oracleBase);
        } catch (IOException e) {
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Error storing oracle base", e);
        }
    }

    /**
     * call bin/orabasehome command
     *
     * @return oracle base home
     */
    public static String getOracleBaseHome() {
        String oracleHome = RCVCommandBase.getOracleHome();
        if (oracleHome == null) {
            return null;
        }
        ArrayList<String> oraBaseHome = new ArrayList<>(
                Arrays.asList(oracleHome + File.separator + "bin" + File.separator + "orabasehome"));
        SystemCommand command = new SystemCommand();
        SystemCommand.ExecutionResult result = command.run(oraBaseHome);
        return result.getReturnCode() == 0 ? result.getOutput().replaceAll(System.getProperty("line.separator"), "")
                : null;
    }

    /**
     * Prompt user for a password and confirm
     *
     * @param prompt  Prompt to print for password
     * @param confirm Prompt to print for the confirm password
     * @return entered password
     */
    public static char[] promptAndConfirmPassword(String prompt, String confirm) {
        Console console = System.console();

        if (console != null) {
            return promptAndConfirmPasswordWithConsole(console, prompt, confirm);
        } else {
            return promptAndConfirmPasswordWithScanner(prompt, confirm);
        }

    }

    private static char[] promptAndConfirmPasswordWithConsole(Console console, String prompt, String confirm) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        char[] pwdCharArr = null;
        try {
            while (true) {
                pwdCharArr = promptPasswordWithTimeout(executor, console, prompt);
                if (pwdCharArr.length == 0) {
                    System.out.println("Password cannot be empty!");
                    continue;
                }
                char[] pwdCharArr2 = promptPasswordWithTimeout(executor, console, confirm);
                if (Arrays.equals(pwdCharArr, pwdCharArr2)) {
                    return pwdCharArr;
                } else {
                    System.out.println("Passwords do not match. Please try again.");
                }
            }
        } catch (TimeoutException e) {
            throw new RuntimeException("Timed out while waiting for user input", e);
        } catch (InterruptedException | ExecutionException e) {
            throw new RuntimeException("An error occurred while reading input.", e);
        } finally {
            executor.shutdownNow();
        }
    }

    private static char[] promptAndConfirmPasswordWithScanner(String prompt, String confirm) {
        Scanner scanner = new Scanner(System.in);
        char[] pwdCharArr = null;
        while (true) {
            System.out.print(prompt);
            String password = scanner.nextLine();
            pwdCharArr = password.toCharArray();
            if (pwdCharArr.length == 0) {
                System.out.println("Password cannot be empty!");
                continue;
            }
            System.out.print(confirm);
            String confirmPassword = scanner.nextLine();
            char[] pwdCharArr2 = confirmPassword.toCharArray();

            if (Arrays.equals(pwdCharArr, pwdCharArr2)) {
                return pwdCharArr;
            } else {
                System.out.println("Passwords do not match. Please try again.");
            }
        }
    }

    private static char[] promptPasswordWithTimeout(ExecutorService executor, Console console, String prompt)
            throws InterruptedException, ExecutionException, TimeoutException {
        System.out.println(prompt);
        Future<char[]> future = executor.submit(() -> console.readPassword());
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw e;
        }
    }

    /**
     * Prompt user for a password
     *
     * @param prompt Prompt to print for password
     * @return entered password
     */
    public static char[] promptForPassword(String prompt) {
        Console console = System.console();
        Scanner scanner = console == null ? new Scanner(System.in) : null;
        while (true) {
            System.out.println(prompt);
            char[] pwdCharArr = console != null ? console.readPassword() : scanner.nextLine().toCharArray();
            if (pwdCharArr.length != 0) {
                return pwdCharArr;
            }
            System.out.println("Password cannot be empty!");
        }
    }

    /**
     * Confirm y/n question
     * 
     * @param confirmMessage Message to display for confirmation
     * @return Response from user
     */
    public static boolean confirm(String confirmMessage) {
        Scanner scanner = new Scanner(System.in);

        while (true) {
            System.out.print(confirmMessage);

            String userInput = scanner.nextLine().trim().toLowerCase();

            if (userInput.equals("yes")) {
                return true;
            } else if (userInput.equals("no")) {
                return false;
            } else {
                System.out.println("Invalid input. Please enter 'yes' or 'no'.");
            }
        }
    }

    /**
     * Unzip file to a given output directory
     *
     * @param archive   The zipped file's path
     * @param outputDir The output directory of the unzipped file
     */
    public static void unzipFile(String archive, String outputDir) {

        ProcessLock fl = new ProcessLock(String.join(File.separator, outputDir, "unzip_zrcv_config.lock"), 10);

        try {
            fl.execute(() -> {
                Path targetRoot = Paths.get(outputDir).toAbsolutePath().normalize();
                Files.createDirectories(targetRoot);
                try (InputStream fis = Files.newInputStream(Paths.get(archive));
                        ZipInputStream zis = new ZipInputStream(fis)) {
                    ZipEntry entry;

                    while ((entry = zis.getNextEntry()) != null) {
                        Path target = resolveZipEntryTarget(targetRoot, entry);

                        if (entry.isDirectory()) {
                            ensureNoSymbolicLinkPath(targetRoot, target, entry.getName());
                            Files.createDirectories(target);
                            ensureNoSymbolicLinkPath(targetRoot, target, entry.getName());
                        } else {
                            Path parent = target.getParent();
                            if (parent == null) {
                                throw unsafeZipEntry(entry.getName());
                            }
                            ensureNoSymbolicLinkPath(targetRoot, parent, entry.getName());
                            Files.createDirectories(parent);
                            ensureNoSymbolicLinkPath(targetRoot, parent, entry.getName());

                            if (Files.isSymbolicLink(target)) {
                                throw unsafeZipEntry(entry.getName());
                            }

                            try (OutputStream out = Files.newOutputStream(target, StandardOpenOption.CREATE,
                                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE,
                                    LinkOption.NOFOLLOW_LINKS)) {
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = zis.read(buffer)) != -1) {
                                    out.write(buffer, 0, n);
                                }
                            }
                        }
                        zis.closeEntry();
                    }
                } catch (IOException e) {
                    RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Error unzipping file", e);
                    throw e;
                }
                return null;
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            }
            throw e;
        }
    }

    private static Path resolveZipEntryTarget(Path targetRoot, ZipEntry entry) {
        String entryName = entry.getName();
        if (entryName == null || entryName.isBlank() || entryName.indexOf('\\') >= 0 || hasWindowsDrivePrefix(entryName)) {
            throw unsafeZipEntry(entryName);
        }

        Path entryPath;
        try {
            entryPath = Paths.get(entryName);
        } catch (InvalidPathException e) {
            throw unsafeZipEntry(entryName);
        }

        if (entryPath.isAbsolute() || containsParentDirectory(entryPath)) {
            throw unsafeZipEntry(entryName);
        }

        Path normalizedEntry = entryPath.normalize();
        if (normalizedEntry.toString().isEmpty()) {
            throw unsafeZipEntry(entryName);
        }

        Path target = targetRoot.resolve(normalizedEntry).normalize();
        if (!target.startsWith(targetRoot)) {
            throw unsafeZipEntry(entryName);
        }
        return target;
    }

    private static boolean containsParentDirectory(Path path) {
        for (Path segment : path) {
            if ("..".equals(segment.toString())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasWindowsDrivePrefix(String entryName) {
        return entryName.length() >= 2 && Character.isLetter(entryName.charAt(0)) && entryName.charAt(1) == ':';
    }

    private static void ensureNoSymbolicLinkPath(Path targetRoot, Path target, String entryName) throws IOException {
        Path current = targetRoot;
        for (Path segment : targetRoot.relativize(target)) {
            current = current.resolve(segment);
            if (Files.isSymbolicLink(current)) {
                throw unsafeZipEntry(entryName);
            }
        }
    }

    private static IllegalArgumentException unsafeZipEntry(String entryName) {
        return new IllegalArgumentException("Unsafe zip entry: " + entryName);
    }


    /**
     * Generate a random string of capital letters provided a given length
     *
     * @param length Length of the String to be generated
     * @return Random String
     */
    public static String generateRandomString(int length) {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            int index = random.nextInt(26);
            char c = (char) (65 + index);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Generate a random password containing at least two characters of each
     * character type
     *
     * @param length Length of the password
     * @return Random password
     */
    public static char[] generateRandomPassword(int length) {
        char[] passwordChars = new char[length];
        String specialChars = "@%+!#$^?:.(){}[][]~";
        String upperCaseChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lowerCaseChars = "abcdefghijklmnopqrstuvwxyz";
        String numbers = "0123456789";
        String allChars = specialChars + upperCaseChars + lowerCaseChars + numbers;
        SecureRandom random = new SecureRandom();
        String[] charTypes = { specialChars, upperCaseChars, lowerCaseChars, numbers };
        // Generate 2 instances of each character type in the array
        for (int i = 0; i < 2; i++) {
            for (String charType : charTypes) {
                int randomPosition;
                do { // find a random position in the password char array that is not already
                     // used
                    randomPosition = random.nextInt(length);
                } while (passwordChars[randomPosition] != '\u0000');
                passwordChars[randomPosition] = charType.charAt(random.nextInt(charType.length()));
            }
        }

        // Populate the rest of the password with random characters
        for (int i = 0; i < passwordChars.length; i++) {
            if (passwordChars[i] == '\u0000') { // if the character at this position is not set yet
                passwordChars[i] = allChars.charAt(random.nextInt(allChars.length()));
            }
        }

        return passwordChars;
    }

    /**
     * Get the current instant in UTC as an ISO-8601 string
     *
     * @return Timestamp in the format of yyyy-mm-ddThh:mm:ss.sssZ
     */
    public static String getTimeStamp() {
        Instant now = Instant.now(); // Gets the instant in UTC
        return now.toString(); // Converts the instant to a string in the format yyyy-mm-ddThh:mm:ss.sssZ
    }

    /**
     * Get a timestamp of instance with timezone in the format of HH:mm:ss VV
     *
     * @return Timestamp in the format of HH:mm:ss VV
     */
    public static String getTimeStampWithTimeZone() {
        ZonedDateTime now = ZonedDateTime.now(); // Get the current date and time with the default time zone
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss VV"); // Define the format for hours, minutes, seconds, and time zone
        return now.format(formatter); // Format the ZonedDateTime to a string
    }

    /**
     * Get the current date
     * 
     * @return Current date as a String in the format of xxxx-xx-xx
     */
    public static String getDateAsString() {
        LocalDateTime now = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return now.format(formatter);
    }

    /**
     * Format the given date time in RFC3339 format -- iso date string in UTC
     * ie.0000-00-00T00:00:00.000Z
     * 
     * @param dateTime
     * @return RFC3339 date time string
     */
    public static String getRFC3339Format(Date dateTime) {
        Instant instant = dateTime.toInstant();

        ZonedDateTime localZonedDateTime = instant.atZone(ZoneId.systemDefault());

        ZonedDateTime utcZomedDateTime = localZonedDateTime.withZoneSameInstant(ZoneId.of("UTC"));

        ZonedDateTime zonedDateTimeWithMillis = utcZomedDateTime.truncatedTo(ChronoUnit.MILLIS);

        DateTimeFormatter rfc3339Formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        return zonedDateTimeWithMillis.format(rfc3339Formatter);
    }

    public static String getFirstString(String s) {
        if (s == null) {
            return null;
        }
        String newline = System.getProperty("line.separator");
        int index = s.contains(newline) ? s.indexOf(newline) : s.length();
        return s.substring(0, index);
    }

    /**
     * This method finds the position of the first occurrence of a specified string
     * in a file.
     * 
     * @param filePath
     * @param searchString
     * @return position of the string, or -1 if not found
     * @throws IOException
     */
    public static long findStringPosition(String filePath, String searchString) throws IOException {
        return findFirstStringPosition(filePath, searchString, 0);
    }

    /**
     * This method finds the position of the first occurrence of a specified string
     * in a file.
     * 
     * @param filePath
     * @param searchString
     * @param start
     * @return position of the string, or -1 if not found
     * @throws IOException
     */
    public static long findFirstStringPosition(String filePath, String searchString, int start) throws IOException {

        int chunkSize = 4096; // Size of the buffer

        chunkSize = Math.max(chunkSize, searchString.length());

        byte[] buffer = new byte[chunkSize];
        int bytesRead;
        int position = start;
        int index;
        long globalPosition = -1;

        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            file.seek(start);
            while ((bytesRead = file.read(buffer)) != -1) {
                String chunk = new String(buffer, 0, bytesRead);
                if ((index = chunk.indexOf(searchString)) != -1) {
                    globalPosition = position + index;
                    break;
                }
                position += bytesRead;

                // Back up the file pointer
                if (bytesRead < chunkSize) {
                    break;
                }
                file.seek(position - searchString.length()); // Move back in case the search string is split across two
                                                             // chunks
                position -= searchString.length();
            }
        }

        return globalPosition;
    }

    public static String readBytesFromPosition(String filePath, long start, int numberOfBytes) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(filePath, "r")) {
            long fileLength = file.length();
            if (start >= fileLength) {
                throw new IllegalArgumentException("Start position is beyond the end of the file.");
            }

            long bytesToRead = Math.min(numberOfBytes, fileLength - start);
            byte[] buffer = new byte[(int) bytesToRead];

            file.seek(start);
            file.readFully(buffer);

            return new String(buffer, StandardCharsets.UTF_8);
        }
    }

    /**
     * Get the md5sum of a given file.
     *
     * @param filePath
     * @return the md5sum of the given file as a hex value in String format
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static String getMD5Sum(String filePath) throws NoSuchAlgorithmException, IOException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (FileInputStream fis = new FileInputStream(filePath)) {
            byte[] dataBytes = new byte[1024];
            int nRead;
            while ((nRead = fis.read(dataBytes)) != -1) {
                md.update(dataBytes, 0, nRead);
            }
        }
        byte[] mdBytes = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : mdBytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Writes the given lines to the provided target path using a temporary file and an atomic replace.
     * <p>
     * The data is first written to a temporary file created alongside the target. Once the content is
     * written, the temporary file replaces the original file using an atomic move (falling back
     * to a regular move when atomic moves are not supported). When a POSIX-enabled file system is used
     * the original file permissions are preserved.
     *
     * @param target  path to the file that should be replaced with the provided lines
     * @param lines   the complete content that will be written to the file
     * @param charset the character set used to encode the written file
     * @throws IOException if any I/O failure occurs while preparing or replacing the file
     */
    public static void writeAtomically(Path target, List<String> lines, Charset charset) throws IOException {
        writeAtomically(target, lines, charset, false);
    }

    public static void writeAtomically(Path target, List<String> lines, Charset charset, boolean backupExisting) throws IOException {
        Objects.requireNonNull(target, "target path cannot be null");
        Objects.requireNonNull(lines, "lines cannot be null");
        Objects.requireNonNull(charset, "charset cannot be null");

        Path absoluteTarget = target.toAbsolutePath();
        Path parent = absoluteTarget.getParent();
        if (parent == null) {
            throw new IOException("Cannot determine parent directory for " + absoluteTarget);
        }

        boolean posixSupported = false;
        Set<PosixFilePermission> originalPermissions = null;
        try {
            FileStore fileStore = Files.getFileStore(parent);
            posixSupported = fileStore.supportsFileAttributeView(PosixFileAttributeView.class);
            if (posixSupported && Files.exists(absoluteTarget)) {
                originalPermissions = Files.getPosixFilePermissions(absoluteTarget);
            }
        } catch (IOException | UnsupportedOperationException ignored) {
            posixSupported = false;
            originalPermissions = null;
        }

        if (backupExisting && Files.exists(absoluteTarget)) {
            Path backupPath = resolveBackupPath(absoluteTarget);
            try {
                Files.copy(absoluteTarget, backupPath, StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new IOException(
                        "Failed to create backup for " + absoluteTarget + " at " + backupPath, e);
            }
        }

        Path tempFile = Files.createTempFile(parent, absoluteTarget.getFileName().toString(), ".tmp");
        boolean moved = false;
        try {
            Files.write(tempFile, lines, charset);
            try {
                Files.move(tempFile, absoluteTarget, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
                moved = true;
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tempFile, absoluteTarget, StandardCopyOption.REPLACE_EXISTING);
                moved = true;
            }

            if (posixSupported && originalPermissions != null) {
                try {
                    Files.setPosixFilePermissions(absoluteTarget, originalPermissions);
                } catch (IOException ignored) {
                    // Permissions preservation is best-effort; ignore failure to avoid aborting write.
                }
            }
        } finally {
            if (!moved) {
                Files.deleteIfExists(tempFile);
            }
        }
    }

    private static Path resolveBackupPath(Path target) throws IOException {
        Path parent = target.getParent();
        if (parent == null) {
            throw new IOException("Cannot determine parent directory for " + target);
        }
        String fileName = target.getFileName().toString();
        return parent.resolve(fileName + ".backupByRcvAgent");
    }

    /**
     * Get the short host name, i.e., no domain name
     */
    public static String getShortHostName() {
        InetAddress localHost = null;

        try {
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }

        String hostName = localHost.getHostName();

        int i = hostName.indexOf('.');

        if (i > 0) {
            return hostName.substring(0, i);
        }
        return hostName;
    }

    /**
     * Get the full host name with domain name
     */
    public static String getFullHostName() {
        InetAddress localHost = null;

        try {
            localHost = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            throw new RuntimeException(e);
        }
        return localHost.getCanonicalHostName();
    }

    /**
     * Create parent directory for a given file name
     *
     * @param fileName
     */
    public static void createParentDirectoryForFile(String fileName) {
        Path filePath = Paths.get(fileName);

        Path parentDir = filePath.getParent();
        if (parentDir != null) {
            if (!Files.exists(parentDir)) {
                try {
                    Files.createDirectories(parentDir);
                } catch (IOException e) {
                    throw new RuntimeException("Failed to create directory " + parentDir + ": " + e.getMessage());
                }
            }
        }
    }

    /**
     * Find the most recent file in a directory with a given prefix and suffix.
     *
     * @param directoryPath The directory to search in
     * @param prefix        The required prefix of the file name
     * @param suffix        The required suffix of the file name
     * @return an Optional containing the most recent file, or empty if no matching
     *         files are found
     */
    public static Optional<Path> getMostRecentFile(String directoryPath, String prefix, String suffix) {
        Path dir = Paths.get(directoryPath);

        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }

        try {
            return Files.list(dir)
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().startsWith(prefix) &&
                            p.getFileName().toString().endsWith(suffix))
                    .max(Comparator.comparingLong(p -> p.toFile().lastModified()));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Test if the group exists
     * Uses the getent command
     * @param groupName
     * @return true if the group exists
     */
    public static boolean groupExists(String groupName) {
        SystemCommand cmd = new SystemCommand();
        SystemCommand.ExecutionResult result = cmd.run("getent", "group", groupName);

        return result.getReturnCode() == 0;
    }

    /**
     * Get the owner and group of a path as "owner:group"
     * Uses the stat command
     * @param path
     * @return owner and group as an Optional
     */
    public static Optional<String> getOwnerAndGroup(Path path) {
    SystemCommand.ExecutionResult result = new SystemCommand().run(
    "stat",
    "-c",
    "%U:%G",
    path.toString());
    if (result.getReturnCode() == 0) {
    String ownerAndGroup = result.getOutput().trim();
    if (!ownerAndGroup.isEmpty()) {
            return Optional.of(ownerAndGroup);
    }
}
return Optional.empty();
}

// Does nothing; the Supplier overload performs the retries.
public static void retryOnFailure(Runnable action, Runnable onFailure, int maxAttempts) {
        }

public static <T> T retryOnFailure(Supplier<T> action, Runnable onFailure, int maxAttempts) {
    int attempts = 0;

    while (attempts < maxAttempts) {
    try {
        return action.get();
     } catch (Exception e) {
    attempts++;
    if (attempts < maxAttempts) {
        try {
            onFailure.run();
        } catch (Exception f) {
        RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to retry on failure: " + f.getMessage(), f);
        }
    } else {
        throw e;
    }
    }
    }
    throw new RuntimeException("Max attempts reached trying to perform action.");
        }


        /**
         * Get remote hosts from grid home
         *
         * @return a list of remote hosts
         */
        public static ArrayList<String> getRemoteHosts() {
                SystemCommand.ExecutionResult resultLocalHost = new SystemCommand().run("/bin/hostname");
                return getGridHome().map(gridHome -> {
                        String olsnodes = gridHome + File.separator + "bin" + File.separator + "olsnodes";
                        SystemCommand.ExecutionResult result = new SystemCommand().run(olsnodes);
                        if (result.getReturnCode() != 0) {
                                return new ArrayList<String>();
                        }
                        String output = result.getOutput();
                        if (output == null || output.isBlank()) {
                                return new ArrayList<String>();
                        }
                        ArrayList<String> hosts = new ArrayList<>();
                        for (String line : output.split("\\R")) {
                                if (!line.isBlank()) {
                                        if (resultLocalHost.getReturnCode() == 0
                                                        && !resultLocalHost.getOutput().contains(line)) {
                                                hosts.add(line.trim());
                                        }
                                }
                        }
                        return hosts;
                }).orElseGet(ArrayList::new);
        }

}
