/*
 * Build step for the stand-in apps (not part of the module): packs each app folder under
 * stubs/apps into <package>.apk, a zip with its compiled classes, its AndroidManifest.xml and a
 * classes.dex written with dexlib2 from those classes: their names, flags and superclasses, and
 * each method's proto and the strings its body loads as const-string instructions. The dex is
 * read by the module's DexScanner; the classes themselves run on the JVM.
 */
package standin.host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableDexFile;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction10x;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.writer.pool.DexPool;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public final class ApkPacker {
    private static final int DEX_CONSTRUCTOR = 0x10000, JVM_SUPER = 0x20;

    public static void main(String[] args) throws IOException {
        Path apps = Path.of(args[0]), classes = Path.of(args[1]), out = Path.of(args[2]);
        Files.createDirectories(out);
        try (Stream<Path> folders = Files.list(apps)) {
            for (Path app : folders.toList()) pack(app, classes, out);
        }
    }

    private static void pack(Path app, Path classes, Path out) throws IOException {
        String manifest = Files.readString(app.resolve("AndroidManifest.xml"));
        Matcher name = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
        if (!name.find()) throw new IOException("No package in " + app);
        List<Path> classFiles = new ArrayList<>();
        try (Stream<Path> sources = Files.walk(app)) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                String base = app.relativize(source).toString().replace(".java", "");
                Path dir = classes.resolve(base).getParent();
                try (Stream<Path> compiled = Files.list(dir)) {
                    String simple = Path.of(base).getFileName().toString();
                    compiled.filter(path -> path.getFileName().toString().equals(simple + ".class")
                            || path.getFileName().toString().startsWith(simple + "$")).forEach(classFiles::add);
                }
            }
        }
        List<ClassDef> dexClasses = new ArrayList<>();
        File apk = out.resolve(name.group(1) + ".apk").toFile();
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(apk.toPath()))) {
            for (Path classFile : classFiles) {
                byte[] bytes = Files.readAllBytes(classFile);
                dexClasses.add(dexClass(bytes));
                write(zip, classes.relativize(classFile).toString().replace(File.separatorChar, '/'), bytes);
            }
            write(zip, "AndroidManifest.xml", manifest.getBytes());
            File dex = File.createTempFile("classes", ".dex");
            DexPool.writeTo(dex.getPath(), new ImmutableDexFile(Opcodes.getDefault(), dexClasses));
            write(zip, "classes.dex", Files.readAllBytes(dex.toPath()));
            dex.delete();
        }
    }

    private static void write(ZipOutputStream zip, String entry, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(entry));
        zip.write(bytes);
        zip.closeEntry();
    }

    /** The class's dex form: each method body becomes its const-strings and a return. */
    private static ClassDef dexClass(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes);
        String type = "L" + reader.getClassName() + ";";
        List<ImmutableMethod> methods = new ArrayList<>();
        reader.accept(new ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                List<Instruction> code = new ArrayList<>();
                return new MethodVisitor(org.objectweb.asm.Opcodes.ASM9) {
                    @Override
                    public void visitLdcInsn(Object value) {
                        if (value instanceof String text) {
                            code.add(new ImmutableInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(text)));
                        }
                    }

                    @Override
                    public void visitEnd() {
                        Type proto = Type.getMethodType(descriptor);
                        List<ImmutableMethodParameter> params = new ArrayList<>();
                        int registers = 1 + ((access & org.objectweb.asm.Opcodes.ACC_STATIC) == 0 ? 1 : 0);
                        for (Type param : proto.getArgumentTypes()) {
                            params.add(new ImmutableMethodParameter(param.getDescriptor(), null, null));
                            registers += param.getSize();
                        }
                        boolean hasCode = (access & (org.objectweb.asm.Opcodes.ACC_ABSTRACT
                                | org.objectweb.asm.Opcodes.ACC_NATIVE)) == 0;
                        code.add(new ImmutableInstruction10x(Opcode.RETURN_VOID));
                        methods.add(new ImmutableMethod(type, name, params, proto.getReturnType().getDescriptor(),
                                (access & 0xffff) | (name.startsWith("<") ? DEX_CONSTRUCTOR : 0), null, null,
                                hasCode ? new ImmutableMethodImplementation(registers, code, null, null) : null));
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        String superName = reader.getSuperName() == null ? null : "L" + reader.getSuperName() + ";";
        return new ImmutableClassDef(type, reader.getAccess() & 0xffff & ~JVM_SUPER, superName, null, null, null,
                null, methods);
    }
}
