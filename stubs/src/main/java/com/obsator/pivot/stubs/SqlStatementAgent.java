// Stands in for the Java 8 class loading that Mondrian 3.11 (Debian's libmondrian-java) was built for:
// SqlStatement.getWrappedResultSet() makes its java.sql.ResultSet proxy with the bootstrap class loader
// (null), which since Java 9 no longer sees java.sql, so each drill-through of MondrianDemo(false) fails
// with "java.sql.ResultSet ... is not visible from class loader: null". A Java agent (the jar
// target/stubs-<version>-agent.jar, started with -javaagent:) that rewrites only that method as
// mondrian.rolap.SqlStatement is loaded: the null loader becomes ResultSet.class.getClassLoader().
package com.obsator.pivot.stubs;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class SqlStatementAgent {
    public static void premain(String args, Instrumentation instrumentation) {
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class redefined, ProtectionDomain domain,
                    byte[] bytes) {
                if (!"mondrian/rolap/SqlStatement".equals(name))
                    return null;
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                    public MethodVisitor visitMethod(int access, String method, String descriptor,
                            String signature, String[] exceptions) {
                        MethodVisitor visitor = super.visitMethod(access, method, descriptor, signature, exceptions);
                        if (!method.equals("getWrappedResultSet"))
                            return visitor;
                        return new MethodVisitor(Opcodes.ASM9, visitor) {
                            public void visitInsn(int opcode) {
                                if (opcode != Opcodes.ACONST_NULL) {
                                    super.visitInsn(opcode);
                                    return;
                                }
                                super.visitLdcInsn(Type.getObjectType("java/sql/ResultSet"));
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "java/lang/Class", "getClassLoader",
                                        "()Ljava/lang/ClassLoader;", false);
                            }
                        };
                    }
                }, 0);
                return writer.toByteArray();
            }
        });
    }
}
