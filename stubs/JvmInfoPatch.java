/*
 * Build-time patch, not part of the library: Elasticsearch 1.7's JvmInfo calls
 * RuntimeMXBean.getBootClassPath() in its static initializer, which throws
 * UnsupportedOperationException on Java 9 and later, so no node can start. This program reads
 * JvmInfo.class from the elasticsearch jar, replaces only that call's result with "", and writes
 * the class under the build's output directory, where it comes before the jar on the classpath.
 *
 * Usage: java -cp asm.jar stubs/JvmInfoPatch.java <elasticsearch jar> <output directory>
 */

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class JvmInfoPatch {
    private static final String CLASS_FILE = "org/elasticsearch/monitor/jvm/JvmInfo.class";

    public static void main(String[] args) throws Exception {
        byte[] original;
        try (JarFile jar = new JarFile(args[0]); InputStream in = jar.getInputStream(jar.getEntry(CLASS_FILE))) {
            original = in.readAllBytes();
        }
        ClassReader reader = new ClassReader(original);
        ClassWriter writer = new ClassWriter(reader, 0);
        int[] replaced = {0};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, signature, exceptions)) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String methodDesc, boolean isInterface) {
                        if (owner.equals("java/lang/management/RuntimeMXBean") && method.equals("getBootClassPath")) {
                            super.visitInsn(Opcodes.POP); // the RuntimeMXBean the call was made on
                            super.visitLdcInsn("");
                            replaced[0]++;
                        } else {
                            super.visitMethodInsn(opcode, owner, method, methodDesc, isInterface);
                        }
                    }
                };
            }
        }, 0);
        if (replaced[0] != 1) {
            throw new IllegalStateException("Expected one getBootClassPath call in " + CLASS_FILE + ", found " + replaced[0]);
        }
        Path target = Paths.get(args[1], CLASS_FILE);
        Files.createDirectories(target.getParent());
        Files.write(target, writer.toByteArray());
        System.out.println("Patched " + target);
    }
}
