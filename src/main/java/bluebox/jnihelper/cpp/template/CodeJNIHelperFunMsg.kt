/*
 * Declares one C++ function that the JNI helper header emits, and writes a tag comment above it.
 * The tag holds the Java method name plus a JNI-style signature built from the parameter and
 * return type signatures. Copies carry the Java names as well as the base function data.
 */
package bluebox.jnihelper.cpp.template

import bluebox.jnihelper.cpp.CodeFunMsg
import bluebox.jnihelper.cpp.CodePrinter

/**
 * ```
 * //{_tag_}func(Ljava/lang/String;Ljava/lang/Object;)V
 * [[inline] return-type] function-name([param-type-list]);
 * ```
 */
class CodeJNIHelperFunMsg : CodeFunMsg() {
    var javaName: String = ""
    var javaClassName: String = ""

    override fun generateCode(printer: CodePrinter, useNativeType: Boolean) {
        printer.println("//{_tag_}$tag")
        super.generateCode(printer, useNativeType)
    }

    /**
     * The first two parameters are left out, so only the trailing parameter signatures go between
     * the parentheses. For example, javaName "func", trailing params Ljava/lang/String; and
     * Ljava/lang/Object;, and a return signature V give
     * "func(Ljava/lang/String;Ljava/lang/Object;)V".
     */
    val tag: String
        get() = javaName + "(" + params
            .drop(2)
            .joinToString("") { it.type.signature } + ")" + returnType.signature


    /**
     * Params get their own copy, but returnType is assigned, so the copy and the original share
     * one return type object.
     */
    override fun copy(): CodeJNIHelperFunMsg {
        val r = CodeJNIHelperFunMsg()
        r.javaName = javaName
        r.javaClassName = javaClassName
        r.name = name
        r.returnType = returnType
        r.params = params.copy()
        r.isInlined = isInlined
        return r
    }
}
