/*
 * Rewrites JVM type descriptors, method descriptors and generic signatures so that each class name
 * in them becomes RebelConventions.originalClassName of that name. The work is done by an ASM
 * Remapper subclass, whose map method ASM calls for every internal name it meets. The four
 * descriptor and signature methods return null and empty input unchanged, while
 * removeFirstArgument and isAnonymousInner work on strings directly.
 */
package com.talnolio.jdi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Remapper;

public class TypeUtil {
    private static final TypeRemapper tr = new TypeRemapper();

    private static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    /**
     * Example: (ILjava/lang/String;)V becomes (Ljava/lang/String;)V. The descriptor needs at least
     * one parameter, since ()V makes the array size -1 and throws NegativeArraySizeException.
     */
    public static String removeFirstArgument(String methodDescriptor) {
        Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
        Type[] result = new Type[parameterTypes.length - 1];
        System.arraycopy(parameterTypes, 1, result, 0, parameterTypes.length - 1);
        return Type.getMethodDescriptor(Type.getReturnType(methodDescriptor), result);
    }

    public static String fixMethodDesc(String methodDescriptor) {
        if (isNullOrEmpty(methodDescriptor))
            return methodDescriptor;
        else
            return tr.mapMethodDesc(methodDescriptor);
    }

    public static String fixTypeDesc(String fieldDescriptor) {
        if (isNullOrEmpty(fieldDescriptor))
            return fieldDescriptor;
        else
            return tr.mapDesc(fieldDescriptor);
    }

    public static String fixMethodGenericSig(String genericSignature) {
        if (isNullOrEmpty(genericSignature))
            return genericSignature;
        else
            return tr.mapSignature(genericSignature, false);
    }

    public static String fixGenericSig(String genericSignature, boolean typeSignature) {
        if (isNullOrEmpty(genericSignature))
            return genericSignature;
        else
            return tr.mapSignature(genericSignature, typeSignature);
    }

    /**
     * The last $ must be followed only by digits and preceded by a non-$ character: Outer$1 and
     * Outer$1$2 match, while Outer$Inner and Outer$$1 do not.
     */
    private static final Pattern ANON_CLASS_PATTERN = Pattern.compile(".*[^$]\\$(\\d+)");

    public static boolean isAnonymousInner(String name) {
        if (name.indexOf('$') == -1) {
            return false;
        } else {
            Matcher m = ANON_CLASS_PATTERN.matcher(name);
            return m.matches();
        }

    }

    private static class TypeRemapper extends Remapper {
        /**
         * Dotted names are turned into slash form for originalClassName and back, so a.b.C is
         * passed as a/b/C and returned with dots.
         */
        public String map(String typeName) {
            boolean hasDots = typeName.indexOf('.') >= 0;
            String processed = RebelConventions.originalClassName(hasDots ? typeName.replace('.', '/') : typeName);
            return hasDots ? processed.replace('/', '.') : processed;
        }
    }
}
