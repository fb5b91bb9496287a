/*
 * Holds a function header (name, return type, parameters and an inline flag) and prints it as
 * return type, optional inline, name and parameter list, matching the CodeFun layout.
 */
package bluebox.jnihelper.cpp

open class CodeFunMsg: Code {
    var name = ""
    var returnType = CodeType("")
    var params = CodeFunParamList()
    var isInlined = false

    /**
     * Parameter signatures go inside parentheses, then the return signature follows; params s1, s2
     * with return r give "(s1,s2)r".
     */
    val signature: String
        get() = params.getSignature() + returnType.signature

    override fun generateCode(printer: CodePrinter) {
        generateCode(printer,false)
    }

    open fun generateCode(printer: CodePrinter, useNativeType: Boolean) {
        printer.print(if (useNativeType) returnType.cppNativeType else returnType.cppType)
        if(isInlined){
            printer.print(" inline")
        }
        printer.print(" ")
        printer.print(name)
        params.generateCode(printer, useNativeType)
    }

    /**
     * The parameter list is deep-copied, but the copy shares the same returnType instance.
     */
    open fun copy():CodeFunMsg{
        val rst = CodeFunMsg()
        rst.name = name
        rst.returnType = returnType
        rst.params = params.copy()
        rst.isInlined = isInlined
        return rst
    }

}
