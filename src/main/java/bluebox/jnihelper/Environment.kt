/*
 * Turns generated JNI headers into function descriptions for C++ code templates, and writes the
 * native registration source. Construction loads the config, opens a class loader on the
 * configured jar, and parses every file in the header folder into per-class lists, reading Java
 * parameter names by reflection. Signature parsing maps each JNI type descriptor to a C++ type and
 * a Java type name. It also records in simpleProxy every object type that config.proxyClasses does
 * not list. The spawn methods hand this environment to template classes per class name, so each
 * simple-proxy spawn sees only the types recorded before it runs.
 */
package bluebox.jnihelper

import bluebox.jnihelper.cpp.CodeFunMsg
import bluebox.jnihelper.cpp.CodeFunParam
import bluebox.jnihelper.cpp.CodeFunParamList
import bluebox.jnihelper.cpp.CodeType
import bluebox.jnihelper.cpp.template.CodeJNIHelperCppFile
import bluebox.jnihelper.cpp.template.CodeJNIHelperFunMsg
import bluebox.jnihelper.cpp.template.CodeJNIHelperHeader
import bluebox.jnihelper.cpp.template.CodeProxyCpp
import bluebox.jnihelper.cpp.template.CodeProxyHeader
import java.io.File
import java.net.URLClassLoader

class Environment {
    val config = Config.load()
    /**
     * Classes are looked up in the jar so that parseFunSignature can find each native method and
     * its parameter names.
     */
    val classLoader = URLClassLoader(arrayOf(File(config.jarFile).toURI().toURL()))
    /**
     * Object types met in any parsed signature, except those configured for full proxies; a set,
     * so repeats collapse.
     */
    val simpleProxy = HashSet<String>()
    val includePath: String
    /**
     * Keyed by dotted class name taken from the header file name, for example com_example_Foo.h
     * becomes com.example.Foo.
     */
    val jniHeaders: HashMap<String, ArrayList<CodeJNIHelperFunMsg>>
    val jniNativeMethods = HashMap<String, ArrayList<CodeJNIHelperFunMsg>>()

    init {
        // Guarantees a trailing slash, so "inc" becomes "inc/" and "inc/" is kept as is.
        includePath = if (config.includePath.endsWith("/")) {
            config.includePath
        } else {
            "${config.includePath}/"
        }
        // Parsing uses classLoader and simpleProxy, which are declared above this init block and
        // so are already initialized when it runs.
        jniHeaders = parseHeaders()
    }

    private fun addSimpleProxy(className: String) {
        // Classes listed in config.proxyClasses get full proxies from spawnProxyHeaders and
        // spawnProxyCppCodes, so they are kept out of the simple set.
        if (config.proxyClasses.contains(className)) return
        simpleProxy.add(className)
    }

    private fun parseHeaders(): HashMap<String, ArrayList<CodeJNIHelperFunMsg>> {
        val funMsgs = HashMap<String, ArrayList<CodeJNIHelperFunMsg>>()
        // listFiles gives null when the folder does not exist, so the !! throws; every entry in
        // the folder is parsed as a header.
        File(config.headerFolder).listFiles()!!.forEach {
            val fileName = it.nameWithoutExtension.replace("_", ".")
            funMsgs[fileName] = parseHeader(it)
        }
        return funMsgs
    }

    private fun parseHeader(file: File): ArrayList<CodeJNIHelperFunMsg> {
        val funMsgs = ArrayList<CodeJNIHelperFunMsg>()
        file.readText().split(" * Class:     ").drop(1).forEach {
            val funMsg = CodeJNIHelperFunMsg()
            val lines = it.lines()
            funMsg.javaClassName = lines[0].replace("_", ".")
            funMsg.javaName = lines[1].substringAfter(" * Method:    ")
            // A static native's second C parameter is jclass, while an instance method's is
            // jobject.
            val static = lines[5].startsWith("  (JNIEnv *, jclass")
            val signature = lines[2].substringAfter(" * Signature: ")
            funMsg.name = lines[4].substringAfterLast("JNICALL ")
            // Fills params and returnType from the JNI signature, and looks up the Java method by
            // its Java name rather than by the C function name.
            parseFunSignature(signature, funMsg.javaClassName, funMsg, funMsg.javaName)
            // prepend the jclass/jobject param, then JNIEnv* in front of it
            funMsg.params.add(
                0, if (static) {
                    CodeFunParam(
                        CodeType("::jclass", "java.lang.Class"),
                        ""
                    )
                } else {
                    CodeFunParam("::jobject", "n_thisObj")
                }
            )
            funMsg.params.add(0, CodeFunParam("::JNIEnv*", "envPtr"))
            funMsgs.add(funMsg)
        }
        return funMsgs
    }

    /**
     * A name starting with '[' is taken as a descriptor already; any other name is first passed
     * through CodeType.toSignature.
     */
    fun parseJavaType(javaTypeName: String): CodeType {
        return if (javaTypeName.startsWith("[")) {
            parseSignature(javaTypeName)
        } else {
            parseSignature(CodeType.toSignature(javaTypeName))
        }
    }

    /**
     * Only the first type is returned, and trailing characters are ignored, so "IJ" yields int.
     */
    fun parseSignature(signature: String): CodeType {
        return parseSignature(StringBuilder(signature))
    }

    // Consumes one type from the front of the signature.
    private fun parseSignature(signature: StringBuilder): CodeType {
        // An empty signature throws here. Each call removes exactly the characters of the type it
        // returns, which lets callers loop over a parameter list.
        val ch = signature[0]
        signature.deleteCharAt(0)
        return when (ch) {
            'V' -> {
                CodeType("void", "void")
            }

            'I' -> {
                CodeType("::jint", "int")
            }

            'J' -> {
                CodeType("::jlong", "long")
            }

            'F' -> {
                CodeType("::jfloat", "float")
            }

            'D' -> {
                CodeType("::jdouble", "double")
            }

            'Z' -> {
                CodeType("::jboolean", "boolean")
            }

            'B' -> {
                CodeType("::jbyte", "byte")
            }

            'C' -> {
                CodeType("::jchar", "char")
            }

            'S' -> {
                CodeType("::jshort", "short")
            }

            '[' -> {
                // The recursion consumes the element type. For "[[I" the inner result is
                // ::jnihelper::IntArray, which falls to the object branch and yields
                // ::jnihelper::Array<::jnihelper::IntArray> with the Java type int[][].
                val arrayType = parseSignature(signature)
                when (arrayType.cppType) {
                    "::jint", "::jlong", "::jboolean", "::jfloat", "::jdouble", "::jchar", "::jshort", "::jbyte" -> {
                        // Index 3 skips the "::j" prefix: for ::jint, 'i' becomes 'I', and "nt" is
                        // appended, giving ::jnihelper::IntArray, int[] and ::jintArray.
                        CodeType(
                            "::jnihelper::${arrayType.cppType[3].uppercase()}${arrayType.cppType.substring(4)}Array",
                            "${arrayType.javaType}[]",
                            "${arrayType.cppType}Array"
                        )
                    }

                    "void" -> {
                        throw RuntimeException("Invalid signature: $signature")
                    }

                    else -> { // object
                        CodeType(
                            "::jnihelper::Array<${arrayType.cppType}>",
                            "${arrayType.javaType}[]",
                            "jobjectArray"
                        )
                    }
                }
            }

            'L' -> {
                // For "java/lang/String;I" (the 'L' already removed), length is 16, the type name
                // is java.lang.String, the C++ type is ::jnihelper::proxy::java::lang::O_String,
                // and deleting 17 characters leaves "I". A missing ';' makes indexOf return -1, so
                // substring throws.
                val length = signature.indexOf(";")
                val originType = signature.substring(0, length)
                val typeName = originType.replace("/", ".")
                val proxyClass = typeName.substringBeforeLast(".").replace(".", "::")
                val cppTypeName =
                    "::jnihelper::proxy::${proxyClass}::O_${typeName.substringAfterLast(".")}"
                signature.delete(0, length + 1)
                addSimpleProxy(typeName)
                CodeType(cppTypeName, typeName, "::jobject")
            }

            else -> {
                throw RuntimeException("Unknown type: $ch")
            }
        }
    }

    /**
     * Throws when a parameter class cannot be resolved, or when the class has no declared method
     * with exactly these parameter types.
     */
    private fun parseFunSignature(
        signature: String,
        className: String,
        funMsg: CodeFunMsg = CodeFunMsg(),
        funJavaName: String = funMsg.name
    ): CodeFunMsg {
        val params = CodeFunParamList()
        // For "(ILjava/lang/String;)V" the return type is parsed from "V", and the loop below
        // walks "ILjava/lang/String;".
        val returnType = parseSignature(signature.substringAfterLast(")"))
        val javaParam = ArrayList<Class<*>>()
        val paramSig =
            StringBuilder(signature.substringAfter("(").substringBeforeLast(")"))
        while (paramSig.isNotEmpty()) {
            val paramType = parseSignature(paramSig)
            params.add(CodeFunParam(paramType))
            // The exact parameter classes select the right overload in getDeclaredMethod.
            javaParam.add(JavaTool.forName(classLoader, paramType.javaType))
        }
        val javaMethod =
            classLoader.loadClass(className).getDeclaredMethod(funJavaName, *javaParam.toTypedArray())
        val funParams = javaMethod.parameters
        // Reflection names are the source names only when the class was compiled with them kept;
        // otherwise they read arg0, arg1 and so on. Either way, each gets an n_ prefix.
        funParams.forEachIndexed { index, parameter ->
            params[index].name = "n_${parameter.name}"
        }
        funMsg.params = params
        funMsg.returnType = returnType
        return funMsg
    }

    private fun spawnJNIHelperHeader(javaClassName: String) {
        CodeJNIHelperHeader(this, javaClassName).spawn()
    }

    fun spawnJNIHelperHeaders() {
        jniHeaders.keys.forEach {
            spawnJNIHelperHeader(it)
        }
    }

    fun spawnJNIHelperCppCodes() {
        jniHeaders.keys.forEach {
            spawnJNIHelperCppCode(it)
        }
    }

    /**
     * Writes jnihelper_register.cpp in the working directory. For each class, one block finds the
     * class by its slash-separated name and registers every native method with its Java name, its
     * rebuilt signature and its jni:: function. Header includes are collected separately and
     * written before the code.
     */
    fun spawnJNIHelperRegisterFun() {
        val file = File("jnihelper_register.cpp")
        val code = StringBuilder()
        val headerInclude = StringBuilder()
        code.append("#include \"jnihelper.h\"\n")
        code.append("void jnihelper::registerNatives(JNIEnv* env){\n")
        this.jniHeaders.forEach { (className, v) ->
            code.append("{\n    jclass clazz = env->FindClass(\"${className.replace(".", "/")}\");\n")
            code.append("    JNINativeMethod methods[]={\n")
            v.forEach { msg ->
                code.append(
                    "        {(char*)\"${msg.javaName}\", (char*)\"(${msg.params.drop(2).joinToString("") { it.type.signature }})${msg.returnType.signature}\", (void*)&jni::${msg.name}},\n"
                )
            }
            code.append("    };\n")
            code.append("    env->RegisterNatives(clazz, methods, ${v.size});\n")
            code.append("}\n")
            // com.example.Foo gives jni/headers/com/example/Foo.h.
            headerInclude.append("#include \"jni/headers/${className.replace(".", "/")}.h\"\n")
        }
        code.append("\n}")
        file.writeText("// This file is generated automatically.\n// Do not modify it manually.\n${headerInclude}${code}")
    }

    private fun spawnJNIHelperCppCode(javaClassName: String) {
        CodeJNIHelperCppFile(this, javaClassName).spawn()
    }

    fun spawnProxyHeaders() {
        config.proxyClasses.forEach {
            CodeProxyHeader(this, it).spawn()
        }
    }

    fun spawnSimpleProxyHeaders() {
        simpleProxy.forEach {
            CodeProxyHeader(this, it, simpleSpawn = true).spawn()
        }
    }

    fun spawnSimpleProxyCppCodes() {
        simpleProxy.forEach {
            CodeProxyCpp(this, it, simpleSpawn = true).spawn()
        }
    }

    fun spawnProxyCppCodes() {
        config.proxyClasses.forEach {
            CodeProxyCpp(this, it).spawn()
        }
    }
}

/**
 * Returns the index of the first leftBracket outside a double-quoted string, together with the
 * index of its matching rightBracket. For "f(a(b)c)" with '(' and ')', the nested '(' raises depth
 * to 1 and the ')' at 5 lowers it back, so the result is (1, 7).
 */
fun searchBrackets(str: String, leftBracket: Char, rightBracket: Char): Pair<Int, Int> {
    var leftBracketPos = 0
    var isSearching = false
    var depth = 0
    var isString = false
    var isChar = false
    var i = 0
    while (i < str.length) {
        val char = str[i]
        when (char) {
            '\'' -> {
                if (!isString) {
                    isChar = !isChar
                }
            }

            '"' -> {
                if (!isChar) isString = !isString
            }

            leftBracket -> {
                if (isString) {
                    i++
                    continue // skip
                }
                if (!isSearching) {
                    leftBracketPos = i
                    isSearching = true
                } else {
                    depth++
                }
            }

            rightBracket -> {
                // A right bracket seen before any left bracket counts as unbalanced.
                if (!isSearching) {
                    throw RuntimeException("Invalid bracket: $char")
                }
                if (isString) {
                    i++
                    continue // skip
                }
                return if (depth == 0) {
                    leftBracketPos to i
                } else {
                    depth--
                    i++
                    continue // skip
                }
            }

            '\\' -> {
                // Inside a string, this increment together with the one at the loop's end skips
                // the escaped character, so \" does not end the string.
                if (isString) { // skip next char
                    i++
                }
            }

            else -> {
                i++
                continue // skip
            }
        }
        i++
    }
    // Reached when no left bracket exists or the brackets never balance.
    throw RuntimeException("Bracket not found: $leftBracket $rightBracket")
}
