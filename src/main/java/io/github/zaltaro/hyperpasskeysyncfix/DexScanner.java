/*
 * Finds methods and classes in an APK's dex bytecode without loading it. scanApk turns each
 * query's required strings into a bitmask, reads every root-level classesN.dex into memory and
 * hands it to scanDex. scanDex resolves those strings and the wanted type descriptors by binary
 * search over the sorted string_ids and type_ids tables, then walks each class_def's class_data,
 * and returns early from a dex that holds nothing it needs. Method bodies are scanned instruction
 * by instruction for const-string references, and a method is reported under each query whose
 * whole mask it covers and whose static, class, superclass and prototype filters pass. Results
 * accumulate across dex files into the maps and list created by scanApk.
 */
package io.github.zaltaro.hyperpasskeysyncfix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class DexScanner {
    /**
     * Static bit of the access_flags read from class_data; scanDex tests it when a query demands a
     * static or non-static method.
     */
    private static final int ACC_STATIC = 0x0008;

    private DexScanner() {}

    /**
     * One matched method: className in dotted form, methodName, the descriptor built by
     * protoDescriptor as "(params)return", and the raw access flags.
     */
    record MethodRef(String className, String methodName, String descriptor, int accessFlags) {}

    /**
     * Null filters are skipped. Every required string must appear as a const-string operand in one
     * method body. The key names the result list in ScanResult.matchedMethods, so two queries with
     * the same key share one list.
     */
    record Query(
            String key,
            String[] requiredStrings,
            String requiredDescriptor,
            String requiredReturnType,
            String requiredParamPrefix,
            boolean requireStatic,
            boolean requireNonStatic,
            String requiredSuperclass,
            String requiredClassDescriptor
    ) {
        /**
         * Matches on the whole descriptor, e.g. "(Ljava/lang/String;)V". With requireStatic false,
         * both static and instance methods qualify.
         */
        static Query byStrings(String key, String descriptor, boolean requireStatic, String... strings) {
            return new Query(key, strings, descriptor, null, null, requireStatic, false, null, null);
        }

        /**
         * paramPrefix is compared against the start of the whole descriptor, opening parenthesis
         * included, while returnType must be exactly the text after ')'.
         */
        static Query byStringsReturn(String key, String paramPrefix, String returnType, boolean requireStatic,
                                     String... strings) {
            return new Query(key, strings, null, returnType, paramPrefix, requireStatic, false, null, null);
        }

        /**
         * Like byStringsReturn without the return-type filter; a null paramPrefix leaves only the
         * string and static filters.
         */
        static Query byStringsAnyReturn(String key, String paramPrefix, boolean requireStatic, String... strings) {
            return new Query(key, strings, null, null, paramPrefix, requireStatic, false, null, null);
        }
    }

    /**
     * Maps are keyed by Query.key and by the superclass descriptors passed to scanApk, and every
     * key has a list even when nothing matched.
     */
    record ScanResult(
            Map<String, List<MethodRef>> matchedMethods,
            Map<String, List<String>> subclassesBySuper,
            List<String> binderClassesWithParamCtor
    ) {}

    // Scans every top-level classesN.dex of the APK once, collecting the methods matching each
    // query, the direct subclasses of the given superclasses and the Binder subclasses that have
    // a constructor taking singleParamType as their only parameter.
    static ScanResult scanApk(
            File apk,
            List<Query> queries,
            List<String> superclassNames,
            String singleParamType
    ) throws IOException {
        // Map each distinct query string to one bit of a 63-bit mask.
        ArrayList<String> requiredStringList = new ArrayList<>();
        // stringIndexes gives a string shared by several queries a single bit, e.g. queries
        // {"a","b"} and {"b","c"} get masks 0b011 and 0b110.
        HashMap<String, Integer> stringIndexes = new HashMap<>();
        long[] queryMasks = new long[queries.size()];
        for (int i = 0; i < queries.size(); i++) {
            long m = 0L;
            for (String s : queries.get(i).requiredStrings()) {
                Integer idx = stringIndexes.get(s);
                if (idx == null) {
                    idx = requiredStringList.size();
                    // The 64th distinct string is rejected, so indexes stay in 0..62.
                    if (idx >= 63) {
                        throw new IllegalArgumentException("Too many distinct query strings");
                    }
                    requiredStringList.add(s);
                    stringIndexes.put(s, idx);
                }
                m |= 1L << idx;
            }
            // A query with no strings keeps mask 0, which scanDex never marks as a candidate, so
            // it matches nothing.
            queryMasks[i] = m;
        }
        // Encoded once here rather than per dex, since every dex is searched for the same byte
        // sequences.
        byte[][] requiredStringBytes = new byte[requiredStringList.size()][];
        for (int i = 0; i < requiredStringList.size(); i++) {
            requiredStringBytes[i] = requiredStringList.get(i).getBytes(StandardCharsets.UTF_8);
        }

        // Lists are created up front so scanDex can add through get(...) without null checks and
        // so empty results still appear in the ScanResult.
        HashMap<String, List<MethodRef>> matched = new HashMap<>();
        for (Query query : queries) {
            matched.put(query.key(), new ArrayList<>());
        }
        HashMap<String, List<String>> subclasses = new HashMap<>();
        for (String superName : superclassNames) {
            subclasses.put(superName, new ArrayList<>());
        }

        ArrayList<String> binderClassesWithParamCtor = new ArrayList<>();

        // try-with-resources closes the archive even when reading or parsing a dex throws; the
        // IOException reaches the caller.
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Accepts classes.dex, classes2.dex and so on, or any other root name starting
                // with "classes" and ending in ".dex".
                if (entry.isDirectory() || !name.startsWith("classes") || !name.endsWith(".dex")) {
                    continue;
                }
                if (name.indexOf('/') >= 0) {
                    // only dex files at the archive root are scanned
                    continue;
                }
                // Each dex is read whole because scanDex addresses everything by absolute offset
                // into the array.
                byte[] dex = readEntry(zip, entry);
                scanDex(dex, queries, queryMasks, requiredStringBytes, superclassNames, singleParamType,
                        matched, subclasses, binderClassesWithParamCtor);
            }
        }
        return new ScanResult(matched, subclasses, binderClassesWithParamCtor);
    }

    private static void scanDex(
            byte[] dex,
            List<Query> queries,
            long[] queryMasks,
            byte[][] requiredStringBytes,
            List<String> superclassNames,
            String singleParamType,
            Map<String, List<MethodRef>> matchedMethods,
            Map<String, List<String>> subclassesBySuper,
            List<String> binderClassesWithParamCtor
    ) {
        // Rejects data shorter than 0x70 bytes or without the "dex\n" magic; every header field
        // read next ends at or below offset 0x68.
        if (dex.length < 0x70 || dex[0] != 'd' || dex[1] != 'e' || dex[2] != 'x' || dex[3] != '\n') {
            return;
        }

        // The string and type table sizes bound the binary searches; the proto, method and class
        // offsets locate the fixed-size records indexed below.
        int stringIdsSize = readI32(dex, 0x38);
        int stringIdsOff = readI32(dex, 0x3C);
        int typeIdsSize = readI32(dex, 0x40);
        int typeIdsOff = readI32(dex, 0x44);
        int protoIdsOff = readI32(dex, 0x4C);
        int methodIdsOff = readI32(dex, 0x5C);
        int classDefsSize = readI32(dex, 0x60);
        int classDefsOff = readI32(dex, 0x64);

        // Bit i corresponds to requiredStringBytes[i]: ordinal in the string_ids table -> bit
        HashMap<Integer, Long> foundOrdinals = new HashMap<>();
        long foundUnion = 0L;
        // A string absent from this dex gets no entry, so no method here can carry its bit.
        for (int i = 0; i < requiredStringBytes.length; i++) {
            int ordinal = binarySearchString(dex, stringIdsSize, stringIdsOff, requiredStringBytes[i]);
            if (ordinal >= 0) {
                long bit = 1L << i;
                foundOrdinals.put(ordinal, bit);
                foundUnion |= bit;
            }
        }
        boolean anyQueryStringHit = false;
        boolean[] queryCandidate = new boolean[queries.size()];
        for (int i = 0; i < queries.size(); i++) {
            long mask = queryMasks[i];
            // A query is a candidate only if all its strings exist somewhere in this dex, e.g.
            // mask 0b101 with foundUnion 0b001 fails and no method body is checked for it.
            if (mask != 0 && (foundUnion & mask) == mask) {
                queryCandidate[i] = true;
                anyQueryStringHit = true;
            }
        }

        // Keyed by type index so each class_def's superclass index can be looked up directly;
        // superclasses not present as types in this dex are left out.
        HashMap<Integer, String> superTypeIndexes = new HashMap<>();
        for (String superName : superclassNames) {
            int index = findTypeIndex(dex, stringIdsSize, stringIdsOff, typeIdsSize, typeIdsOff, superName);
            if (index >= 0) {
                superTypeIndexes.put(index, superName);
            }
        }

        int binderTypeIndex = -1;
        if (singleParamType != null) {
            binderTypeIndex = findTypeIndex(dex, stringIdsSize, stringIdsOff, typeIdsSize, typeIdsOff, "Landroid/os/Binder;");
        }
        int singleParamTypeIndex = singleParamType == null
                ? -1
                : findTypeIndex(dex, stringIdsSize, stringIdsOff, typeIdsSize, typeIdsOff, singleParamType);
        // Binder constructors are sought only when both Binder and the parameter type are found as
        // types in this dex.
        boolean findBinderCtors = binderTypeIndex >= 0 && singleParamTypeIndex >= 0;

        // Nothing to look for in this dex, so its class_defs are not walked at all.
        if (!anyQueryStringHit && superTypeIndexes.isEmpty() && !findBinderCtors) {
            return;
        }

        for (int ci = 0; ci < classDefsSize; ci++) {
            // Each class_def record is 32 bytes, with the class type index at +0, the superclass
            // index at +8 and the class_data offset at +24.
            int classDefOff = classDefsOff + ci * 32;
            int classIndex = readI32(dex, classDefOff);
            int superIndex = readI32(dex, classDefOff + 8);
            int classDataOff = readI32(dex, classDefOff + 24);

            String matchedSuperName = superTypeIndexes.get(superIndex);
            // Only direct subclasses of Binder are checked for the single-parameter constructor.
            boolean checkBinderCtor = findBinderCtors && superIndex == binderTypeIndex;

            String className = null;
            if (matchedSuperName != null) {
                className = descriptorToClassName(typeDescriptor(dex, stringIdsOff, typeIdsOff, classIndex));
                // Subclass recording needs no class_data, so it happens before the classDataOff
                // check and a class with no class_data still gets listed.
                subclassesBySuper.get(matchedSuperName).add(className);
            }
            // A class_data offset of 0 means the class declares no fields or methods, so there is
            // nothing further to read.
            if (classDataOff == 0 || (!anyQueryStringHit && !checkBinderCtor)) {
                continue;
            }

            // A single-element array serves as a mutable cursor that each readUleb128 call
            // advances.
            int[] pos = {classDataOff};
            int staticFieldsSize = readUleb128(dex, pos);
            int instanceFieldsSize = readUleb128(dex, pos);
            int directMethodsSize = readUleb128(dex, pos);
            int virtualMethodsSize = readUleb128(dex, pos);

            // Each encoded field is a field index diff and access flags pair; they are read only
            // to reach the method lists.
            for (int i = 0; i < staticFieldsSize + instanceFieldsSize; i++) {
                readUleb128(dex, pos);
                readUleb128(dex, pos);
            }

            // Read lazily and shared by the constructor and query branches, so the class
            // descriptor is decoded at most once per class.
            String descriptor = null;
            // Section 0 holds direct methods, constructors included, and section 1 virtual
            // methods; methodIndex restarts from 0 for each list.
            for (int section = 0; section < 2; section++) {
                int count = section == 0 ? directMethodsSize : virtualMethodsSize;
                int methodIndex = 0;
                for (int mi = 0; mi < count; mi++) {
                    // Method indexes are delta-encoded, e.g. diffs 5, 2, 3 give methods 5, 7 and
                    // 10.
                    methodIndex += readUleb128(dex, pos);
                    int accessFlags = readUleb128(dex, pos);
                    int codeOff = readUleb128(dex, pos);

                    if (checkBinderCtor && section == 0) {
                        // Each method_id record is 8 bytes, with the proto index as u16 at +2 and
                        // the name string index at +4.
                        int methodIdOff = methodIdsOff + methodIndex * 8;
                        int protoIndex = readU16(dex, methodIdOff + 2);
                        int nameIndex = readI32(dex, methodIdOff + 4);
                        if (stringEqualsAscii(dex, stringIdsOff, nameIndex, "<init>")
                                && protoHasSingleParamType(dex, protoIdsOff, protoIndex, singleParamTypeIndex)) {
                            if (descriptor == null) {
                                descriptor = typeDescriptor(dex, stringIdsOff, typeIdsOff, classIndex);
                                className = descriptorToClassName(descriptor);
                            }
                            binderClassesWithParamCtor.add(className);
                            // Clearing the flag stops further constructor checks for this class,
                            // so it is added once.
                            checkBinderCtor = false;
                        }
                    }

                    // Methods with code offset 0 have no bytecode to scan.
                    if (!anyQueryStringHit || codeOff == 0) {
                        continue;
                    }
                    long methodStrings = scanCodeStrings(dex, codeOff, foundOrdinals);
                    // No wanted string appears in this body, so no query can match it.
                    if (methodStrings == 0) {
                        continue;
                    }
                    for (int q = 0; q < queries.size(); q++) {
                        if (!queryCandidate[q]) {
                            continue;
                        }
                        long mask = queryMasks[q];
                        // The method itself must reference every string of the query; strings
                        // spread over several methods of the class don't count.
                        if ((methodStrings & mask) != mask) {
                            continue;
                        }
                        Query query = queries.get(q);
                        boolean isStatic = (accessFlags & ACC_STATIC) != 0;
                        if (query.requireStatic() && !isStatic) {
                            continue;
                        }
                        if (query.requireNonStatic() && isStatic) {
                            continue;
                        }
                        // The class descriptor is read only once a method survives the string and
                        // static checks, then reused for later queries and methods of the same
                        // class.
                        if (descriptor == null) {
                            descriptor = typeDescriptor(dex, stringIdsOff, typeIdsOff, classIndex);
                            className = descriptorToClassName(descriptor);
                        }
                        if (query.requiredClassDescriptor() != null
                                && !query.requiredClassDescriptor().equals(descriptor)) {
                            continue;
                        }
                        if (query.requiredSuperclass() != null) {
                            // readI32 returns -1 for the all-ones superclass index of a class
                            // without a superclass; the resulting null never equals a non-null
                            // requiredSuperclass.
                            String superDescriptor = superIndex == -1
                                    ? null
                                    : typeDescriptor(dex, stringIdsOff, typeIdsOff, superIndex);
                            if (!query.requiredSuperclass().equals(superDescriptor)) {
                                continue;
                            }
                        }

                        int methodIdOff = methodIdsOff + methodIndex * 8;
                        // The prototype filters run after the cheaper checks because building the
                        // descriptor string reads every parameter type.
                        String methodDescriptor = protoDescriptor(
                                dex, stringIdsOff, typeIdsOff, protoIdsOff, readU16(dex, methodIdOff + 2));
                        if (!matchesProto(query, methodDescriptor)) {
                            continue;
                        }
                        String methodName = readString(dex, stringIdsOff, readI32(dex, methodIdOff + 4));
                        // Added once per matching query, so one method can appear under several
                        // keys.
                        matchedMethods.get(query.key()).add(
                                new MethodRef(className, methodName, methodDescriptor, accessFlags));
                    }
                }
            }
        }
    }

    /**
     * Applies the three descriptor filters in turn; e.g. for "(I)Ljava/lang/String;" a return type
     * of "Ljava/lang/String;" matches, while "Ljava/lang/Str" passes regionMatches but fails the
     * length check.
     */
    private static boolean matchesProto(Query query, String proto) {
        if (query.requiredDescriptor() != null && !query.requiredDescriptor().equals(proto)) {
            return false;
        }
        if (query.requiredParamPrefix() != null && !proto.startsWith(query.requiredParamPrefix())) {
            return false;
        }
        if (query.requiredReturnType() != null) {
            int closeParen = proto.indexOf(')');
            if (closeParen < 0) {
                return false;
            }
            return proto.regionMatches(closeParen + 1, query.requiredReturnType(), 0, query.requiredReturnType().length())
                    && proto.length() == closeParen + 1 + query.requiredReturnType().length();
        }
        return true;
    }

    // Walks the code_item's bytecode array linearly so string indices in
    // const-string/const-string-jumbo only count from real instruction
    // boundaries, not packed-switch / fill-array payload data.
    private static long scanCodeStrings(byte[] dex, int codeOff, HashMap<Integer, Long> stringToBit) {
        long found = 0;
        // insns_size counts 16-bit units, read from +12 of the code_item; the instructions start
        // at +16.
        int insnsSize = readI32(dex, codeOff + 12);
        int insnsOff = codeOff + 16;
        // Empty code, or a size that runs past the buffer, yields no strings instead of an
        // out-of-range read.
        if (insnsSize <= 0 || insnsOff + insnsSize * 2 > dex.length) {
            return 0;
        }
        int pc = 0;
        while (pc < insnsSize) {
            int unit = readU16(dex, insnsOff + pc * 2);
            int opcode = unit & 0xff;
            int units;
            // Opcode 0x00 is a one-unit nop unless its high byte marks a payload, whose length
            // comes from the payload's own header.
            if (opcode == 0x00) {
                int ident = unit >>> 8;
                if (ident == 0x01 && pc + 1 < insnsSize) {
                    // Packed-switch payload: 4 header units plus size two-unit targets, e.g. size
                    // 3 gives 10 units.
                    units = 4 + readU16(dex, insnsOff + (pc + 1) * 2) * 2;
                } else if (ident == 0x02 && pc + 1 < insnsSize) {
                    // Sparse-switch payload: 2 header units plus size keys and size targets of two
                    // units each, e.g. size 3 gives 14 units.
                    units = 2 + readU16(dex, insnsOff + (pc + 1) * 2) * 4;
                } else if (ident == 0x03 && pc + 3 < insnsSize) {
                    int elementWidth = readU16(dex, insnsOff + (pc + 1) * 2);
                    int elementCount = readI32(dex, insnsOff + (pc + 2) * 2);
                    // Fill-array payload: 4 header units plus width*count bytes rounded up to
                    // whole units, e.g. width 4 and count 3 give 4 + 6 = 10; the long product
                    // avoids int overflow.
                    units = 4 + (int) (((long) elementWidth * elementCount + 1) / 2);
                } else {
                    units = 1;
                }
            } else if (opcode == 0x1a && pc + 1 < insnsSize) {
                // const-string keeps a 16-bit string index in the following unit; an index without
                // an entry in stringToBit is ignored.
                Long bit = stringToBit.get(readU16(dex, insnsOff + (pc + 1) * 2));
                if (bit != null) {
                    found |= bit;
                }
                units = 2;
            } else if (opcode == 0x1b && pc + 2 < insnsSize) {
                // const-string/jumbo keeps a 32-bit string index across the two following units.
                Long bit = stringToBit.get(readI32(dex, insnsOff + (pc + 1) * 2));
                if (bit != null) {
                    found |= bit;
                }
                units = 3;
            } else {
                // Every other opcode advances by its fixed width from the table.
                units = OPCODE_UNITS[opcode];
                if (units <= 0) {
                    break;
                }
            }
            pc += units;
        }
        return found;
    }

    // Code-unit count per regular Dalvik opcode (0x00..0xFF). Pseudo-opcode
    // payload sizes are handled by scanCodeStrings directly.
    private static final byte[] OPCODE_UNITS = new byte[256];
    static {
        // Every opcode not set below counts as one unit.
        Arrays.fill(OPCODE_UNITS, (byte) 1);
        OPCODE_UNITS[0x02] = 2; OPCODE_UNITS[0x05] = 2; OPCODE_UNITS[0x08] = 2;
        OPCODE_UNITS[0x03] = 3; OPCODE_UNITS[0x06] = 3; OPCODE_UNITS[0x09] = 3;
        OPCODE_UNITS[0x13] = 2; OPCODE_UNITS[0x14] = 3; OPCODE_UNITS[0x15] = 2;
        OPCODE_UNITS[0x16] = 2; OPCODE_UNITS[0x17] = 3; OPCODE_UNITS[0x18] = 5;
        OPCODE_UNITS[0x19] = 2; OPCODE_UNITS[0x1a] = 2; OPCODE_UNITS[0x1b] = 3;
        OPCODE_UNITS[0x1c] = 2; OPCODE_UNITS[0x1f] = 2; OPCODE_UNITS[0x20] = 2;
        OPCODE_UNITS[0x22] = 2; OPCODE_UNITS[0x23] = 2; OPCODE_UNITS[0x24] = 3;
        OPCODE_UNITS[0x25] = 3; OPCODE_UNITS[0x26] = 3; OPCODE_UNITS[0x29] = 2;
        OPCODE_UNITS[0x2a] = 3; OPCODE_UNITS[0x2b] = 3; OPCODE_UNITS[0x2c] = 3;
        for (int i = 0x2d; i <= 0x3d; i++) OPCODE_UNITS[i] = 2;   // cmp*, if-test*, if-testz*
        for (int i = 0x44; i <= 0x6d; i++) OPCODE_UNITS[i] = 2;   // aget*/aput*, iget*/iput*, sget*/sput*
        for (int i = 0x6e; i <= 0x72; i++) OPCODE_UNITS[i] = 3;   // invoke-* (35c, method_index)
        for (int i = 0x74; i <= 0x78; i++) OPCODE_UNITS[i] = 3;   // invoke-*/range
        for (int i = 0x90; i <= 0xaf; i++) OPCODE_UNITS[i] = 2;   // binop 23x
        for (int i = 0xd0; i <= 0xe2; i++) OPCODE_UNITS[i] = 2;   // binop/lit 22b/22s
        OPCODE_UNITS[0xfa] = 4; OPCODE_UNITS[0xfb] = 4;           // invoke-*-polymorphic
        OPCODE_UNITS[0xfc] = 3; OPCODE_UNITS[0xfd] = 3;           // invoke-*-custom
        OPCODE_UNITS[0xfe] = 2; OPCODE_UNITS[0xff] = 2;           // const-method-handle/type
    }

    /**
     * type_ids are sorted by string index, so the descriptor's string ordinal is binary-searched
     * among them; -1 means the descriptor is not a type in this dex.
     */
    private static int findTypeIndex(byte[] dex, int stringIdsSize, int stringIdsOff, int typeIdsSize, int typeIdsOff,
                                     String descriptor) {
        int ordinal = binarySearchString(dex, stringIdsSize, stringIdsOff, descriptor.getBytes(StandardCharsets.UTF_8));
        if (ordinal < 0) return -1;
        int lo = 0;
        int hi = typeIdsSize - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int stringIdx = readI32(dex, typeIdsOff + mid * 4);
            if (stringIdx < ordinal) lo = mid + 1;
            else if (stringIdx > ordinal) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    /**
     * Returns the string's ordinal or -1; one cursor array is reused for every comparison instead
     * of allocating one per step.
     */
    private static int binarySearchString(byte[] dex, int stringIdsSize, int stringIdsOff, byte[] target) {
        int lo = 0;
        int hi = stringIdsSize - 1;
        int[] cursor = {0};
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int cmp = compareDexStringAscii(dex, stringIdsOff, mid, target, cursor);
            if (cmp < 0) lo = mid + 1;
            else if (cmp > 0) hi = mid - 1;
            else return mid;
        }
        return -1;
    }

    // Byte-wise compare of a pure-ASCII C string against a UTF-8 target.
    // target must contain only bytes < 0x80.
    private static int compareDexStringAscii(byte[] dex, int stringIdsOff, int index, byte[] target, int[] cursor) {
        // Each string's data starts with a ULEB128 length, skipped to reach its NUL-terminated
        // bytes.
        cursor[0] = readI32(dex, stringIdsOff + index * 4);
        readUleb128(dex, cursor);
        int pos = cursor[0];
        for (byte b : target) {
            int c = dex[pos++] & 0xff;
            // The dex string ended first, so it sorts before target, e.g. "ab" against "abc"
            // returns -1.
            if (c == 0) return -1;
            int d = b & 0xff;
            if (c != d) return c - d;
        }
        // Target fully matched: equal when the dex string ends here, otherwise the dex string is
        // longer and sorts after.
        return (dex[pos] & 0xff) == 0 ? 0 : 1;
    }

    /**
     * Compares chars directly against bytes, which holds for ASCII expected strings such as
     * "<init>".
     */
    private static boolean stringEqualsAscii(byte[] dex, int stringIdsOff, int index, String expected) {
        int[] cursor = {readI32(dex, stringIdsOff + index * 4)};
        readUleb128(dex, cursor);
        int pos = cursor[0];
        for (int i = 0; i < expected.length(); i++) {
            if ((dex[pos++] & 0xff) != expected.charAt(i)) return false;
        }
        return dex[pos] == 0;
    }

    private static boolean protoHasSingleParamType(byte[] dex, int protoIdsOff, int protoIndex, int typeIndex) {
        // The proto record's parameter list offset at +8 is 0 when there are no parameters; a list
        // is a u32 count followed by u16 type indexes.
        int typeList = readI32(dex, protoIdsOff + protoIndex * 12 + 8);
        if (typeList == 0 || readI32(dex, typeList) != 1) return false;
        return readU16(dex, typeList + 4) == typeIndex;
    }

    private static String typeDescriptor(byte[] dex, int stringIdsOff, int typeIdsOff, int typeIndex) {
        return readString(dex, stringIdsOff, readI32(dex, typeIdsOff + typeIndex * 4));
    }

    private static String protoDescriptor(byte[] dex, int stringIdsOff, int typeIdsOff, int protoIdsOff, int protoIndex) {
        int off = protoIdsOff + protoIndex * 12;
        int returnType = readI32(dex, off + 4);
        int parameters = readI32(dex, off + 8);
        StringBuilder sb = new StringBuilder(32);
        sb.append('(');
        if (parameters != 0) {
            int count = readI32(dex, parameters);
            for (int i = 0; i < count; i++) {
                sb.append(typeDescriptor(dex, stringIdsOff, typeIdsOff, readU16(dex, parameters + 4 + i * 2)));
            }
        }
        sb.append(')').append(typeDescriptor(dex, stringIdsOff, typeIdsOff, returnType));
        return sb.toString();
    }

    /**
     * Skips the length prefix, reads up to the NUL terminator or the buffer end, and decodes the
     * bytes as UTF-8.
     */
    private static String readString(byte[] dex, int stringIdsOff, int stringIndex) {
        int[] cursor = {readI32(dex, stringIdsOff + stringIndex * 4)};
        readUleb128(dex, cursor);
        int start = cursor[0];
        int end = start;
        while (end < dex.length && dex[end] != 0) {
            end++;
        }
        return new String(dex, start, end - start, StandardCharsets.UTF_8);
    }

    /**
     * E.g. "Lcom/example/Foo$Bar;" becomes "com.example.Foo$Bar"; primitive and array descriptors
     * come back unchanged.
     */
    static String descriptorToClassName(String descriptor) {
        if (descriptor.length() >= 2 && descriptor.charAt(0) == 'L' && descriptor.charAt(descriptor.length() - 1) == ';') {
            return descriptor.substring(1, descriptor.length() - 1).replace('/', '.');
        }
        return descriptor;
    }

    /**
     * Little-endian base 128, each byte adding 7 bits lowest first, e.g. bytes 0x80 0x01 decode to
     * 128; the cursor is left just past the last byte.
     */
    private static int readUleb128(byte[] data, int[] cursor) {
        int result = 0;
        int shift = 0;
        int pos = cursor[0];
        while (true) {
            byte b = data[pos++];
            result |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        cursor[0] = pos;
        return result;
    }

    private static int readU16(byte[] data, int off) {
        // Little-endian unsigned 16-bit value, 0..65535.
        return (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8);
    }

    private static int readI32(byte[] data, int off) {
        // Little-endian 32-bit value; values of 2^31 and above come back negative, e.g. all-ones
        // bytes give -1.
        return (data[off] & 0xff)
                | ((data[off + 1] & 0xff) << 8)
                | ((data[off + 2] & 0xff) << 16)
                | ((data[off + 3] & 0xff) << 24);
    }

    /**
     * A known positive size gets one exact-size buffer; an unknown or zero size falls back to a
     * growing buffer filled in 16 KiB reads.
     */
    private static byte[] readEntry(ZipFile zip, ZipEntry entry) throws IOException {
        long size = entry.getSize();
        try (InputStream input = zip.getInputStream(entry)) {
            if (size > 0 && size <= Integer.MAX_VALUE) {
                byte[] data = new byte[(int) size];
                int total = 0;
                while (total < data.length) {
                    int read = input.read(data, total, data.length - total);
                    if (read < 0) {
                        break;
                    }
                    total += read;
                }
                // A stream shorter than the declared size yields a trimmed copy rather than
                // trailing zeros.
                return total == data.length ? data : Arrays.copyOf(data, total);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }
}
