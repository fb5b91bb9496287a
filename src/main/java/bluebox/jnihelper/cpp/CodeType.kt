/*
 * Turns a Java type name into a JVM type signature and builds C++ snippets from that signature: an
 * IMPORT line, an #include of a proxy header, and a statement that wraps a raw JNI value in a
 * wrapper object. The instance methods compute the signature from javaType and hand it to the
 * companion functions, so javaType must be set before any of them is called. Array signatures are
 * handled by peeling off leading '[' characters.
 */
package bluebox.jnihelper.cpp

/*
    Represents a type in C++ code.

    for example:
        cppType=Object, javaType=java.lang.Object, cppNativeType=jobject

    notice that:
        for primitive type: cppType==cppNativeType
*/

class CodeType(
    var cppType: String,
    var javaType: String? = null,
    var cppNativeType: String = cppType
){
    /**
     * Computed on every read and throws when javaType is null, e.g. "java.lang.String[]" gives
     * "[Ljava/lang/String;".
     */
    val signature: String
        get() = toSignature(javaType ?: throw NullPointerException("javaType is null"))
    fun getImportCode(): String?{
        return getImportCode(signature)
    }

    fun getIncludeCode(includePath: String): String?{
        return getIncludeCode(signature, includePath)
    }

    fun getPackageCode(fieldName: String, paramName: String = "n_$fieldName"): String?{
        return getPackageCode(signature, fieldName, paramName)
    }

    /**
     * The new object gets the same three strings, so later reassigning a var on either copy does
     * not affect the other.
     */
    fun copy(): CodeType{
        return CodeType(cppType, javaType, cppNativeType)
    }

    companion object{
        /**
         * Each trailing "[]" adds one '[' through recursion, so "int[][]" becomes "[[I"; for class
         * names, dots become slashes inside "L...;".
         */
        fun toSignature(javaType: String):String{
            return when(javaType){
                "boolean" -> "Z"
                "byte" -> "B"
                "char" -> "C"
                "short" -> "S"
                "int" -> "I"
                "long" -> "J"
                "float" -> "F"
                "double" -> "D"
                "void" -> "V"
                else -> {
                    if (javaType.endsWith("[]")) {
                        "[${toSignature(javaType.substring(0,javaType.length-2))}"
                    } else {
                        "L${javaType.replace(".","/")};"
                    }
                }
            }
        }
        fun getImportCode(signature:String): String?{
            return if(signature.startsWith("[")){
                // Arrays import their innermost element type, so "[[I" reduces to "I" and yields
                // null.
                getImportCode(signature.substringAfterLast("["))
            }else if(signature.startsWith("L")){
                // Strips the leading 'L' and the trailing ';', so "Ljava/lang/String;" gives
                // "IMPORT(java::lang,String)".
                val i = signature.substring(1,signature.length-1)
                "IMPORT(${i.substringBeforeLast("/").replace("/","::")},${i.substringAfterLast("/")})"
            }else{
                null
            }
        }
        fun getIncludeCode(signature:String, includePath: String): String?{
            return if(signature.startsWith("[")){
                getIncludeCode(signature.substringAfterLast("["), includePath)
            }else if(signature.startsWith("L")){
                // "Ljava/lang/String;" gives an include of includePath +
                // "proxy/headers/java/lang/String.h".
                val inc = signature.substring(1,signature.length-1)
                "#include \"${includePath}proxy/headers/${inc.replace(".","/")}.h\""
            }else{
                null
            }
        }
        fun getPackageCode(signature:String, fieldName: String, paramName: String = "n_$fieldName"): String?{
            return if(signature.startsWith("L")){
                // Uses only the simple class name, e.g. "auto s=String.package(n_s);".
                val cls = signature.substring(1,signature.length-1).substringAfterLast("/")
                "auto $fieldName=$cls.package($paramName);"
            }else if(signature.startsWith("[")){
                // One-dimensional primitive arrays map to fixed jnihelper array wrappers created
                // with env and 0.
                when (signature[1]) {
                    'Z' -> "auto $fieldName=::jnihelper::BooleanArray(env,0).package((jarray)$paramName);"
                    'B' -> "auto $fieldName=::jnihelper::ByteArray(env,0).package((jarray)$paramName);"
                    'C' -> "auto $fieldName=::jnihelper::CharArray(env,0).package((jarray)$paramName);"
                    'S' -> "auto $fieldName=::jnihelper::ShortArray(env,0).package((jarray)$paramName);"
                    'I' -> "auto $fieldName=::jnihelper::IntArray(env,0).package((jarray)$paramName);"
                    'J' -> "auto $fieldName=::jnihelper::LongArray(env,0).package((jarray)$paramName);"
                    'F' -> "auto $fieldName=::jnihelper::FloatArray(env,0).package((jarray)$paramName);"
                    'D' -> "auto $fieldName=::jnihelper::DoubleArray(env,0).package((jarray)$paramName);"
                    '[' -> {
                        // Nested arrays reuse the inner statement up to its last ".package" and
                        // append ".array()", so "[[I" gives "auto
                        // x=::jnihelper::IntArray(env,0).array().package((jarray)n_x);".
                        val i = getPackageCode(signature.substring(1), fieldName, paramName)!!
                        "${i.substringBeforeLast(".package")}.array().package((jarray)$paramName);"
                    }
                    else -> {
                        // Object element arrays get no jarray cast, e.g. "[Ljava/lang/String;"
                        // gives "auto x=String.array().package(n_x);".
                        val i = getPackageCode(signature.substring(1), fieldName, paramName)!!
                        "${i.substringBeforeLast(".package")}.array().package($paramName);"
                    }
                }
            }else{
                // Primitive signatures yield null, which callers skip.
                null
            }
        }
    }
}
