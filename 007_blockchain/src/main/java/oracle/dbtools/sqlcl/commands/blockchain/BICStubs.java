/*
 * Static helpers for the blockchain and immutable table commands: they turn parsed command options
 * into positional JDBC binds, resolve a row position from key columns, move data between files,
 * BLOBs, RAW values and hex text, and sign data either with the openssl tool or with a private key
 * from an Oracle wallet. collectOptionValue builds the input bind map and fills two static maps
 * with flag values and output destinations. bind sets a list of such values on a
 * CallableStatement. populateBindVariableStringValue writes results back using what
 * collectOptionValue recorded, so that method must run first for the same command. Failures are
 * reported as BICException, mostly with texts from the Messages bundle.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.jdbc.OracleCallableStatement;
import oracle.security.pki.OracleWallet;
import oracle.sql.RAW;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Holds no instance state; every member is static, and the two maps below act as per-command
 * scratch state that persists between calls until the next collectOptionValue clears it.
 */
public class BICStubs {
    /**
     * Values of flag options, keyed by option id and stored as the strings "true" or "false";
     * these never enter the bind map returned by collectOptionValue.
     */
    protected static Map<Id, String> booleanBinds = new LinkedHashMap<>();
    /**
     * For output options, keyed by option id: the upper-cased session variable name for output
     * binds, or a path or variable text for output files; entries follow the order of the OutBinds
     * set, then the OutFiles set.
     */
    protected static LinkedHashMap<Id, String> outputBindsAndFiles = new LinkedHashMap<>();
    protected static Boolean isSelectorPresent = false;

    /**
     * Loads the query definitions in the XML resource at path through the class loader of
     * CertificateProcessor, then returns the SQL text stored under id for this connection, or null
     * when no query is found.
     */
    protected static String getQuery(String id, Connection conn, String path) {
        QueryXMLSupport xml = QueryXMLSupport.getQueryXMLSupport(new MetaResource(
                CertificateProcessor.class.getClassLoader(), path));
        Query q = xml.getQuery(id, conn);
        return q == null ? null : q.getSql();
    }

    /**
     * Builds the input bind map in the order of InVar, filling binds in place and also returning
     * it, and records flag values and output destinations in the static maps, which it clears
     * first. An InVar id that is not an option of the parsed command is bound as the empty string,
     * which bind later turns into a SQL NULL. An option value such as :MYVAR is replaced by that
     * session variable's current value, looked up by the upper-cased name without the colon.
     */
    protected static LinkedHashMap<Id, Object> collectOptionValue(BICModel model, ParsedCommand parsedCommand, LinkedHashMap<Id, Object> binds,
                                                                  LinkedHashSet<Id> InVar, HashSet<Id> OutBinds, HashSet<Id> OutFiles) throws BICException {
        List<Option<?>> options = parsedCommand.getType().getOptions();
        booleanBinds.clear();
        outputBindsAndFiles.clear();
        ArrayList<Id> optionIds = new ArrayList<>();
        // Option ids line up index for index with options, so indexOf on this list picks the
        // matching Option for the flag check and for error messages.
        for (Option opt : options) optionIds.add(opt.getId());
        for (Id curInVarIteratorVal : InVar) {
            if (optionIds.contains(curInVarIteratorVal)) {
                // Flags go only to booleanBinds, as "true" or "false", and add nothing to binds.
                if (options.get(optionIds.indexOf(curInVarIteratorVal)).isFlag()) {
                    Boolean val = (Boolean) parsedCommand.getOptionValue(curInVarIteratorVal);
                    booleanBinds.put(curInVarIteratorVal, Boolean.toString(val));
                } else if (parsedCommand.getOptionValue(curInVarIteratorVal) != null &&
                        parsedCommand.getOptionValue(curInVarIteratorVal).toString().startsWith(":")) {
                    try {
                        // A missing variable makes get return null, so calling getValue raises the
                        // NullPointerException caught below and reported as an invalid bind
                        // variable; a variable that exists but holds null is reported as empty
                        // instead.
                        Object optVal = model.getContext().getVarMap().get(parsedCommand.getOptionValue(curInVarIteratorVal).toString().substring(1).toUpperCase()).getValue();
                        if (optVal == null) {
                            throw new BICException(String.format(Messages.getString("BICEXP.EMPTY_BIND_VARIABLE"),
                                    parsedCommand.getOptionValue(curInVarIteratorVal).toString(),
                                    options.get(optionIds.indexOf(curInVarIteratorVal)).getName()));
                        } else {
                            // The two table-name options are split into schema and table entries
                            // by normalizeTableName instead of being bound whole; the comparison
                            // is by reference on the Id objects.
                            if (curInVarIteratorVal != BICOptions.tableName_immutable_req.getId() && curInVarIteratorVal != BICOptions.tableName_blockchain_req.getId()) {
                                binds.put(curInVarIteratorVal, optVal);
                            } else {
                                binds = normalizeTableName(binds, model, (String) optVal, curInVarIteratorVal);
                            }
                        }
                    } catch (NullPointerException e) {
                        throw new BICException(String.format(Messages.getString("BICEXP.INVALID_BIND_VARIABLE"),
                                parsedCommand.getOptionValue(curInVarIteratorVal).toString(),
                                options.get(optionIds.indexOf(curInVarIteratorVal)).getName()));
                    }
                } else {
                    if (curInVarIteratorVal != BICOptions.tableName_immutable_req.getId() && curInVarIteratorVal != BICOptions.tableName_blockchain_req.getId()) {
                        binds.put(curInVarIteratorVal, parsedCommand.getOptionValue(curInVarIteratorVal));
                    } else {
                        binds = normalizeTableName(binds, model, (String) parsedCommand.getOptionValue(curInVarIteratorVal), curInVarIteratorVal);
                    }
                }
            } else binds.put(curInVarIteratorVal, "");
        }
        // Output bind options must name an existing variable with a leading colon; a plain value
        // or an unknown name is rejected, and an option left null is skipped.
        if (OutBinds != null) {
            for (Id curOutBindsIteratorVal : OutBinds) {
                if (optionIds.contains(curOutBindsIteratorVal)) {
                    String value = (String) parsedCommand.getOptionValue(curOutBindsIteratorVal);
                    if (value != null && value.startsWith(":")) {
                        if (model.getContext().getVarMap().containsKey(value.substring(1).toUpperCase())) {
                            // Only the upper-cased variable name is kept, so
                            // populateBindVariableStringValue can later store the result into that
                            // variable.
                            outputBindsAndFiles.put(curOutBindsIteratorVal, value.substring(1).toUpperCase());
                        } else {
                            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_BIND_VARIABLE"),
                                    value,
                                    options.get(optionIds.indexOf(curOutBindsIteratorVal)).getName()));
                        }
                    } else if (value != null && !value.startsWith(":")) {
                        throw new BICException(String.format(Messages.getString("BICEXP.INVALID_BIND_VARIABLE"),
                                value,
                                options.get(optionIds.indexOf(curOutBindsIteratorVal)).getName()));
                    }
                }
            }
        }
        // Output file options accept either a plain path, kept as given, or :NAME of an existing
        // variable, in which case the text of that variable map entry is stored; unknown names are
        // rejected and null values skipped.
        if (OutFiles != null) {
            for (Id curOutFilesIteratorVal : OutFiles) {
                if (optionIds.contains(curOutFilesIteratorVal)) {
                    String value = (String) parsedCommand.getOptionValue(curOutFilesIteratorVal);
                    if (value != null && value.startsWith(":")) {
                        if (model.getContext().getVarMap().containsKey(value.substring(1).toUpperCase())) {
                            outputBindsAndFiles.put(curOutFilesIteratorVal,
                                    String.valueOf(model.getContext().getVarMap().get(value.substring(1).toUpperCase())));
                        } else {
                            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_BIND_VARIABLE"),
                                    value,
                                    options.get(optionIds.indexOf(curOutFilesIteratorVal)).getName()));
                        }
                    } else if (value != null && !value.startsWith(":")) {
                        outputBindsAndFiles.put(curOutFilesIteratorVal, value);
                    }
                }
            }
        }
        return binds;
    }

    /**
     * Sets each list element as the parameter at its 1-based position, choosing the setter from
     * the element's runtime type, and returns the same statement. NULL_OBJECT and the empty string
     * both become a VARCHAR NULL; a null element, or a type not listed, goes to setObject. A null
     * list leaves the statement untouched. For example ["A", 5, ""] sets parameter 1 with
     * setString, 2 with setInt and 3 to NULL. Any SQLException is rethrown as a BICException
     * carrying only its message.
     */
    protected static CallableStatement bind(CallableStatement statement, List<Object> binds)
            throws BICException {
        int bindIdx = 1;
        try {
            if (binds != null) {
                for (Object bind : binds) {
                    if (bind == BICOptions.NULL_OBJECT || (bind instanceof String && bind.equals(""))) {
                        statement.setNull(bindIdx, Types.VARCHAR);
                    } else {
                        // Only the first matching type applies; Timestamp values are rebuilt from
                        // their string form with Timestamp.valueOf before binding.
                        if (bind instanceof String) statement.setString(bindIdx, (String) bind);
                        else if (bind instanceof BigDecimal) statement.setBigDecimal(bindIdx, (BigDecimal) bind);
                        else if (bind instanceof Date) statement.setDate(bindIdx, (Date) bind);
                        else if (bind instanceof Integer) statement.setInt(bindIdx, (Integer) bind);
                        else if (bind instanceof Array) statement.setArray(bindIdx, (Array) bind);
                        else if (bind instanceof Blob) statement.setBlob(bindIdx, (Blob) bind);
                        else if (bind instanceof Boolean) statement.setBoolean(bindIdx, (Boolean) bind);
                        else if (bind instanceof Byte) statement.setByte(bindIdx, (Byte) bind);
                        else if (bind instanceof byte[]) statement.setBytes(bindIdx, (byte[]) bind);
                        else if (bind instanceof Clob) statement.setClob(bindIdx, (Clob) bind);
                        else if (bind instanceof Double) statement.setDouble(bindIdx, (Double) bind);
                        else if (bind instanceof Float) statement.setFloat(bindIdx, (Float) bind);
                        else if (bind instanceof Long) statement.setLong(bindIdx, (Long) bind);
                        else if (bind instanceof NClob) statement.setNClob(bindIdx, (NClob) bind);
                        else if (bind instanceof Ref) statement.setRef(bindIdx, (Ref) bind);
                        else if (bind instanceof RowId) statement.setRowId(bindIdx, (RowId) bind);
                        else if (bind instanceof Short) statement.setShort(bindIdx, (Short) bind);
                        else if (bind instanceof SQLXML) statement.setSQLXML(bindIdx, (SQLXML) bind);
                        else if (bind instanceof Time) statement.setTime(bindIdx, (Time) bind);
                        else if (bind instanceof Timestamp)
                            statement.setTimestamp(bindIdx, Timestamp.valueOf(bind.toString()));
                        else if (bind instanceof URL) statement.setURL(bindIdx, (URL) bind);
                        else statement.setObject(bindIdx, bind);
                    }
                    bindIdx++;
                }
            }
            return statement;
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
    }


    /**
     * Reads the whole file into memory and decodes it with the platform default charset; any read
     * failure, including a missing file, is reported as an invalid path for the named option.
     */
    protected static String parseStringFromFile(String fileName, String optionName) throws BICException {
        String result;
        try {
            result = new String(Files.readAllBytes(Paths.get(fileName)));
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), fileName, optionName));
        }
        return result;
    }

    /**
     * Streams the BLOB to the file in 8192-byte chunks, creating or truncating it; file errors
     * name the path and option, while BLOB access errors keep the driver's message.
     */
    protected static void writeBlobToFile(Blob blob, String outputFile, String optionName) throws BICException {
        try (OutputStream out = new FileOutputStream(outputFile)) {
            InputStream is = blob.getBinaryStream();
            byte[] buf = new byte[8192];
            int nRead;
            while ((nRead = is.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, nRead);
            }
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), outputFile, optionName));
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
    }

    /**
     * Reads the whole BLOB into an array sized from blob.length(), copying each chunk at the
     * running offset; a null BLOB yields null, and any failure becomes a BICException with the
     * original message.
     */
    protected static byte[] convertBlobToByteArray(Blob blob) throws BICException {
        // convert blob to byte array
        byte[] bytes = null;
        try {
            if (blob == null) {
                return null;
            }
            InputStream is = blob.getBinaryStream();
            int blobLength = (int) blob.length();
            bytes = new byte[blobLength];
            //read the bytes in chunks
            int chunkSize = 8192;
            int offset = 0;
            int bytesRead;
            byte[] chunk = new byte[chunkSize];
            // read returns -1 at end of stream and may fill only part of chunk, so bytesRead
            // decides both the copy length and the next offset.
            while ((bytesRead = is.read(chunk)) != -1) {
                System.arraycopy(chunk, 0, bytes, offset, bytesRead);
                offset += bytesRead;

            }
            is.close();
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return bytes;

    }

    /**
     * Same copy loop as writeBlobToFile, but a file error reports a fixed message that the
     * signature bytes were not saved, without naming the path.
     */
    protected static void writeSignatureBytesToFile(Blob blob, String outputFile) throws BICException {
        try (OutputStream out = new FileOutputStream(outputFile)) {
            InputStream is = blob.getBinaryStream();
            byte[] buf = new byte[8192];
            int nRead;
            while ((nRead = is.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, nRead);
            }
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.SIGNATURE_BYTES_NOT_SAVED")));
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
    }

    /**
     * Reads the file fully into memory, then creates a BLOB on the model's connection and writes
     * the bytes starting at position 1, the first position in JDBC BLOB numbering. An empty file
     * gives a BLOB written with zero bytes. A missing or unreadable file is reported as an invalid
     * path for optionName, and driver errors keep their own message.
     */
    protected static Blob parseBlobFromBFile(BICModel model, String fileName, String optionName) throws BICException {
        Blob blob;
        File file = new File(fileName);
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] fileData = new byte[8192];
            blob = model.getConnection().createBlob();
            int nRead;
            while ((nRead = fis.read(fileData)) != -1) {
                outputStream.write(fileData, 0, nRead);
            }
            blob.setBytes(1L, outputStream.toByteArray());
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), fileName, optionName));
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return blob;
    }

    /**
     * Reads the file's bytes into an oracle.sql.RAW; only a file that cannot be opened is reported
     * as an invalid path, other read errors keep their own message.
     */
    protected static RAW binaryFileToRaw(String fileName, String optionName) throws BICException {
        int bufferSize = 8192;
        File file = new File(fileName);
        RAW rawValue;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            rawValue = new RAW(os.toByteArray());
        } catch (FileNotFoundException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), fileName, optionName));
        } catch (IOException e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return rawValue;
    }

    /**
     * Same as binaryFileToRaw, but a file that cannot be opened gives a fixed
     * signature-file-not-found message instead of naming the path.
     */
    protected static RAW signatureFileToRaw(String fileName) throws BICException {
        int bufferSize = 8192;
        File file = new File(fileName);
        RAW rawValue;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[bufferSize];
            int bytesRead;
            while ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            rawValue = new RAW(os.toByteArray());
        } catch (FileNotFoundException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.SIGNATURE_FILE_NOT_FOUND")));
        } catch (IOException e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return rawValue;
    }

    /**
     * Strips all whitespace, then parses each pair of hex digits into one byte, so "0A ff" becomes
     * the two bytes 0x0A and 0xFF. An odd number of digits makes the last substring call fail, and
     * a non-hex pair fails parseInt; both surface as a BICException.
     */
    protected static RAW hexToRaw(String input) throws BICException {
        input = input.replaceAll("\\s+", "");
        byte[] rawData = new byte[input.length() / 2];
        try {
            for (int i = 0; i < input.length(); i += 2) {
                String hexByte = input.substring(i, i + 2);
                // parseInt gives 0 to 255 for two hex digits, and the byte cast maps 255 to -1
                // while keeping the bit pattern.
                byte value = (byte) Integer.parseInt(hexByte, 16);
                rawData[i / 2] = value;
            }
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return new RAW(rawData);
    }


    /**
     * Two upper-case hex digits per byte; Formatter treats a negative byte as unsigned, so {10,
     * -1} becomes "0AFF". An empty array gives the empty string.
     */
    protected static String byteArrayToHex(byte[] input) {
        StringBuilder sb = new StringBuilder();
        for (byte b : input) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }


    /**
     * Inverse of byteArrayToHex without any checks: "1f" gives (1 << 4) + 15 = 31. Character.digit
     * returns -1 for a non-hex character, and an odd length throws StringIndexOutOfBoundsException
     * on the last pair.
     */
    protected static byte[] hexToByteArray(String input) {
        int len = input.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4)
                    + Character.digit(input.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Same result as parseBlobFromBFile, except that the BLOB is created only after the file has
     * been read, so a missing file never touches the connection.
     */
    protected static Blob parseBlobFromFile(BICModel model, String inputFile, String optionName) throws BICException {
        File file = new File(inputFile);
        Blob res;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buffer, 0, buffer.length)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
            res = model.getConnection().createBlob();
            res.setBytes(1L, os.toByteArray());
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), inputFile,
                    optionName));
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return res;
    }


    /**
     * Writes the text with the platform default charset, replacing any existing file.
     */
    protected static void writeStringToFile(String data, String outputFile, String optionName) throws BICException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            writer.write(data);
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), outputFile, optionName));
        }
    }

    /**
     * Writes the RAW's bytes to the file, replacing any existing content; only I/O failures are
     * converted into BICException.
     */
    protected static void writeRAWToFile(RAW data, String outputFile, String optionName) throws BICException, SQLException {
        try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
            byte[] rawDataBytes = data.getBytes();
            bufferedOutputStream.write(rawDataBytes);
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_FILE_PATH"), outputFile, optionName));
        }
    }

    /**
     * Splits a table name at its first period outside double quotes and stores the parts under the
     * schema id and under whichever table-name id the caller passed, mutating and returning binds.
     * Without a period the schema is the connection's current schema wrapped in double quotes. The
     * parts keep the user's quoting and case: hr."Emp" gives schema hr and table "Emp", while EMP
     * gives the quoted current schema and EMP.
     */
    protected static LinkedHashMap<Id, Object> normalizeTableName(LinkedHashMap<Id, Object> binds, BICModel model,
                                                                  String tableName, Id curInVarIteratorVal) throws BICException {
        int dotIndex = findUnquotedPeriod(tableName);
        if (dotIndex == -1) {
            try {
                binds.put(BICOptions.schema.getId(), "\"" + model.getConnection().getSchema() + "\"");
            } catch (SQLException e) {
                throw new BICException(String.format(e.getMessage()));
            }
            if (curInVarIteratorVal == BICOptions.tableName_immutable_req.getId())
                binds.put(BICOptions.tableName_immutable_req.getId(), tableName);
            else binds.put(BICOptions.tableName_blockchain_req.getId(), tableName);
        } else {
            binds.put(BICOptions.schema.getId(), tableName.substring(0, dotIndex));
            if (curInVarIteratorVal == BICOptions.tableName_immutable_req.getId())
                binds.put(BICOptions.tableName_immutable_req.getId(),
                        tableName.substring(dotIndex + 1));
            else
                binds.put(BICOptions.tableName_blockchain_req.getId(),
                        tableName.substring(dotIndex + 1));
        }
        return binds;
    }

    /**
     * Returns the index of the first period not enclosed in double quotes, or -1. Each quote
     * toggles the state, so in "a.b".c the inner period is skipped and 5 is returned; SCOTT.T1
     * also returns 5.
     */
    public static int findUnquotedPeriod(String input) {
        boolean insideQuote = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '"') {
                insideQuote = !insideQuote;
            } else if (c == '.' && !insideQuote) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts a STRUCT into a JSON object keyed by attribute names from the type metadata, in
     * attribute order. Nested STRUCTs become nested objects through recursion, byte arrays become
     * the string form of a RAW, null becomes JSON null and anything else its toString text, so
     * numbers and dates arrive as JSON strings.
     */
    protected static JsonObject convertOracleSQLStructToJson(STRUCT struct) throws SQLException {
        StructDescriptor structDescriptor = struct.getDescriptor();
        int attributeCount = structDescriptor.getMetaData().getColumnCount();
        Object[] attributeValues = struct.getAttributes();

        JsonObjectBuilder jsonObjectBuilder = Json.createObjectBuilder();

        for (int i = 1; i <= attributeCount; i++) {
            // Metadata columns are numbered from 1 while the attribute array starts at 0.
            Object attributeValue = attributeValues[i - 1];
            if (attributeValue instanceof STRUCT) {
                // Recursively handle nested STRUCT
                jsonObjectBuilder.add(structDescriptor.getMetaData().getColumnName(i),
                        convertOracleSQLStructToJson((STRUCT) attributeValue));
            } else if (attributeValue instanceof byte[]) {
                // Handle raw bytes as their string form
                byte[] byteArray = (byte[]) attributeValue;
                RAW rawValue = new RAW(byteArray);
                jsonObjectBuilder.add(structDescriptor.getMetaData().getColumnName(i), rawValue.stringValue());
            } else {
                // Handle other attribute types (e.g., String, Date, etc.)
                if (attributeValue != null)
                    jsonObjectBuilder.add(structDescriptor.getMetaData().getColumnName(i), attributeValue.toString());
                else
                    jsonObjectBuilder.addNull(structDescriptor.getMetaData().getColumnName(i));
            }
        }

        return jsonObjectBuilder.build();
    }

    /**
     * Appends an underscore and the current local time to the millisecond, formatted as
     * yyyyMMddHHmmssSSS, so row_sig becomes row_sig_ followed by 17 digits.
     */
    protected static String generateUniqueName(String baseName) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String timestamp = sdf.format(new java.util.Date());

        return baseName + "_" + timestamp;
    }

    /**
     * Decides whether a row is identified by position (instance, chain and sequence ids) or by key
     * columns, and removes the unused group's entries from binds. validatePosition returns 3
     * errors exactly when no position part is given, and validateKc returns 2 exactly when no key
     * column is given, so the list sizes classify each group as absent, complete or partial. Only
     * position absent with valid key columns, or a full position with no key columns, passes;
     * every other combination throws.
     */
    protected static LinkedHashMap<Id, Object> positionOrKeyCol(LinkedHashMap<Id, Object> binds,
                                                                ParsedCommand parsedCommand,
                                                                int dbMajorVersion) throws BICException {
        ArrayList<String> errorsPos = validatePosition(parsedCommand);
        ArrayList<String> errorsKc = validateKc(parsedCommand);
        if (errorsPos.size() == 3 && errorsKc.size() == 0) {
            // Below major version 23 the position entries stay in binds even when key columns are
            // used.
            if (dbMajorVersion >= 23) {
                binds.remove(BICOptions.instance_id.getId());
                binds.remove(BICOptions.chain_id.getId());
                binds.remove(BICOptions.sequence_id.getId());
            }
        } else if (errorsPos.size() == 0 && errorsKc.size() == 2) {
            // A full position makes the six key-column entries unnecessary; for example instance
            // 1, chain 3, sequence 7 with no key columns keeps those three and drops keycol1 to
            // keycol3.
            binds.remove(BICOptions.keycol1_name.getId());
            binds.remove(BICOptions.keycol1_value.getId());
            binds.remove(BICOptions.keycol2_name.getId());
            binds.remove(BICOptions.keycol2_value.getId());
            binds.remove(BICOptions.keycol3_name.getId());
            binds.remove(BICOptions.keycol3_value.getId());
        } else if ((errorsPos.size() == 3 && errorsKc.size() == 2) || (errorsPos.size() == 0 && errorsKc.size() == 0)) {
            // Both groups missing, or both fully given, is ambiguous and gets one message naming
            // the options of each group.
            throw new BICException(String.format(Messages.getString("BICEXP.MISSING_BOTH_POSITION_KEYCOL")
                    , BICOptions.instance_id.getName()
                    , BICOptions.chain_id.getName()
                    , BICOptions.sequence_id.getName()
                    , BICOptions.keycol1_name.getName()
                    , BICOptions.keycol1_value.getName()));
        } else if (errorsPos.size() == 3 && errorsKc.size() != 2) {
            // Position is absent but the key columns are malformed, so the key-column messages are
            // reported together.
            throw new BICException(errorsKc.toArray(new String[0]));
        } else if (errorsPos.size() != 3 && errorsKc.size() == 2) {
            throw new BICException(errorsPos.toArray(new String[0]));
        } else if (errorsPos.size() != 3 && errorsKc.size() != 2) {
            throw new BICException(String.format(Messages.getString("BICEXP.MISSING_BOTH_POSITION_KEYCOL")
                    , BICOptions.instance_id.getName()
                    , BICOptions.chain_id.getName()
                    , BICOptions.sequence_id.getName()
                    , BICOptions.keycol1_name.getName()
                    , BICOptions.keycol1_value.getName()));
        }
        return binds;
    }

    /**
     * Checks that key columns are given as name and value pairs filled from the first slot onward,
     * returning the messages for the first rule broken. keycol1 parts are tested for null, while
     * keycol2 and keycol3 values are compared with the empty string, so those options must never
     * be null here. Missing keycol1 with any later part given collapses to a single format error
     * for slot 1; a gap at slot 2 with slot 3 used is a format error for slot 2.
     */
    private static ArrayList<String> validateKc(ParsedCommand parsedCommand) {
        ArrayList<String> errors = new ArrayList<>();
        if (parsedCommand.getOptionValue(BICOptions.keycol1_name.getId()) == null)
            errors.add(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.keycol1_name.getName()));
        if (parsedCommand.getOptionValue(BICOptions.keycol1_value.getId()) == null)
            errors.add(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.keycol1_value.getName()));
        // Here keycol1 is at least partly missing; with nothing in slots 2 and 3 the one or two
        // missing-parameter messages stand, and two of them mean no key column was given at all.
        if (errors.size() != 0) {
            if (!parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals("") ||
                    !parsedCommand.getOptionValue(BICOptions.keycol2_value.getId()).equals("") ||
                    !parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals("") ||
                    !parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()).equals("")) {
                errors.clear();
                errors.add(String.format(Messages.getString("BICEXP.INVALID_KEY_COLUMN_FORMAT"), "\' 1 \'"));
            }
        } else if ((parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals("") &&
                parsedCommand.getOptionValue(BICOptions.keycol2_value.getId()).equals(""))) {
            if (!parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals("") ||
                    !parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()).equals(""))
                errors.add(String.format(Messages.getString("BICEXP.INVALID_KEY_COLUMN_FORMAT"), "\' 2 \'"));
        } else if ((!parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals("") &&
                parsedCommand.getOptionValue(BICOptions.keycol2_value.getId()).equals("")) ||
                (parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals("") &&
                        !parsedCommand.getOptionValue(BICOptions.keycol2_value.getId()).equals(""))
        ) {
            // Slot 2 is half filled here: with slot 3 empty the pair is reported incomplete,
            // otherwise the layout itself is wrong.
            if (parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals("") &&
                    parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()).equals(""))
                errors.add(String.format(Messages.getString("BICEXP.MISSING_OPTIONAL_PARAMETER_PAIRS"),
                        BICOptions.keycol2_name.getName(), BICOptions.keycol2_value.getName()));
            else
                errors.add(String.format(Messages.getString("BICEXP.INVALID_KEY_COLUMN_FORMAT"), "\' 2 \'"));
        } else if ((!parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals("") &&
                parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()).equals("")) ||
                (parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals("") &&
                        !parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()).equals(""))
        ) {
            // Reached only when keycol1 and both parts of keycol2 are given, so only slot 3 can be
            // half filled.
            errors.add(String.format(Messages.getString("BICEXP.MISSING_OPTIONAL_PARAMETER_PAIRS"),
                    BICOptions.keycol3_name.getName(), BICOptions.keycol3_value.getName()));
        }

        return errors;
    }


    /**
     * Adds one missing-parameter message per absent position option, so the list holds 0 to 3
     * entries and 3 means none of instance, chain and sequence id was given.
     */
    private static ArrayList<String> validatePosition(ParsedCommand parsedCommand) {
        ArrayList<String> errors = new ArrayList<>();
        if (parsedCommand.getOptionValue(BICOptions.instance_id.getId()) == null)
            errors.add(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.instance_id.getName()));
        if (parsedCommand.getOptionValue(BICOptions.chain_id.getId()) == null)
            errors.add(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.chain_id.getName()));
        if (parsedCommand.getOptionValue(BICOptions.sequence_id.getId()) == null)
            errors.add(String.format(Messages.getString("BICEXP.MISSING_COMPULSORY_PARAMETER"), BICOptions.sequence_id.getName()));
        return errors;
    }

    /**
     * Finds the single blockchain-table row matching the key-column condition and stores its
     * instance id, chain id and sequence number as strings into binds under the position option
     * ids. The table and key-column names go into the SQL text itself, so each is passed through
     * checkIdentifier first; a rejected name raises SQLException, reported with the table and
     * condition. Zero rows or more than one row throw. When the query template is not found, binds
     * come back unchanged unless DBUtil recorded an error for the connection.
     */
    public static LinkedHashMap<Id, Object> findPosition(LinkedHashMap<Id, Object> binds, BICModel model, ParsedCommand parsedCommand) throws BICException {
        String query = getQuery("KEY_COLUMN_QUERY", model.getConnection(), "oracle/dbtools/sqlcl/commands/blockchain/blockchainQueriesP2.xml");
        String whereClause = whereClauseForKC(parsedCommand);
        try (Statement stmt = model.getConnection().createStatement()) {
            if (query != null) {
                checkIdentifier((String) parsedCommand.getOptionValue(BICOptions.tableName_blockchain_req.getId()));
                checkIdentifier((String) parsedCommand.getOptionValue(BICOptions.keycol1_name.getId()));
                if (!parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals(""))
                    checkIdentifier((String) parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()));
                if (!parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals(""))
                    checkIdentifier((String) parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()));
                // The template is filled by String.format with the table name first and the where
                // clause second; the key values inside it are already quoted by whereClauseForKC.
                // Closing the statement also closes this result set.
                ResultSet response = stmt.executeQuery(String.format(query, parsedCommand.getOptionValue(BICOptions.tableName_blockchain_req.getId()),
                        whereClause));
                if (response.next()) {
                    binds.put(BICOptions.instance_id.getId(), response.getString("ORABCTAB_INST_ID$"));
                    binds.put(BICOptions.chain_id.getId(), response.getString("ORABCTAB_CHAIN_ID$"));
                    binds.put(BICOptions.sequence_id.getId(), response.getString("ORABCTAB_SEQ_NUM$"));
                    // A second row means the key columns do not pick out one row, so no position
                    // is chosen.
                    if (response.next())
                        throw new BICException(String.format(Messages.getString("BICEXP.MULTIPLE_ROWS_FOUND"),
                                parsedCommand.getOptionValue(BICOptions.tableName_blockchain_req.getId()), whereClause));
                } else {
                    throw new BICException(String.format(Messages.getString("BICEXP.NO_DATA_FOUND_KC"),
                            parsedCommand.getOptionValue(BICOptions.tableName_blockchain_req.getId()), whereClause));
                }

            }
            // Picks up any error DBUtil recorded for this connection and reports it even though
            // the query itself returned normally.
            SQLException e = DBUtil.getInstance(model.getConnection()).getLastException();
            if (e != null)
                throw new BICException(String.format(e.getMessage()));
        } catch (SQLException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.FIND_POSITION_ERROR"),
                    parsedCommand.getOptionValue(BICOptions.tableName_blockchain_req.getId()),
                    whereClause,
                    e.getMessage()));
        }
        return binds;
    }

    /**
     * Builds an AND-joined equality condition from the key-column options, quoting each value as a
     * SQL string literal; slots 2 and 3 are added only when their name is not empty. For keycol1
     * ID with value O'Neil and keycol2 DEPT with value 10 the result is ID = 'O''Neil' AND DEPT =
     * '10'. Column names are copied verbatim, which is why findPosition checks them before running
     * the query.
     */
    public static String whereClauseForKC(ParsedCommand parsedCommand) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append((String) parsedCommand.getOptionValue(BICOptions.keycol1_name.getId())).append(" = '")
                .append(escapeLiteral((String) parsedCommand.getOptionValue(BICOptions.keycol1_value.getId()))).append("'");
        if (!parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()).equals(""))
            whereClause.append(" AND ").append((String) parsedCommand.getOptionValue(BICOptions.keycol2_name.getId()))
                    .append(" = '").append(escapeLiteral((String) parsedCommand.getOptionValue(BICOptions.keycol2_value.getId()))).append("'");
        if (!parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()).equals(""))
            whereClause.append(" AND ").append((String) parsedCommand.getOptionValue(BICOptions.keycol3_name.getId()))
                    .append(" = '").append(escapeLiteral((String) parsedCommand.getOptionValue(BICOptions.keycol3_value.getId()))).append("'");
        return whereClause.toString();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Accepts plain or double-quoted identifiers, optionally qualified with periods
    private static void checkIdentifier(String name) throws SQLException {
        // A part is either double quotes around one or more non-quote characters, or a letter
        // followed by letters, digits, _, $ or #; parts are joined by periods with optional
        // spaces. So hr . "My Table" passes, while 1EMP or null throw.
        String part = "(\"[^\"]+\"|[\\p{L}][\\p{L}\\p{N}_$#]*)";
        if (name == null || !name.trim().matches(part + "(\\s*\\.\\s*" + part + ")*"))
            throw new SQLException("Invalid identifier: " + name);
    }

    /**
     * Stores value into the session bind variable that collectOptionValue recorded for this output
     * option, so that method must have run for the same command first. If no variable was recorded
     * for the option, nothing happens. The Bind is fetched, its value replaced, and then put back
     * under the same upper-cased name.
     */
    public static void populateBindVariableStringValue(BICModel model, Option<Object> option, String value) throws BICException {
        if (outputBindsAndFiles.get(option.getId()) != null) {
            Bind bind;
            try {
                bind = model.getContext().getVarMap().get(
                        outputBindsAndFiles.get(option.getId()).toUpperCase());
            } catch (NullPointerException e) {
                throw new BICException(String.format(Messages.getString("BICEXP.INVALID_BIND_VARIABLE"), outputBindsAndFiles.get(option.getId()
                ), option.getName()));
            }
            bind.setValue(value);
            model.getContext().getVarMap().put(
                    outputBindsAndFiles.get(option.getId()).toUpperCase(), bind);
        }
    }

    /**
     * Signs a file with the openssl command-line tool and returns the name of the new signature
     * file. It first runs openssl version, so a missing or failing tool gives a dedicated message,
     * then runs openssl dgst with -sign and the private key file, writing to a unique row_sig name
     * with a .dat suffix relative to the working directory. For example a signatureAlgo of sha256
     * becomes the option -sha256. The caller receives only the name and is responsible for the
     * file.
     */
    public static String generateSignatureForSignRow(String signatureAlgo, String privateKeyPath, String signatureBytesFileName) throws BICException {
        try {
            ProcessBuilder checkOpenSSL = new ProcessBuilder("openssl", "version");
            checkOpenSSL.redirectErrorStream(true);
            Process opensslProcess = checkOpenSSL.start();
            int exitCode = opensslProcess.waitFor();
            if (exitCode != 0)
                throw new BICException(String.format(Messages.getString("BICEXP.OPENSSL_CHECK")));

            String generatedsignatureFileName = generateUniqueName("row_sig") + ".dat";
            ProcessBuilder generateSignature = new ProcessBuilder("openssl", "dgst", "-" + signatureAlgo, "-sign", privateKeyPath, "-out", generatedsignatureFileName, signatureBytesFileName);
            // Because stderr is merged into stdout, the error text read below from getInputStream
            // includes openssl's diagnostics.
            generateSignature.redirectErrorStream(true);
            Process signatureGenerationProcess = generateSignature.start();

            exitCode = signatureGenerationProcess.waitFor();
            if (exitCode != 0) {
                InputStream errorStream = signatureGenerationProcess.getInputStream();
                BufferedReader errorReader = new BufferedReader(
                        new InputStreamReader(errorStream));
                StringBuilder error = new StringBuilder();
                String line;
                while ((line = errorReader.readLine()) != null) {
                    error.append(line);
                }
                throw new BICException(String.format(Messages.getString("BICEXP.OPENSSL_ERROR"), error));
            } else {
                return generatedsignatureFileName;
            }
        } catch (IOException e) {
            throw new BICException(String.format(Messages.getString("BICEXP.OPENSSL_ERROR"), e));
        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before converting the interruption into a
            // BICException.
            Thread.currentThread().interrupt();
            throw new BICException(String.format(Messages.getString("BICEXP.OPENSSL_ERROR"), e));
        }
    }

    /**
     * Splits a possibly qualified table name into dictionary form, returning the table name first
     * and, when qualified, the schema second. A part containing a double quote loses its first and
     * last characters; any other part is upper-cased. For example hr."Emp" gives [Emp, HR] and emp
     * gives [EMP].
     */
    protected static ArrayList<String> modifyTableName(String tableName) {
        int dotIndex = findUnquotedPeriod(tableName);
        ArrayList<String> names = new ArrayList<>();
        if (dotIndex == -1) {
            if (tableName.contains("\"")) tableName = tableName.substring(1, tableName.length() - 1);
            else tableName = tableName.toUpperCase();
            names.add(tableName);
        } else {
            String schema_name = tableName.substring(0, dotIndex);
            tableName = tableName.substring(dotIndex + 1);
            if (tableName.contains("\"")) tableName = tableName.substring(1, tableName.length() - 1);
            else tableName = tableName.toUpperCase();
            names.add(tableName);
            if (schema_name.contains("\"")) schema_name = schema_name.substring(1, schema_name.length() - 1);
            else schema_name = schema_name.toUpperCase();
            names.add(schema_name);

        }
        return names;
    }

    /**
     * Checks that the named table exists as the given kind by running the TABLE_CHECK_IT or
     * TABLE_CHECK_BT query from DDL.xml, chosen by type IMMUTABLE or BLOCKCHAIN. The name comes
     * from bindTableName when it is non-null, otherwise from the option tableNameID; an
     * unqualified name uses the connection's current schema. Returns true only when the first
     * column of the last row read equals 1; no rows leave the count at -1 and give false.
     */
    protected static Boolean validateTable(BICModel model, ParsedCommand parsedCommand, Id tableNameID, String type, String bindTableName) throws BICException {
        String query = null;
        if (type.equals("IMMUTABLE"))
            query = getQuery("TABLE_CHECK_IT", model.getConnection(),
                    "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
        else if (type.equals("BLOCKCHAIN"))
            query = getQuery("TABLE_CHECK_BT", model.getConnection(),
                    "oracle/dbtools/sqlcl/commands/blockchain/DDL.xml");
        int count = -1;
        try (Statement stmt1 = model.getConnection().createStatement()) {
            String table_name;
            String schema_name;
            if (bindTableName != null) {
                ArrayList<String> temp = modifyTableName(bindTableName);
                table_name = temp.get(0);
                schema_name = temp.size() > 1 ? temp.get(1) : model.getConnection().getSchema();
            } else {
                ArrayList<String> temp = modifyTableName(
                        (String) parsedCommand.getOptionValue(tableNameID));
                table_name = temp.get(0);
                schema_name = temp.size() > 1 ? temp.get(1) : model.getConnection().getSchema();
            }
            // The dictionary-form names are quoted as SQL literals and substituted as table first,
            // then schema.
            if (query != null)
                query = String.format(query, escapeLiteral(table_name), escapeLiteral(schema_name));
            ResultSet response = stmt1.executeQuery(query);
            while (response.next())
                count = response.getInt(1);
        } catch (SQLException e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return (count == 1 ? true : false);
    }


    /**
     * Returns a BLOB holding the encoded form of a currently valid X.509 certificate from an
     * Oracle wallet, prompting on the console for the wallet password when none is passed. With an
     * empty alias, the first valid certificate entry is taken, but only if the alias right after
     * it is not another valid certificate; otherwise the alias must be a certificate entry holding
     * a valid X.509 certificate. Every failure, including the BICExceptions raised here, is
     * rethrown as a BICException with the same message.
     */
    public static Blob loadCertificateFromWallet(BICModel model, String walletPath, char[] walletPassword,
                                                 String walletCertificateAlias) throws BICException {
        Blob blob = null;
        try {
            if (walletPassword == null || walletPassword == BICOptions.NULL_OBJECT || walletPassword.equals("")) {
                Console console = System.console();
                // Without an interactive console the password cannot be read, so the call fails
                // with a console error.
                if (console == null) throw new BICException(Messages.getString("BICEXP.CONSOLE_ERROR"));
                walletPassword = console.readPassword(Messages.getString("BICEXP.WALLET_PASSWORD_PROMPT"));
            }
            OracleWallet wallet = new OracleWallet();
            wallet.open(walletPath, walletPassword);
            KeyStore keyStore = wallet.getKeyStore();
            Certificate cert = null;
            if (walletCertificateAlias.equals("")) {
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        cert = keyStore.getCertificate(alias);
                        if (cert instanceof X509Certificate) {
                            X509Certificate walletCertificate = (X509Certificate) cert;
                            if (isX509CertValid(walletCertificate)) {
                                // The enumeration is shared, so this check continues from the
                                // alias after the chosen one.
                                if (!areMultipleX509ValidCertificates(keyStore, aliases)) {
                                    blob = loadCertificatFromWalletInt(model, walletCertificate);
                                    break;
                                } else
                                    throw new BICException(Messages.getString("BICEXP.MULTIPLE_CERTIFICATES"));
                            }
                        }
                    }
                }
                if (blob == null)
                    throw new BICException(Messages.getString("BICEXP.INVALID_CERTIFICATE_3"));
                return blob;
            } else {
                if (!keyStore.isCertificateEntry(walletCertificateAlias)) {
                    throw new BICException(String.format(
                            Messages.getString("BICEXP.INVALID_CERTIFICATE_2"), walletCertificateAlias));
                }
                cert = keyStore.getCertificate(walletCertificateAlias);
                if (!(cert instanceof X509Certificate)) {
                    throw new BICException(Messages.getString("BICEXP.X509_CERTIFICATE"));
                }
                X509Certificate walletCertificate = (X509Certificate) cert;
                if (!isX509CertValid(walletCertificate))
                    throw new BICException(String.format(Messages.getString("BICEXP.INVALID_CERTIFICATE"), walletCertificateAlias));
                else
                    blob = loadCertificatFromWalletInt(model, walletCertificate);
            }
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        } finally {
            // Zero-fills the password array whether the call succeeded or failed; an array passed
            // in by the caller is cleared too, since it is the same object.
            if (walletPassword != null) Arrays.fill(walletPassword, '\0');
        }
        return blob;
    }



    /**
     * True when the certificate's validity period covers the current time; an expired or
     * not-yet-valid certificate, or any other exception, gives false.
     */
    public static boolean isX509CertValid(X509Certificate cert) {
        try {
            cert.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Advances the caller's alias enumeration by one and returns true when that alias is a
     * certificate entry with a currently valid X.509 certificate; an exhausted enumeration gives
     * false.
     */
    public static boolean areMultipleX509ValidCertificates(KeyStore keyStore, Enumeration<String> aliases) throws BICException {
        try {
            if (!aliases.hasMoreElements())
                return false;
            String alias = aliases.nextElement();
            if (keyStore.isCertificateEntry(alias)) {
                Certificate cert = keyStore.getCertificate(alias);
                if (cert instanceof X509Certificate) {
                    X509Certificate walletCertificate = (X509Certificate) cert;
                    if (isX509CertValid(walletCertificate))
                        return true;
                }
            }
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return false;
    }

    /**
     * Copies the certificate's encoded bytes into a new BLOB on the model's connection, through a
     * binary stream opened at position 1, in 8192-byte chunks.
     */
    public static Blob loadCertificatFromWalletInt(BICModel model, X509Certificate cert) throws BICException {
        Blob blob = null;
        try {
            // Get the encoded bytes of the certificate
            byte[] certBytes = cert.getEncoded();

            // Create an InputStream from the certificate bytes
            ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);

            // Create a Blob and associate it with the connection
            blob = model.getConnection().createBlob();

            // Write the certificate bytes into the Blob
            byte[] chunk = new byte[8192];

            int bytesRead = 0;
            OutputStream os = blob.setBinaryStream(1);
            while ((bytesRead = bais.read(chunk)) != -1) {
                os.write(chunk, 0, bytesRead);
            }
            // Closing the stream completes the write into the BLOB before it is returned.
            os.close();
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        }
        return blob;
    }


    /**
     * Signs the bytes of signatureBytes with a private key from an Oracle wallet and returns the
     * signature as RAW. The key alias is either given, and then must exist and be a key entry, or
     * found by loading the certificate stored under certificateId in the database and looking for
     * a wallet key entry whose certificate equals it. Missing wallet or key passwords are read
     * from the console. signatureAlgorithm is a JCA signature name passed to
     * Signature.getInstance.
     */
    public static RAW generateSignatureUsingWallet(BICModel model, String walletPath, char[] walletPassword, char[] prvtKeyPassword,
                                                   String prvtKeyAlias, String certificateId, Blob signatureBytes, String signatureAlgorithm) throws BICException {
        byte[] generatedSignature = null;
        PrivateKey privateKey = null;
        try {
            if (walletPassword == BICOptions.NULL_OBJECT || walletPassword == null || walletPassword.equals("")) {
                Console console = System.console();
                if (console == null) throw new BICException(Messages.getString("BICEXP.CONSOLE_ERROR"));
                walletPassword = console.readPassword(Messages.getString("BICEXP.WALLET_PASSWORD_PROMPT"));
            }
            OracleWallet wallet = new OracleWallet();
            wallet.open(walletPath, walletPassword);
            KeyStore keyStore = wallet.getKeyStore();
            Enumeration<String> aliases = keyStore.aliases();
            String finalAlias = null;
            if (prvtKeyAlias == null || prvtKeyAlias.equals("")) {
                String query = getQuery("lsWhere", model.getConnection(),
                        "oracle/dbtools/sqlcl/commands/blockchain/certificateQueries.xml");
                OracleCallableStatement returnStatement = null;
                ResultSet rs = null;
                String hexCertificate = null;
                X509Certificate certificate = null;
                // The database query runs only while LockManager holds the connection's lock, and
                // the finally block closes the statement and releases the lock on every path.
                if (LockManager.lock(model.getConnection())) {
                    try {
                        // certificateId is the only bind parameter of the lsWhere query.
                        returnStatement = (OracleCallableStatement) bind(
                                model.getConnection().prepareCall(query),
                                Collections.singletonList(certificateId));

                        rs = returnStatement.executeQuery();
                        // Each row overwrites the previous one, so with several rows the last
                        // certificate wins; hexCertificate only records that some row was read.
                        while (rs.next()) {
                            Blob certificateBlob = rs.getBlob("CERTIFICATE");
                            byte[] bytes = certificateBlob.getBytes(1, (int) certificateBlob.length());
                            if (bytes == null) {
                                throw new BICException(String.format(Messages.getString("BICEXP.INVALID_CERTIFICATE_4"), certificateId));
                            }
                            hexCertificate = byteArrayToHex(bytes);
                            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                            certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));

                        }
                        if(hexCertificate==null)
                            throw new BICException(String.format(Messages.getString("BICEXP.INVALID_CERTIFICATE_5"), certificateId));
                    } catch (SQLException e) {
                        throw new BICException(String.format(e.getMessage()));
                    } finally {
                        if (returnStatement != null) returnStatement.close();
                        LockManager.unlock(model.getConnection());
                    }
                }
                // Picks the first alias that holds both a key and a certificate equal to the one
                // loaded from the database.
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = keyStore.getCertificate(alias);
                    if (cert instanceof X509Certificate) {
                        X509Certificate walletCertificate = (X509Certificate) cert;
                        if (certificate.equals(walletCertificate)) {
                            if (keyStore.isKeyEntry(alias)) {
                                finalAlias = alias;
                                break;
                            }
                        }
                    }
                }

            } else {
                if (!keyStore.containsAlias(prvtKeyAlias))
                    throw new BICException(String.format(Messages.getString("BICEXP.INVALID_ALIAS"), prvtKeyAlias));
                if (!keyStore.isKeyEntry(prvtKeyAlias))
                    throw new BICException(String.format(Messages.getString("BICEXP.INVALID_PRIVATE_KEY"), prvtKeyAlias));
                finalAlias = prvtKeyAlias;
            }
            if (prvtKeyPassword == BICOptions.NULL_OBJECT || prvtKeyPassword == null || prvtKeyPassword.equals("")) {
                Console console = System.console();
                if (console == null) throw new BICException(Messages.getString("BICEXP.CONSOLE_ERROR"));
                // The prompt names the alias whose key is being unlocked.
                prvtKeyPassword = console.readPassword(String.format(Messages.getString("BICEXP.WALLET_PRIVATE_KEY_PASSWORD_PROMPT"), finalAlias));
            }
            privateKey = (PrivateKey) keyStore.getKey(finalAlias, prvtKeyPassword);
            // The whole BLOB is loaded into memory before signing.
            byte[] dataToSign = convertBlobToByteArray(signatureBytes);
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initSign(privateKey);
            signature.update(dataToSign);
            generatedSignature = signature.sign();
        } catch (Exception e) {
            throw new BICException(String.format(e.getMessage()));
        } finally {
            // Both password arrays are zero-filled on every path, including arrays supplied by the
            // caller, and the array returned by getEncoded is zero-filled before the key reference
            // is dropped; a failure there replaces any earlier exception with a key-deletion
            // message.
            if (prvtKeyPassword != null) Arrays.fill(prvtKeyPassword, '\0');
            if (walletPassword != null) Arrays.fill(walletPassword, '\0');
            try {
                if (privateKey != null) {
                    byte[] encodedKey = privateKey.getEncoded();
                    java.util.Arrays.fill(encodedKey, (byte) 0);
                    privateKey = null;

                }
            } catch (Exception e) {
                throw new BICException(Messages.getString("BICEXP.PRIVATE_KEY_DELETE_ERROR"));
            }
        }
        // Reached only after a successful sign, since every failure above throws.
        return new RAW(generatedSignature);
    }


}
