/*
 * Resolves Java type names as written in source, such as int or java.lang.String[], to Class
 * objects through a given class loader. Primitive names come from a fixed table because
 * Class.forName cannot load them. Trailing [] pairs are stripped recursively and wrapped back as
 * array types.
 */
package bluebox.jnihelper

object JavaTool {
    private val primitives = mapOf<String, Class<*>>(
        "boolean" to Boolean::class.javaPrimitiveType!!,
        "byte" to Byte::class.javaPrimitiveType!!,
        "char" to Char::class.javaPrimitiveType!!,
        "short" to Short::class.javaPrimitiveType!!,
        "int" to Int::class.javaPrimitiveType!!,
        "long" to Long::class.javaPrimitiveType!!,
        "float" to Float::class.javaPrimitiveType!!,
        "double" to Double::class.javaPrimitiveType!!
    )

    // Loads without initialising: JNI classes often call System.loadLibrary in a static block.
    fun forName(classLoader: ClassLoader, name: String?): Class<*> {
        val className = name ?: throw NullPointerException("class name is null")
        primitives[className]?.let { return it }
        if (className.endsWith("[]")) {
            // For example, int[][] recurses to int[] and then to int, and each return wraps once,
            // giving int[][].
            return forName(classLoader, className.substring(0, className.length - 2)).arrayType()
        }
        return Class.forName(className, false, classLoader)
    }
}
