/*
 * Builds the C++ header for one Java class from the function messages registered for it in the
 * environment. Construction must run first: it switches each copied message to native C++ types
 * and collects their include lines. It also records the original messages as the class's native
 * methods. generateCode then prints the includes and wraps the functions in the jnihelper::jni
 * namespace, and spawn writes that text to disk.
 */
package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.Environment
import bluebox.jnihelper.cpp.Code
import bluebox.jnihelper.cpp.CodeBlock
import bluebox.jnihelper.cpp.CodeFun
import bluebox.jnihelper.cpp.CodeList
import bluebox.jnihelper.cpp.CodePrinter
import bluebox.jnihelper.cpp.CodeType
import java.io.File

class CodeJNIHelperHeader(env: Environment, private val javaClassName: String) : Code {


    private val funMsgList: ArrayList<CodeJNIHelperFunMsg>

    private val includePath: String
    private val includes = HashSet<String>()
    private val inner: CodeList

    /**
     * The lookup on jniHeaders throws if no message list is registered for javaClassName.
     */
    init {

        inner = CodeList()
        val newMsgList = ArrayList<CodeJNIHelperFunMsg>()
        funMsgList = env.jniHeaders[javaClassName]!!
        funMsgList.forEach { ori ->
            val msg = ori.copy()
            msg.returnType.cppType = msg.returnType.cppNativeType
            msg.returnType.getIncludeCode(env.includePath)?.apply { includes.add(this) }
            // Only the parameters after the first two are switched to native types and checked for
            // includes, matching how the tag is built.
            msg.params.drop(2).forEach { param ->
                param.type.cppType = param.type.cppNativeType
                param.type.getIncludeCode(env.includePath)?.apply { includes.add(this) }
            }
            inner.add(CodeFun<Code>(msg))
            // The original, unconverted message is kept here, not the converted copy.
            newMsgList.add(ori)
        }

        // The class's own include is required; the non-null assertion throws if getIncludeCode
        // returns null for it.
        includes.add(
            CodeType.getIncludeCode(
                env.parseJavaType(javaClassName).signature,
                env.includePath
            )!!
        )

        includePath = env.includePath + "jnihelper.h"

        env.jniNativeMethods[javaClassName] = newMsgList
    }


    override fun generateCode(printer: CodePrinter) {
        printer.println("// This file is generated automatically.")
        printer.println("// Do not modify it manually.")
        printer.println("#pragma once")

        // The includes come from a HashSet, so duplicates print once, and the printed order
        // follows set iteration order rather than insertion order.
        includes.forEach {
            printer.println(it)
        }
        printer.println("#include \"$includePath\"")

        printer.print("namespace ")
        printer.print("jnihelper::jni")
        printer.print(" ")
        CodeBlock(inner).generateCode(printer)
        printer.println()
    }

    /**
     * A class name "a.b.Foo" becomes jni/headers/a/b/Foo.h. Missing directories are created before
     * the text is written.
     */
    fun spawn() {
        File("jni/headers/${javaClassName.replace(".", "/")}.h")
            .also {
                it.parentFile.mkdirs()
            }.writeText(generateCode())
    }
}
