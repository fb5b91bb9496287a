/*
 * Emits a function as its header from msg, then either a semicolon for a declaration or a braced
 * body followed by a newline.
 */
package bluebox.jnihelper.cpp

open class CodeFun<T: Code>(
    open var msg: CodeFunMsg = CodeFunMsg(),
    var body: CodeBlock<T>? = null
) : Code {
    override fun generateCode(printer: CodePrinter) {
        generateCode(printer, false)
    }

    /**
     * When useNativeType is true, cppNativeType is used instead of cppType for the return and
     * parameter types.
     */
    open fun generateCode(printer: CodePrinter, useNativeType: Boolean) {
        msg.generateCode(printer, useNativeType)
        val b = body
        if (b == null) {
            printer.println(";")
        } else {
            b.generateCode(printer)
            printer.println()
        }
    }
}
